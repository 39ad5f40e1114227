/*
 * Stand-in for the WebSphere application server's own API, which exists only inside that server: the security context manager. Outside that server there is no system identity to switch to, and
 * runAsSystem runs the action as it is.
 */
package com.ibm.ws.security.core;

import java.security.PrivilegedExceptionAction;

public class ContextManagerFactory {

	private static final ContextManagerFactory instance = new ContextManagerFactory();

	public static ContextManagerFactory getInstance() {
		return instance;
	}

	public <T> T runAsSystem(PrivilegedExceptionAction<T> action) throws Exception {
		return action.run();
	}
}
