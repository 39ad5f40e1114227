/*
 * Stand-in for the analytics SDK (client of an analytics server): the exception that an event's setters
 * declare for a value they refuse. This stand-in accepts every value.
 */
package com.ibm.mobile.analytics.sdk.internal;

@SuppressWarnings("serial")
public class AnalyticArgumentException extends Exception {

	public AnalyticArgumentException(String message) {
		super(message);
	}
}
