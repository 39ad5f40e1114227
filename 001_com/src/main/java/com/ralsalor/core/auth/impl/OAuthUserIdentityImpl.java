/*
 * Presents a user identity held as JSON: id and displayName are read as strings, attributes as a
 * nested JSON object, and toString returns the wrapper's text form.
 */
package com.ralsalor.core.auth.impl;

import com.ibm.json.java.JSONObject;
import com.ralsalor.authorization.server.TokenConstants;
import com.ralsalor.core.oauth.api.OAuthUserIdentity;
import com.ralsalor.oauth.util.JSONWrapper;

public class OAuthUserIdentityImpl implements OAuthUserIdentity, TokenConstants {

	private JSONWrapper json;
	
	public OAuthUserIdentityImpl(JSONObject jsonObject) {
		json = new JSONWrapper(jsonObject);
	}
	
	@Override
	public String getId() {
		return json.getString("id");
	}

	@Override
	public String getDisplayName() {
		return json.getString("displayName");
	}

	@Override
	public String getRealm() {
		// The realm is stored under the authBy key, not under a key named realm.
		return json.getString("authBy");
	}

	@Override
	public JSONObject getAttributes() {
		return json.getJSONObject("attributes");
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
