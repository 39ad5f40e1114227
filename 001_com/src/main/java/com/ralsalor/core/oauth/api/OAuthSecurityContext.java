package com.ralsalor.core.oauth.api;

import com.ibm.json.java.JSONObject;

/**
 * The security context of an OAuth access token: its subject, the client, and the user, device
 * and application identities it was issued for.
 */
public interface OAuthSecurityContext {

	String getSubject();

	OAuthUserIdentity getUserIdentity();

	OAuthDeviceIdentity getDeviceIdentity();

	OAuthAppIdentity getAppIdentity();

	JSONObject toJSON();

	String getClientId();
}
