package com.ralsalor.common.security;

/**
 * Thrown when a JWS does not carry a key that verifies its signature.
 */
public class JWSAuthenticationValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public JWSAuthenticationValidationException(String message) {
		super(message);
	}
}
