package com.ralsalor.oauth.tai;

import com.ibm.json.java.JSONObject;

/**
 * The credential that a valid token gives: its security context, the "imf.*" claims of the id
 * token (imf.sub, imf.user, imf.device, imf.application, imf.analytics).
 */
public class WLCredential {

	private final JSONObject securityContext;

	public WLCredential(JSONObject securityContext) {
		this.securityContext = securityContext;
	}

	public JSONObject getSecurityContext() {
		return securityContext;
	}
}
