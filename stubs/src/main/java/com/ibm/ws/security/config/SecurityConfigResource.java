/*
 * Stand-in for the WebSphere application server's own API, which exists only inside that server: a security configuration (a security domain) of the server.
 */
package com.ibm.ws.security.config;

public interface SecurityConfigResource {

	String getName();

	String getType();
}
