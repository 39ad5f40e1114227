/*
 * Stand-in for the WebSphere application server's own API, which exists only inside that server: the subject of the current call. Outside that server there is no run-as subject and no caller
 * principal (both null); doAs runs the action as the subject through JAAS.
 */
package com.ibm.websphere.security.auth;

import com.ibm.websphere.security.WSSecurityException;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

public class WSSubject {

	public static Subject getRunAsSubject() throws WSSecurityException {
		return null;
	}

	public static String getCallerPrincipal() {
		return null;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object doAs(Subject subject, PrivilegedAction action, boolean propagate) {
		return Subject.doAs(subject, action);
	}
}
