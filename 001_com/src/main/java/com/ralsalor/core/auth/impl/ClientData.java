package com.ralsalor.core.auth.impl;

import javax.servlet.http.HttpServletRequest;

/**
 * What the client tells about itself on each request, kept in its authentication context.
 */
public class ClientData implements AuthenticationContextPlugin {

	private volatile String userAgent;

	/**
	 * The client data of the current request's context.
	 */
	public static ClientData getInstance() {
		return AuthenticationContext.getCurrentContext().getContextPlugin(ClientData.class);
	}

	public void processRequest(HttpServletRequest request) {
		userAgent = request.getHeader("user-agent");
	}

	public String getUserAgent() {
		return userAgent;
	}

	@Override
	public void setAuthenticationContext(AuthenticationContext authenticationContext) {
	}

	@Override
	public void destroy() {
	}
}
