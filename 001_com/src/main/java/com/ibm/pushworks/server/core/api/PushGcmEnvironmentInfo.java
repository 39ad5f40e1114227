/*
 * Holds API-key credentials and a sender id for one environment. The object can be built from a
 * JSON object, written by asJson as a JSON string of apiKey and senderId, and filled back from
 * such a string by merge, which sets only fields still empty, so values already on the object win.
 * validate checks the key length and, unless told to skip it, the sender id. There is no
 * certificate, so getCertificateBlob returns null.
 */
package com.ibm.pushworks.server.core.api;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;

import java.io.IOException;

public class PushGcmEnvironmentInfo extends PushEnvironmentInfo {
	
	/**
	 * Minimum apiKey length accepted by validate: a 9-character key is rejected, a 10-character
	 * key passes.
	 */
	private static final int GCM_API_KEY_LENGTH = 10;
	
	private String apiKey;
	private String senderId;
	
	/**
	 * Neither asJson nor the constructors set this, so each new instance starts at false and it
	 * must be set before validate to take effect.
	 */
	private boolean ignoreSenderIdValidation = false;
	
	public PushGcmEnvironmentInfo() {

	}

	/**
	 * Missing keys leave the fields null; values that are not strings fail the cast with
	 * ClassCastException.
	 */
	public PushGcmEnvironmentInfo(JSONObject gcmCredentialsJson) {
		this.apiKey = (String) gcmCredentialsJson.get("apiKey");
		this.senderId = (String) gcmCredentialsJson.get("senderId");
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}
	
	public void setIgnoreSenderIdValidation(boolean ignoreSenderIdValidation){
		this.ignoreSenderIdValidation = ignoreSenderIdValidation;
	}

	@Override
	public byte[] getCertificateBlob() {
		return null;
	}

	@Override
	public String asJson() {
		JSONObject config = new JSONObject();
		config.put("apiKey", this.apiKey);
		config.put("senderId", this.senderId);
		return config.toString();
	}

	@Override
	public void validate() throws PushWorksBadRequestException {
		
		// apiKey is checked before senderId, so input with both wrong is reported as an apiKey
		// error.
		if(Utils.isStringEmpty(this.apiKey) ||this.apiKey.length() < GCM_API_KEY_LENGTH){
			throw new PushWorksBadRequestException("logger.invalidRequest", "apiKey");
		}else if(!ignoreSenderIdValidation && Utils.isStringEmpty(this.senderId)){
			throw new PushWorksBadRequestException("logger.invalidRequest", "senderId");
		}
		
	}

	@Override
	public void merge(String configStr, byte[] configCertificateBlob) {
		try {
			JSONObject config = (JSONObject) JSON.parse(configStr);
			String configGcmApiKey = (String) config.get("apiKey");
			String configSenderId = (String) config.get("senderId");
			
			if (Utils.isStringEmpty(this.apiKey)) {
				this.setApiKey(configGcmApiKey);
			}
			if (Utils.isStringEmpty(this.senderId)) {
				this.setSenderId(configSenderId);
			}
		} catch (IOException e) {
			// parse errors of the stored config are ignored
		}
	}

	@Override
	public Platform getPlatform() {
		return Platform.G;
	}

	@Override
	public String toString() {
		// apiKey is masked as **** when present and printed as null when absent; senderId is shown
		// as is.
		return String.format("GCMCredentials [apiKey=%s] [senderId=%s]", this.apiKey == null ? null : "****", this.senderId);
	}
}
