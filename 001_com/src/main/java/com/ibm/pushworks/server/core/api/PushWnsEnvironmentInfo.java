/*
 * Holds the two WNS credentials of an environment, a package SID and a client secret, with no
 * certificate bytes. It can be built from a JSON object or filled field by field. validate
 * requires both values. merge fills each empty one from a stored JSON text, using the same keys
 * that asJson writes and the JSON constructor reads.
 */
package com.ibm.pushworks.server.core.api;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;

import java.io.IOException;

public class PushWnsEnvironmentInfo extends PushEnvironmentInfo {
	private String packageSID;
	private String clientSecret;

	public PushWnsEnvironmentInfo() {
		super();
	}

	/**
	 * A missing key leaves the field null, and a non-string value fails the cast with
	 * ClassCastException.
	 */
	public PushWnsEnvironmentInfo(JSONObject wnsCredentialsJson) {
		this.packageSID = (String) wnsCredentialsJson.get("packageSID");
		this.clientSecret = (String) wnsCredentialsJson.get("clientSecret");
	}

	public String getPackageSID() {
		return packageSID;
	}

	public void setPackageSID(String packageSID) {
		this.packageSID = packageSID;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	@Override
	public byte[] getCertificateBlob() {
		return null;
	}

	@Override
	public String asJson() {
		JSONObject config = new JSONObject();
        config.put("packageSID", packageSID);
        config.put("clientSecret", clientSecret);
        return config.toString();
	}

	@Override
	public void validate() throws PushWorksBadRequestException {
		// packageSID is checked first, so when both are empty the exception names packageSID.
		if (Utils.isStringEmpty(packageSID)) {
			throw new PushWorksBadRequestException("logger.invalidRequest", "packageSID");
        }
        if (Utils.isStringEmpty(clientSecret)) {
        	throw new PushWorksBadRequestException("logger.invalidRequest", "clientSecret");
        }
	}

	@Override
	public void merge(String configStr, byte[] configCertificateBlob) {
		// Each field is filled independently. For example, with packageSID set and clientSecret
		// empty, the SID is kept and only the stored secret is taken. An IOException from parsing
		// leaves both unchanged.
		JSONObject config;
		try {
			config = (JSONObject) JSON.parse(configStr);
			String configPackageSID = (String) config.get("packageSID");
	        if (Utils.isStringEmpty(packageSID)) {
	        	this.setPackageSID(configPackageSID);
	        }
	        String configClientSecret = (String) config.get("clientSecret");
	        if (Utils.isStringEmpty(clientSecret)) {
	        	this.setClientSecret(configClientSecret);
	        }
		} catch (IOException e) {
			//ignore
		}
	}

	@Override
	public Platform getPlatform() {
		return Platform.W;
	}

    @Override
    public String toString() {
        // The secret is masked only when present, so a null secret prints as null. The SID is
        // always shown.
        return String.format("WNSCredentials [packageSID=%s, clientSecret=%s ]", packageSID, clientSecret == null ? null : "****");
    }

}
