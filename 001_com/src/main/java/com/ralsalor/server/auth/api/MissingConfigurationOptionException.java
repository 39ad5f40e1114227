package com.ralsalor.server.auth.api;

/**
 * A required option of a realm or login module is missing from the authentication configuration.
 */
public class MissingConfigurationOptionException extends Exception {

	private static final long serialVersionUID = 6155785462434958417L;

	public final String optionName;

	public MissingConfigurationOptionException(String optionName) {
		super(optionName);
		this.optionName = optionName;
	}
}
