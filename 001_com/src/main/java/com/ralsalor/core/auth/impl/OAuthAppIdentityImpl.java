/*
 * Presents an application identity held as JSON: each getter looks up one string key (id, version,
 * environment) in a JSONWrapper built around the object given to the constructor, and toString
 * returns the wrapper's text form.
 */
package com.ralsalor.core.auth.impl;

import com.ibm.json.java.JSONObject;
import com.ralsalor.authorization.server.TokenConstants;
import com.ralsalor.core.oauth.api.OAuthAppIdentity;
import com.ralsalor.oauth.util.JSONWrapper;

public class OAuthAppIdentityImpl implements OAuthAppIdentity, TokenConstants {

	private JSONWrapper json;
	
	public OAuthAppIdentityImpl(JSONObject appIdJSON) {
		json = new JSONWrapper(appIdJSON);
	}
	
	@Override
	public String getId() {
		return json.getString("id");
	}

	@Override
	public String getVersion() {
		return json.getString("version");
	}

	@Override
	public String getEnvironment() {
		return json.getString("environment");
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
