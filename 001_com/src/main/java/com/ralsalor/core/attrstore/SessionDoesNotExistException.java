package com.ralsalor.core.attrstore;

/**
 * Session data was asked of an attribute store handler that has no session, or whose session is
 * gone.
 */
public class SessionDoesNotExistException extends Exception {

	private static final long serialVersionUID = 1L;

	public SessionDoesNotExistException(String message) {
		super(message);
	}
}
