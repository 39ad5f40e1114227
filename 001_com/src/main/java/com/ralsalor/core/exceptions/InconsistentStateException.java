package com.ralsalor.core.exceptions;

/**
 * The database and the server's state disagree, such as an application the server holds that
 * is no longer in the database.
 */
public class InconsistentStateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InconsistentStateException(String message, Throwable cause) {
		super(message, cause);
	}
}
