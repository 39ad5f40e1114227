package com.ralsalor.integration.parser;

/**
 * A failure to store or deploy an adapter.
 */
public class AdapterDeployException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AdapterDeployException(String message, Throwable cause) {
		super(message, cause);
	}
}
