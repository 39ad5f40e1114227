package com.ralsalor.gadgets.serving;

/**
 * Thrown when a request reaches an application instance that belongs to another user; the client
 * is answered with USER_INSTANCE_ACCESS_VIOLATION and its session ends.
 */
public class UserInstanceAccessViolationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UserInstanceAccessViolationException(String message) {
		super(message);
	}
}
