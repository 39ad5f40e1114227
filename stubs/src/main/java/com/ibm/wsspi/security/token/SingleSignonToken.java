/*
 * Stand-in for the WebSphere application server's own API, which exists only inside that server: a single sign-on token among a subject's credentials.
 */
package com.ibm.wsspi.security.token;

public interface SingleSignonToken {

	byte[] getBytes();

	String getName();
}
