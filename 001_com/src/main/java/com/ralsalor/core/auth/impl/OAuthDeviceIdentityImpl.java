/*
 * Presents a device identity held as JSON: each getter reads one string key (id, model, osVersion,
 * platform) from a JSONWrapper around the constructor's object, and toString returns the wrapper's
 * text.
 */
package com.ralsalor.core.auth.impl;

import com.ibm.json.java.JSONObject;
import com.ralsalor.authorization.server.TokenConstants;
import com.ralsalor.core.oauth.api.OAuthDeviceIdentity;
import com.ralsalor.oauth.util.JSONWrapper;

public class OAuthDeviceIdentityImpl implements OAuthDeviceIdentity, TokenConstants {

	private JSONWrapper json;
	
	public OAuthDeviceIdentityImpl(JSONObject deviceIdJSON) {
		json = new JSONWrapper(deviceIdJSON);
	}
	
	@Override
	public String getId() {
		return json.getString("id");
	}

	@Override
	public String getModel() {
		return json.getString("model");
	}

	@Override
	public String getOsVersion() {
		// The key is spelled osVersion, so the source JSON must use exactly that case.
		return json.getString("osVersion");
	}
	
	@Override
	public String getPlatform() {
		return json.getString("platform");
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
