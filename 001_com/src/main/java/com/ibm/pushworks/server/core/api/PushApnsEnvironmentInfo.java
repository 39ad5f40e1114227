/*
 * Holds certificate-based push credentials for one environment: a certificate given as a string or
 * as a raw blob, its password and a sandbox flag. asJson writes certificate, password and
 * isSandBox as a JSON string, and merge reads such a string back, filling only what the current
 * object lacks, so values already set win over stored ones. validate requires a certificate in
 * either form plus a password.
 */
package com.ibm.pushworks.server.core.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;

import java.io.IOException;

public class PushApnsEnvironmentInfo extends PushEnvironmentInfo {

	private String password;
	
	/**
	 * Left out of Jackson output, but asJson still writes it under isSandBox.
	 */
	@JsonIgnore
	private boolean isSandBox = false;

	private String certificate;

	/**
	 * Left out of both Jackson output and asJson, so the blob reaches merge only through its
	 * separate argument.
	 */
	@JsonIgnore
	private byte[] certificateBlob;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	@JsonIgnore
	public boolean isSandBox() {
		return isSandBox;
	}

	@JsonIgnore
	public void setSandBox(boolean isSandBox) {
		this.isSandBox = isSandBox;
	}

	@JsonIgnore
	public void setCertificateBlob(byte[] certificateBlob) {
		this.certificateBlob = certificateBlob;
	}

	@Override
	@JsonIgnore
	public byte[] getCertificateBlob() {
		return certificateBlob;
	}

	@Override
	public String asJson() {
		JSONObject config = new JSONObject();
		config.put("certificate", certificate);
		config.put("password", password);
		config.put("isSandBox", isSandBox);
		return config.toString();
	}

	@Override
	public void validate() throws PushWorksBadRequestException {
		// The certificate check runs first, so input missing both certificate and password is
		// reported as a certificate error.
		if (Utils.isByteArrayEmpty(getCertificateBlob()) && Utils.isStringEmpty(getCertificate())) {
			throw new PushWorksBadRequestException("logger.invalidRequest", "certificate");
		}else if (Utils.isStringEmpty(getPassword())) {
			throw new PushWorksBadRequestException("logger.invalidRequest", "password");
		}
	}

	@Override
	public void merge(String configStr, byte[] configCertificateBlob) {
		try {
			JSONObject config = (JSONObject) JSON.parse(configStr);
			String configCertificate = (String) config.get("certificate");
			String configPassword = (String) config.get("password");
			// Only IOException is caught below, so a missing isSandBox key or a value of another
			// type ends merge with an unchecked exception.
			boolean configIsSandBox = (Boolean) config.get("isSandBox");

			// Blob, certificate string and sandbox flag are taken over together, and only when
			// neither certificate form is set, so a certificate already present keeps its own
			// sandbox setting instead of the stored one.
			if (Utils.isByteArrayEmpty(this.certificateBlob) && Utils.isStringEmpty(this.certificate)) {
				this.setCertificateBlob(configCertificateBlob);
				this.setCertificate(configCertificate);
				this.setSandBox(configIsSandBox);
			}
			// The password is merged on its own, so a new certificate may end up paired with the
			// stored password.
			if (Utils.isStringEmpty(this.password)) {
				this.setPassword(configPassword);
			}
		} catch (IOException e) {
			// parse errors of the stored config are ignored
		}
	}

	@Override
	public Platform getPlatform() {
		return Platform.A;
	}

	@Override
	public String toString() {
		// Leaves out the password and certificate.
		return String.format("APNSCredentials [password=****, isSandBox=%s]", isSandBox);
	}
}
