/*
 * Reads a security context from a JSON object: the subject is a string under imf.sub, and the
 * user, device and application identities are sub-objects under imf.user, imf.device and
 * imf.application, each wrapped in its matching identity class only when present. The client id is
 * not taken from this JSON but from AuthenticationContext.
 */
package com.ralsalor.core.auth.impl;

import com.ibm.json.java.JSONObject;
import com.ralsalor.authorization.server.TokenConstants;
import com.ralsalor.core.oauth.api.OAuthAppIdentity;
import com.ralsalor.core.oauth.api.OAuthDeviceIdentity;
import com.ralsalor.core.oauth.api.OAuthSecurityContext;
import com.ralsalor.core.oauth.api.OAuthUserIdentity;
import com.ralsalor.oauth.util.JSONWrapper;

public class OAuthSecurityContextImpl implements OAuthSecurityContext, TokenConstants {
	
    private JSONWrapper json;

	public OAuthSecurityContextImpl(JSONObject jsonObject) {
		json = new JSONWrapper(jsonObject);
	}
	
	@Override
	public String getSubject() {
		return json.getString("imf.sub");
	}

	@Override
	public OAuthUserIdentity getUserIdentity() {
		JSONObject userIdJSON = json.getJSONObject("imf.user");
		if(userIdJSON == null) {
			return null;
		}
		// A new identity object is built on each call, so two calls return distinct instances.
		return new OAuthUserIdentityImpl(userIdJSON);
	}

	@Override
	public OAuthDeviceIdentity getDeviceIdentity() {
		JSONObject deviceIdJSON = json.getJSONObject("imf.device");
		if(deviceIdJSON == null) {
			return null;
		}
		return new OAuthDeviceIdentityImpl(deviceIdJSON);
	}

	@Override
	public OAuthAppIdentity getAppIdentity() {
		JSONObject appIdJSON = json.getJSONObject("imf.application");
		if(appIdJSON == null) {
			return null;
		}
		return new OAuthAppIdentityImpl(appIdJSON);
	}

	@Override
	public JSONObject toJSON() {
		return json.get();
	}
	
	@Override
	public String getClientId() {
		return AuthenticationContext.getCurrentClientId();
	}
}
