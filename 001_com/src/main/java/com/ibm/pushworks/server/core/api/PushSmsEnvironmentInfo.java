/*
 * Holds the settings of one SMS environment: a gateway name plus a gateway configuration file's
 * bytes and file name. No field is required. merge fills only the values still empty, taking them
 * from a stored JSON text and a separate byte array.
 */
package com.ibm.pushworks.server.core.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;

import java.io.IOException;

public class PushSmsEnvironmentInfo extends PushEnvironmentInfo {
	@JsonIgnore
	private byte[] gatewayConfig;

	/**
	 * Jackson sees the file name under the property gatewayConfig, while asJson and merge use the
	 * key gatewayConfigFileName.
	 */
	@JsonProperty(value="gatewayConfig")
	private String gatewayConfigFileName;
	
	private String gateway;
	
	@JsonIgnore
	public byte[] getGatewayConfig() {
		return gatewayConfig;
	}
	@JsonIgnore
	public void setGatewayConfig(byte[] gatewayConfig) {
		this.gatewayConfig = gatewayConfig;
	}
	public String getGatewayConfigFileName() {
		return gatewayConfigFileName;
	}
	public void setGatewayConfigFileName(String gatewayConfigFileName) {
		this.gatewayConfigFileName = gatewayConfigFileName;
	}
	public String getGateway() {
		return gateway;
	}
	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	/**
	 * Returns null even when gateway config bytes are set, so those bytes are reachable only
	 * through getGatewayConfig.
	 */
	@Override
	public byte[] getCertificateBlob() {
		return null;
	}

	@Override
	public String asJson() {
		JSONObject config = new JSONObject();
        config.put("gatewayConfigFileName", gatewayConfigFileName);
        config.put("gateway", gateway);
        return config.toString();
	}

	/**
	 * Empty body: any combination of values, including all null, passes.
	 */
	@Override
	public void validate() throws PushWorksBadRequestException {
	}

	@Override
	public void merge(String configStr, byte[] configCertificateBlob) {
		JSONObject config;
		try {
			config = (JSONObject) JSON.parse(configStr);
			String configGatewayFileName = (String) config.get("gatewayConfigFileName");
	        String configGateway = (String) config.get("gateway");
	        // The bytes decide for the pair. When none are held, both the passed blob and the
	        // stored file name are taken, replacing any file name already set.
	        if (Utils.isByteArrayEmpty(gatewayConfig)) {
	        	this.setGatewayConfig(configCertificateBlob);
	        	this.setGatewayConfigFileName(configGatewayFileName);
	        }
	        if (Utils.isStringEmpty(gateway)) {
	        	this.setGateway(configGateway);
	        }
		} catch (IOException e) {
			// ignore
		}
	}
	@Override
	public Platform getPlatform() {
		return Platform.S;

	}

    @Override
    public String toString() {
        // Shows only the gateway, not the config bytes or file name.
        return String.format("SMSCredentials [gateway=%s]", gateway);
    }

}
