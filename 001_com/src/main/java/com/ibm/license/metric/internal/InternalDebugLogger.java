/*
 * Passes the library's debug messages, prefixed with a class and method name, to one DebugLogger
 * that every instance shares through a static field, so a single setDebugLogger call affects all
 * of them.
 */
package com.ibm.license.metric.internal;

import com.ibm.license.metric.DebugLogger;

/**
 * The library's own debug messages, handed to the DebugLogger that the application sets; dropped
 * while none is set.
 */
public class InternalDebugLogger {

	/**
	 * Volatile, so a logger set on one thread is seen by instances used on other threads.
	 */
	private static volatile DebugLogger debugLogger;

	private final String className;

	private InternalDebugLogger(String className) {
		this.className = className;
	}

	public static InternalDebugLogger getInternalDebugLogger(String className) {
		return new InternalDebugLogger(className);
	}

	public static void setDebugLogger(DebugLogger logger) {
		debugLogger = logger;
	}

	public void info(String method, String message) {
		// Read once, so the null check and the call use the same logger even if it is replaced
		// meanwhile.
		DebugLogger logger = debugLogger;
		if (logger != null) {
			logger.info(className + "." + method + ": " + message);
		}
	}

	public void warn(String method, String message) {
		DebugLogger logger = debugLogger;
		if (logger != null) {
			logger.warn(className + "." + method + ": " + message);
		}
	}

	public void error(String method, String message, Exception exception) {
		DebugLogger logger = debugLogger;
		if (logger != null) {
			logger.error(className + "." + method + ": " + message + ": " + exception);
		}
	}
}
