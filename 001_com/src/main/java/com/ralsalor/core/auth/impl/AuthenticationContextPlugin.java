package com.ralsalor.core.auth.impl;

/**
 * State kept per authentication context, created on first use and destroyed with the context.
 */
public interface AuthenticationContextPlugin {

	void setAuthenticationContext(AuthenticationContext authenticationContext);

	void destroy();
}
