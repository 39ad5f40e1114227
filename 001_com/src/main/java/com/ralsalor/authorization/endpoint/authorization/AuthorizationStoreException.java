package com.ralsalor.authorization.endpoint.authorization;

/**
 * Represents an exception thrown while the Authorization is working.
 *
 */
public class AuthorizationStoreException extends Exception {

	/**
	 * Wraps any store failure; the original exception is kept as the cause.
	 */
	public AuthorizationStoreException(Exception e) {
		super(e);
	}
}
