/*
 * Hook around a REST call on an adapter resource: it gets the servlet request and response, the
 * target method and resource object, and the action that performs the call, and may throw
 * anything.
 */
package com.ralsalor.adapters.rest;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IWinkRequestInterceptor {

	public static final String WINK_REQ_HANDLER = "winkReqHandler";

	void handleRequest(HttpServletRequest req, HttpServletResponse res, Method method, Object adapterResource, PrivilegedExceptionAction<Void> act) throws Throwable;

}
