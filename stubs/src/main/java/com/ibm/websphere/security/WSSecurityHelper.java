/*
 * Stand-in for the WebSphere application server's own API, which exists only inside that server: its security helper. Outside that server there are no single sign-on cookies of its own, so nothing
 * is revoked.
 */
package com.ibm.websphere.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSSecurityHelper {

	public static void revokeSSOCookies(HttpServletRequest request, HttpServletResponse response) {
	}
}
