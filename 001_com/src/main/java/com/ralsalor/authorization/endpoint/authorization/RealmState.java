/*
 * Serializable holder for a realm's login context together with its expiration, cross-session flag
 * and authorization id, all set once in the constructor and only read through getters.
 */
package com.ralsalor.authorization.endpoint.authorization;

import com.ralsalor.core.auth.impl.LoginContext;

import java.io.Serializable;

public class RealmState implements Serializable {

	private static final long serialVersionUID = 5656183366661072945L;
	private LoginContext loginContext;
	/**
	 * Kept exactly as passed in; no unit conversion or -1 handling happens here.
	 */
	private long expiration;
	private boolean crossSession;
	private String authorizationId;

	public RealmState(LoginContext loginContext, long expiration, boolean crossSession, String authorizationId) {
		this.crossSession = crossSession;
		this.expiration = expiration;
		this.loginContext = loginContext;
		this.authorizationId = authorizationId;
	}

	public long getExpiration() {
		return expiration;
	}

	public LoginContext getLoginContext() {
		return loginContext;
	}

	public boolean isCrossSession() {
		return crossSession;
	}

	public String getAuthorizationId() {
		return authorizationId;
	}
}
