package com.ralsalor.core.oauth.api;

import com.ibm.json.java.JSONObject;

/**
 * The user of an OAuth security context, and the realm that authenticated it.
 */
public interface OAuthUserIdentity {

	String getId();

	String getDisplayName();

	String getRealm();

	JSONObject getAttributes();
}
