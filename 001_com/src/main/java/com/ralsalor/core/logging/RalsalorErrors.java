package com.ralsalor.core.logging;

/**
 * The kinds of error that the runtime reports to the error log, each with its own prefix.
 */
public enum RalsalorErrors {
	INTERNAL_ERROR("Internal error"),
	AUTHENTICATION_ERROR("Authentication error");

	private final String title;

	private RalsalorErrors(String title) {
		this.title = title;
	}

	public String createErrorMessage(String description) {
		return title + ": " + description;
	}
}
