/*
 * Holds an SMS gateway name and a gateway configuration, kept as raw bytes plus their file name.
 * asJson writes the file name and gateway under the keys that merge reads back. merge fills in
 * only what is empty here, taking the bytes from the blob argument. validate accepts any content.
 */
package com.ibm.pushworks.server.beans;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class SMSCredentials extends PushEnvironmentInfo {

	/**
	 * Kept out of Jackson output. The bytes arrive only through the setter or through merge's blob
	 * argument.
	 */
	@JsonIgnore
	private byte[] gatewayConfig;

	/**
	 * Under Jackson the file name appears as "gatewayConfig", while asJson and merge use the key
	 * "gatewayConfigFileName".
	 */
	@JsonProperty("gatewayConfig")
	private String gatewayConfigFileName;

	private String gateway;

	/**
	 * @return the gatewayConfig
	 */
	@JsonIgnore
	public byte[] getGatewayConfig() {
		return gatewayConfig;
	}

	/**
	 * @param gatewayConfig
	 *            the gatewayConfig to set.
	 */
	@JsonIgnore
	public void setGatewayConfig(byte[] gatewayConfig) {
		this.gatewayConfig = gatewayConfig;
	}

	/**
	 * @return the gatewayConfigFileName
	 */
	public String getGatewayConfigFileName() {
		return gatewayConfigFileName;
	}

	/**
	 * @param gatewayConfigFileName
	 *            the gatewayConfigFileName to set.
	 */
	public void setGatewayConfigFileName(String gatewayConfigFileName) {
		this.gatewayConfigFileName = gatewayConfigFileName;
	}

	/**
	 * @return the gateway
	 */
	public String getGateway() {
		return gateway;
	}

	/**
	 * @param gateway
	 *            the gateway to set.
	 */
	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	/**
	 * Returns null whether or not gatewayConfig is set. The bytes are reachable through
	 * getGatewayConfig.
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

	@Override
	public void validate() throws PushWorksBadRequestException {
		// Nothing to validate
	}

	@Override
	public void merge(String configStr, byte[] configCertificateBlob) {

		try {
			JSONObject config = (JSONObject) JSON.parse(configStr);

			String configGatewayFileName = (String) config
					.get("gatewayConfigFileName");
			String configGateway = (String) config.get("gateway");

			// The bytes and the file name are adopted together, and only when the bytes are empty,
			// so a file name always matches the bytes it came with. A request that sets only
			// gateway receives both from the stored config.
			if (Utils.isByteArrayEmpty(this.gatewayConfig)) {
				this.setGatewayConfig(configCertificateBlob);
				this.setGatewayConfigFileName(configGatewayFileName);
			}

			// The gateway is merged on its own. An IOException while parsing leaves every field
			// unchanged.
			if (Utils.isStringEmpty(this.gateway))
				this.setGateway(configGateway);

		} catch (IOException e) {
		}
	}

	@Override
	public Platform getPlatform() {
		return Platform.S;
	}

	@Override
	public String toString() {
		// Only the gateway is printed, not the config bytes or the file name.
		return String.format("SMSCredentials [gateway=%s]", gateway);
	}

}
