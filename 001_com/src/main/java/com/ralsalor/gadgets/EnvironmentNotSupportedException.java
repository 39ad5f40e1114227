package com.ralsalor.gadgets;

/**
 * Thrown when an operation is asked of an environment that does not support it, such as the binary
 * file of an environment that has none.
 */
public class EnvironmentNotSupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	public EnvironmentNotSupportedException(String message) {
		super(message);
	}
}
