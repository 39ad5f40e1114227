/*
 * Stand-in for the analytics SDK (client of an analytics server): thrown when an event can't be reported.
 */
package com.ibm.mobile.analytics.sdk;

@SuppressWarnings("serial")
public class InvalidEventException extends Exception {

	public InvalidEventException(String message) {
		super(message);
	}
}
