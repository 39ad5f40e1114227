/*
 * Stand-in for the analytics SDK (client of an analytics server): the level of a server log event.
 */
package com.ibm.mobile.analytics.sdk.model;

public enum Level {
	ERROR, WARN, INFO, DEBUG, TRACE;

	/** SEVERE is ERROR, WARNING is WARN, INFO is INFO, CONFIG and FINE are DEBUG, below that TRACE. */
	public static Level fromJavaLevel(java.util.logging.Level level) {
		int value = level.intValue();
		if (value >= java.util.logging.Level.SEVERE.intValue()) {
			return ERROR;
		}
		if (value >= java.util.logging.Level.WARNING.intValue()) {
			return WARN;
		}
		if (value >= java.util.logging.Level.INFO.intValue()) {
			return INFO;
		}
		return value >= java.util.logging.Level.FINE.intValue() ? DEBUG : TRACE;
	}
}
