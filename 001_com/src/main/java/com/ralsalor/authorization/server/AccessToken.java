/*
 * Builds the JSON payload of an access token: issuer, expiration and client id from the JWTToken
 * base, plus a map of realms under imf.scope. RealmInfo holds one realm's optional expiration and
 * mandatory flag and converts to and from its own JSON form.
 */
package com.ralsalor.authorization.server;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.HashMap;

public class AccessToken extends JWTToken {
	private static final String IS_MANDATORY_ATTRIBUTE = "mandatory";
	public static class RealmInfo {
		
		private boolean mandatory;
		private Long expiration = null;
		
		public boolean isMandatory() {
			return Boolean.TRUE.equals(mandatory);
		}
		public void setMandatory(boolean mandatory) {
			this.mandatory = mandatory;
		}
		public Long getExpiration() {
			return expiration;
		}
		public void setExpiration(Long expiration) {
			this.expiration = expiration;
		}
		
		/**
		 * Keys are written only when set, so a realm with no expiration that is not mandatory
		 * becomes an empty object.
		 */
		JSONObject toJSON() {
			JSONObject realmJson = new JSONObject();
			if (expiration != null) {
				realmJson.put("exp", expiration);
			}
			if (mandatory) {
				realmJson.put(IS_MANDATORY_ATTRIBUTE, Boolean.TRUE);
			}
			return realmJson;
		}
		
		static RealmInfo fromJSON(JSONObject realmJson) throws IOException {
			RealmInfo realmInfo = new RealmInfo();
			// The cast expects exp to be stored as a Long; a missing key leaves expiration null,
			// and any value other than Boolean TRUE under mandatory reads as false.
			realmInfo.setExpiration((Long) realmJson.get("exp"));
			realmInfo.setMandatory(Boolean.TRUE.equals(realmJson.get(IS_MANDATORY_ATTRIBUTE)));
			return realmInfo;
		}
		
	}


	private HashMap<String, RealmInfo> realms = new HashMap<String, RealmInfo>();

	
	public HashMap<String, RealmInfo> getRealms() {
		return realms;
	}

	public void putRealm(String realmName, RealmInfo realmInfo) {
		 realms.put(realmName, realmInfo);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject token = new JSONObject();
		token.put("iss", getIssuer());
		token.put("exp", getExpiration());
		token.put("prn", getClientId());
		// When no realms were added, the imf.scope key is left out altogether.
		if (!realms.isEmpty()) {
			JSONObject scope = new JSONObject();
			for (String realmName: realms.keySet()) {
				RealmInfo realm = realms.get(realmName);
				scope.put(realmName, realm.toJSON());
			}
			token.put("imf.scope", scope);
		}
		return token;
	}
}
