package com.ralsalor.common.lang;

/**
 * Thrown when an application cannot be deployed.
 */
public class ApplicationDeploymentException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationDeploymentException(String message) {
		super(message);
	}

	public ApplicationDeploymentException(Throwable cause) {
		super(cause);
	}
}
