package com.ibm.license.metric;

/**
 * This interface provides a basic logging service for the library's debug information.<br><br>
 *
 * A custom implementation of this interface can be used in order to integrate different logging systems
 * with the library.
 */
public interface DebugLogger {
	/**
	 * Interface fields are implicitly public, static and final, so every implementing class
	 * inherits this constant.
	 */
	static final String COPYRIGHT = "(C) Copyright Acme Software 2014. All rights reserved.";

	/**
	 * This method is used to log INFO messages.
	 *
	 * @param message - INFO message to be logged
	 */
	public void info(String message);

	/**
	 * This method is used to log DEBUG messages.
	 *
	 * @param message - DEBUG message to be logged
	 */
	public void debug(String message);

	/**
	 * This method is used to log WARN messages.
	 *
	 * @param message - WARN message to be logged
	 */
	public void warn(String message);

	/**
	 * This method is used to log ERROR messages.
	 *
	 * @param message - ERROR message to be logged
	 */
	public void error(String message);

}
