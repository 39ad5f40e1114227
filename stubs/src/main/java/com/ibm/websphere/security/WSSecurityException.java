/*
 * Stand-in for the WebSphere application server's own API, which exists only inside that server: its security exception.
 */
package com.ibm.websphere.security;

@SuppressWarnings("serial")
public class WSSecurityException extends Exception {

	public WSSecurityException(String message) {
		super(message);
	}
}
