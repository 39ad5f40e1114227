package com.ralsalor.server.auth.api;

/**
 * An option of a realm or login module is present but its value can't be used.
 */
public class BadConfigurationOptionException extends MissingConfigurationOptionException {

	private static final long serialVersionUID = -2322064587375960371L;

	private final String reasoning;

	public BadConfigurationOptionException(String optionName, String reasoning) {
		super(optionName);
		this.reasoning = reasoning;
	}

	public String getReasoning() {
		return reasoning;
	}
}
