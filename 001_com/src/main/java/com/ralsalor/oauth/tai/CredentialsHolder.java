package com.ralsalor.oauth.tai;

import java.util.Hashtable;

/**
 * The credentials of a validated request: the container credential (its unique id, the user of
 * the token, and its expiration), the realms of the token's scope and the security context.
 */
public class CredentialsHolder {

	public static final String UNIQUE_ID = "com.ibm.wsspi.security.cred.uniqueId";
	public static final String EXPIRATION = "com.ibm.wsspi.security.cred.expiration";

	private final Hashtable<String, Object> wsCredential;
	private final String wlScopesString;
	private final WLCredential wlCredential;

	public CredentialsHolder(Hashtable<String, Object> wsCredential, String wlScopesString, WLCredential wlCredential) {
		this.wsCredential = wsCredential;
		this.wlScopesString = wlScopesString;
		this.wlCredential = wlCredential;
	}

	public Hashtable<String, Object> getWsCredential() {
		return wsCredential;
	}

	/**
	 * The realm names of the token's scope, separated by spaces.
	 */
	public String getWlScopesString() {
		return wlScopesString;
	}

	public WLCredential getWlCredential() {
		return wlCredential;
	}
}
