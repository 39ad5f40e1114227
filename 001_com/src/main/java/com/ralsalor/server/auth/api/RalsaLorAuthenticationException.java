package com.ralsalor.server.auth.api;

/**
 * Interrupts the request when a realm needs the client (a challenge) or has failed. Without a
 * result the response has already been written.
 */
public class RalsaLorAuthenticationException extends RuntimeException {

	private static final long serialVersionUID = -4113453416213186012L;

	private final AuthenticationResult result;

	public RalsaLorAuthenticationException() {
		this.result = null;
	}

	public RalsaLorAuthenticationException(AuthenticationResult result) {
		super(String.valueOf(result));
		this.result = result;
	}

	public AuthenticationResult getResult() {
		return result;
	}
}
