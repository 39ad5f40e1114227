/*
 * Checked exception the data source throws when its type, connection or schema cannot be set up;
 * it only passes arguments to Exception.
 */
package com.ralsalor.server.database.api;

public class RalsalorDataSourceException extends Exception {
	public RalsalorDataSourceException() {
		super();
	}

	public RalsalorDataSourceException(String message) {
		super(message);
	}

	public RalsalorDataSourceException(Throwable cause) {
		super(cause);
	}

	public RalsalorDataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
