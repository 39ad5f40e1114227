/*
 * Checked exception type with no fields or behaviour of its own.
 */
package com.ralsalor.authorization.server;

public class ClientInstanceNotFoundException extends Exception {

	private static final long serialVersionUID = 5477522021616917457L;

}
