package com.ralsalor.server.integration.api;

/**
 * Thrown by the shell resources service with the kind of error it met.
 */
public class ShellResourcesException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorType errorType;

	public ShellResourcesException(ErrorType errorType, String message) {
		super(message);
		this.errorType = errorType;
	}

	public ErrorType getErrorType() {
		return errorType;
	}
}
