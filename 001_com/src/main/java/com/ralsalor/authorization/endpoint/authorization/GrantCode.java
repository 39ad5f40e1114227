/*
 * Holds a grant's expiry time, client identifier and 64-bit grant identifier, and converts them to
 * and from a JSON object keyed "exp", "client" and "grantId"; reading toJson output back through
 * fromJSON rebuilds the same three values.
 */
package com.ralsalor.authorization.endpoint.authorization;

import com.ibm.json.java.JSONObject;

import java.security.SecureRandom;

public class GrantCode {
	private final long expiry;
	private final String clientId;
	private final long grantId;

	private static final Object ATTRIBUTE_EXPIRY = "exp";
	private static final Object ATTRIBUTE_CLIENT_ID = "client";
	private static final Object ATTRIBUTE_GRANT_ID = "grantId";

	public GrantCode(long expiry, String clientId) {
		this.expiry = expiry;
		this.clientId = clientId;
		SecureRandom rand = new SecureRandom();
		// nextLong draws from the full signed 64-bit range, so the identifier can be negative or
		// zero.
		this.grantId = rand.nextLong();
	}
	
	private GrantCode(long expiry, String clientId, long grantId) {
		this.expiry = expiry;
		this.clientId = clientId;
		this.grantId = grantId;
	}
	
	public static GrantCode fromJSON(JSONObject jsonObject) {
		// The two Long values are unboxed for the private constructor, so a missing "exp" or
		// "grantId" key ends in a NullPointerException.
		GrantCode gc = new GrantCode((Long)jsonObject.get(ATTRIBUTE_EXPIRY),
				(String)jsonObject.get(ATTRIBUTE_CLIENT_ID),
				(Long)jsonObject.get(ATTRIBUTE_GRANT_ID));	
		return gc;
	}

	/**
	 * @return the expiry
	 */
	public long getExpiry() {
		return expiry;
	}

	/**
	 * @return the clientId
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * @return the grantId
	 */
	public long getGrantId() {
		return grantId;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put(ATTRIBUTE_EXPIRY, expiry);
		json.put(ATTRIBUTE_CLIENT_ID,clientId);
		json.put(ATTRIBUTE_GRANT_ID, grantId);
		return json;
	}
}
