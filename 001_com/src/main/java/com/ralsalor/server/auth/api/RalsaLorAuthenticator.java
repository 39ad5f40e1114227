/*
 * The authenticator is set up once from its options, then handles each request and hands the
 * credentials it collected to the login module. It also covers requests from an already
 * authenticated user and login failures.
 */
package com.ralsalor.server.auth.api;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The authenticator of a realm: talks to the client and collects the data for the login module.
 */
public interface RalsaLorAuthenticator extends Serializable, Cloneable {

	/**
	 * Removes the options it consumes from the map.
	 */
	void init(Map<String, String> options) throws MissingConfigurationOptionException;

	/**
	 * The flag tells whether the request is for a protected resource.
	 */
	AuthenticationResult processRequest(HttpServletRequest request, HttpServletResponse response, boolean isAccessToProtectedResource)
			throws IOException, ServletException;

	AuthenticationResult processRequestAlreadyAuthenticated(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException;

	/**
	 * The map that the login module's login receives.
	 */
	Map<String, Object> getAuthenticationData();

	AuthenticationResult processAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, String errorMessage)
			throws IOException, ServletException;

	boolean changeResponseOnSuccess(HttpServletRequest request, HttpServletResponse response) throws IOException;

	HttpServletRequest getRequestToProceed(HttpServletRequest request, HttpServletResponse response, UserIdentity user) throws IOException;

	/**
	 * Narrows Object's clone to this type, so copies need no cast.
	 */
	RalsaLorAuthenticator clone() throws CloneNotSupportedException;
}
