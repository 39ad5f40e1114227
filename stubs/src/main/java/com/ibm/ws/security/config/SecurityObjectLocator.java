/*
 * Stand-in for the WebSphere application server's own API, which exists only inside that server: the stack of the security configurations of the applications on the current thread. Outside that
 * server there are none: a pushed application has no configuration, and popContext answers null.
 */
package com.ibm.ws.security.config;

public class SecurityObjectLocator {

	public static void pushAppContext(String applicationName) {
	}

	public static SecurityConfigResource popContext() {
		return null;
	}
}
