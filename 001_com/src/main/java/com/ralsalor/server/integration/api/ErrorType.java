package com.ralsalor.server.integration.api;

/**
 * Kinds of errors that the shell resources service reports to the development client.
 */
public enum ErrorType {
	BAD_PARAMS;

	public String getName() {
		return name();
	}
}
