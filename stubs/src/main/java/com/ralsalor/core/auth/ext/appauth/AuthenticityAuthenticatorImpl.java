package com.ralsalor.core.auth.ext.appauth;

import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in, for compiling only, of the application-authenticity add-on's authenticator, which is
 * not part of this project. The build removes its class file, so at run time
 * AuthenticityAuthenticator finds no add-on and works as a development server.
 */
public class AuthenticityAuthenticatorImpl {

	public void init(Map<String, String> options) throws MissingConfigurationOptionException {
		throw new UnsupportedOperationException("The application-authenticity add-on is not installed");
	}

	public AuthenticationResult processRequest(HttpServletRequest request, HttpServletResponse response, boolean isAccessToProtectedResource)
			throws IOException, ServletException {
		throw new UnsupportedOperationException("The application-authenticity add-on is not installed");
	}

	public AuthenticationResult processRequestAlreadyAuthenticated(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		throw new UnsupportedOperationException("The application-authenticity add-on is not installed");
	}

	public Map<String, Object> getAuthenticationData() {
		throw new UnsupportedOperationException("The application-authenticity add-on is not installed");
	}
}
