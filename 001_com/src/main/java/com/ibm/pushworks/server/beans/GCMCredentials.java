/*
 * Holds an API key and a sender id for one push platform, set directly or read from a JSON object.
 * asJson and merge use the same two keys, so a stored string refills only the fields that are
 * empty here. validate checks the key length and, unless told to skip it, that a sender id is
 * present.
 */
package com.ibm.pushworks.server.beans;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;

import java.io.IOException;

public class GCMCredentials extends PushEnvironmentInfo {

	private static final PushWorksLogger logger = new PushWorksLogger(
			GCMCredentials.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * Minimum apiKey length in validate: a 9-character key is rejected and a 10-character key is
	 * accepted.
	 */
	private static final int GCM_API_KEY_LENGTH = 10;

	private String apiKey;

	private String senderId;

	/**
	 * When true, validate accepts an empty senderId. This flag is not part of asJson, so a merged
	 * object keeps its default of false until it is set again.
	 */
	private boolean ignoreSenderIdValidation = false;

	public GCMCredentials()
	{
		logger.entering("ctor");
	}
	
	public GCMCredentials(JSONObject gcmCredentialsJson) {
		if (logger.isDebugEnabled())
			logger.debug("ctor", gcmCredentialsJson.toString());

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

	public void setIgnoreSenderIdValidation(boolean ignoreSenderIdValidation) {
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
		// Thanks to the short-circuit ||, length() is only read when isStringEmpty returned false.
		if (Utils.isStringEmpty(this.apiKey)
				|| this.apiKey.length() < GCM_API_KEY_LENGTH) {
			throw new PushWorksBadRequestException("logger.invalidRequest",
					"apiKey");
		}

		// sender id validations
		if (!ignoreSenderIdValidation &&
			Utils.isStringEmpty(this.senderId)) {
			throw new PushWorksBadRequestException("logger.invalidRequest",
					"senderId");
		}
	}

	@Override
	public void merge(String configStr, byte[] configCertificateBlob) {
		try {
			JSONObject config = (JSONObject) JSON.parse(configStr);

			String configGcmApiKey = (String) config.get("apiKey");
			String configSenderId = (String) config.get("senderId");

			// Each field is taken from the stored config only if it is empty here. For example, a
			// request that gives only a new senderId keeps that senderId and gets the stored
			// apiKey.
			if (Utils.isStringEmpty(this.apiKey)) {
				if (logger.isDebugEnabled())
					logger.debug("merge", "setting apikey");
				this.setApiKey(configGcmApiKey);
			}

			if (Utils.isStringEmpty(this.senderId)) {
				if (logger.isDebugEnabled())
					logger.debug("merge", "setting senderId:" + configSenderId);
				this.setSenderId(configSenderId);
			}
		} catch (IOException e) {
			// A parse IOException is only logged at debug level, and all fields keep their current
			// values.
			if (logger.isDebugEnabled())
				logger.debug("merge", e.getLocalizedMessage());
		}

	}

	@Override
	public Platform getPlatform() {
		return Platform.G;
	}

	@Override
	public String toString() {
		// The apiKey is masked as "****" when set. The senderId is printed as is.
		return String.format("GCMCredentials [apiKey=%s] [senderId=%s]",
				this.apiKey == null ? null : "****", this.senderId);
	}

}
