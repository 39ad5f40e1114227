package com.ralsalor.core.auth.impl;

import com.ralsalor.server.auth.api.UserIdentity;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request that the authentication filter hands on: its remote user is the identity that the
 * user realm of the current resource established, when there is one.
 */
public class WLRequestWrapper extends HttpServletRequestWrapper {

	public WLRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	private UserIdentity getUserIdentity() {
		AuthenticationContext ctx = AuthenticationContext.getCurrentContext();
		if (ctx == null || AuthenticationContext.resourceStack.get() == null || AuthenticationContext.resourceStack.get().isEmpty())
			return null;
		try {
			return ctx.getUserIdentityForCurrentResource();
		} catch (IllegalStateException e) {
			// the user realm of the resource has not logged in
			return null;
		}
	}

	@Override
	public String getRemoteUser() {
		UserIdentity identity = getUserIdentity();
		return identity == null ? super.getRemoteUser() : identity.name;
	}

	@Override
	public Principal getUserPrincipal() {
		final UserIdentity identity = getUserIdentity();
		if (identity == null)
			return super.getUserPrincipal();
		return new Principal() {
			@Override
			public String getName() {
				return identity.name;
			}
		};
	}
}
