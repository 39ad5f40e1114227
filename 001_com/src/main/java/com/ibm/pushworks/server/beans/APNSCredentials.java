/*
 * Holds the credentials for one push platform: a certificate given as text or as a binary blob, a
 * password, and a sandbox flag. asJson writes the certificate, password and flag as a JSON string.
 * merge reads such a string back, together with a stored blob, and fills in only the fields this
 * object leaves empty. validate then requires some certificate and a password. The blob and the
 * flag are kept out of Jackson serialization.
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

public class APNSCredentials extends PushEnvironmentInfo {

	private String password;

	/**
	 * The flag is hidden from Jackson but is still written by asJson. merge changes it only
	 * together with the certificate.
	 */
	@JsonIgnore
	private boolean isSandBox = false;

	private String certificate;

	@JsonIgnore
	private byte[] certificateBlob;

	public APNSCredentials() {
	}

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

	@JsonIgnore
	@Override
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
		// A certificate counts as present if either the blob or the string is non-empty. Only when
		// both are empty does validation fail on "certificate".
		if (Utils.isByteArrayEmpty(getCertificateBlob())
				&& Utils.isStringEmpty(getCertificate())) {
			throw new PushWorksBadRequestException("logger.invalidRequest",
					"certificate");
		}

		if (Utils.isStringEmpty(getPassword()))
			throw new PushWorksBadRequestException("logger.invalidRequest",
					"password");
	}

	@Override
	public void merge(String configStr, byte[] configCertificateBlob) {

		try {
			JSONObject config = (JSONObject) JSON.parse(configStr);

			String configCertificate = (String) config.get("certificate");
			String configPassword = (String) config.get("password");
			boolean configIsSandBox = (Boolean) config.get("isSandBox");

			// The blob, the certificate text and the sandbox flag are replaced as a group, and
			// only when this object has neither blob nor text. For example, a request carrying a
			// new blob keeps its own flag and ignores the stored one.
			if (Utils.isByteArrayEmpty(certificateBlob)
					&& Utils.isStringEmpty(certificate)) {
				setCertificateBlob(configCertificateBlob);
				setCertificate(configCertificate);
				setSandBox(configIsSandBox);
			}

			// The password is merged on its own, so a new certificate with no password still picks
			// up the stored password.
			if (Utils.isStringEmpty(password))
				setPassword(configPassword);
		} catch (IOException e) {
		}
	}

	@Override
	public Platform getPlatform() {
		return Platform.A;
	}

	@Override
	public String toString() {
		// The password appears as "****" when set and as null otherwise. The certificate is not
		// printed.
		return String.format("APNSCredentials [password=%s, isSandBox=%s]",
				password == null ? null : "****", isSandBox);
	}

}
