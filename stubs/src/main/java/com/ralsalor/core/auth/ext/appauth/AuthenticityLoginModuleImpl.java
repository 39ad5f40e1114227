package com.ralsalor.core.auth.ext.appauth;

import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;

import java.util.Map;

/**
 * Stand-in, for compiling only, of the application-authenticity add-on's login module, which is
 * not part of this project. The build removes its class file, so at run time
 * AuthenticityLoginModule finds no add-on and works as a development server.
 */
public class AuthenticityLoginModuleImpl {

	public void init(Map<String, String> options) throws MissingConfigurationOptionException {
		throw new UnsupportedOperationException("The application-authenticity add-on is not installed");
	}

	public boolean login(Map<String, Object> authenticationData) {
		throw new UnsupportedOperationException("The application-authenticity add-on is not installed");
	}

	public void logout() {
		throw new UnsupportedOperationException("The application-authenticity add-on is not installed");
	}

	public UserIdentity createIdentity(String loginModule) {
		throw new UnsupportedOperationException("The application-authenticity add-on is not installed");
	}
}
