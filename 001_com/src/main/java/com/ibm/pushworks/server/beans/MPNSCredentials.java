package com.ibm.pushworks.server.beans;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Credentials backed by a keystore. The keystore bytes act as the certificate blob, and the
 * remaining settings go into the JSON from asJson.
 */
public class MPNSCredentials extends PushEnvironmentInfo {
	/**
	 * A "jks" or "pkcs12" file.
	 */
	private byte[] keystore;

	/**
	 * The keystore file name.
	 */
	private String keystoreFileName;

	/**
	 * The type of keystore. Either "jks" or "pkcs12".
	 */
	private String keystoreType;

	/**
	 * The password for the keystore.
	 */
	private String keystorePassword;

	/**
	 * The keystore alias.
	 */
	private String keyAlias;

	/**
	 * The password for the keystore alias.
	 */
	private String keyAliasPassword;

	/**
	 * Windows phone service name.
	 */
	private String serviceName;

	/**
	 * Whether authentication is enabled; if set, the keystore settings are
	 * validated.
	 */
	private boolean authenticated;

	/**
	 * @return the keystoreFileName
	 */
	public String getKeystoreFileName() {
		return keystoreFileName;
	}

	/**
	 * @param keystoreFileName
	 *            the keystoreFileName to set.
	 */
	public void setKeystoreFileName(String keystoreFileName) {
		this.keystoreFileName = keystoreFileName;
	}

	/**
	 * @return the keystore
	 */
	@JsonIgnore
	public byte[] getKeystore() {
		return keystore;
	}

	/**
	 * @param keystore
	 *            the keystore to set.
	 */
	@JsonIgnore
	public void setKeystore(byte[] keystore) {
		this.keystore = keystore;
	}

	/**
	 * @return the keystoreType
	 */
	public String getKeystoreType() {
		return keystoreType;
	}

	/**
	 * @param keystoreType
	 *            the keystoreType to set.
	 */
	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}

	/**
	 * @return the keystorePassword
	 */
	public String getKeystorePassword() {
		return keystorePassword;
	}

	/**
	 * @param keystorePassword
	 *            the keystorePassword to set.
	 */
	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	/**
	 * @return the keyAlias
	 */
	public String getKeyAlias() {
		return keyAlias;
	}

	/**
	 * @param keyAlias
	 *            the keyAlias to set.
	 */
	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	/**
	 * @return the keyAliasPassword
	 */
	public String getKeyAliasPassword() {
		return keyAliasPassword;
	}

	/**
	 * @param keyAliasPassword
	 *            the keyAliasPassword to set.
	 */
	public void setKeyAliasPassword(String keyAliasPassword) {
		this.keyAliasPassword = keyAliasPassword;
	}

	/**
	 * @return the authenticated
	 */
	public boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * @param authenticated
	 *            the authenticated to set.
	 */
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @param serviceName
	 *            the serviceName to set.
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * The keystore bytes are returned as the blob, so they are stored apart from asJson output and
	 * come back through merge.
	 */
	@Override
	public byte[] getCertificateBlob() {
		return this.keystore;
	}

	@Override
	public String asJson() {
		JSONObject config = new JSONObject();

		config.put("keystoreFileName", keystoreFileName); // Just a name - not
															// the binary
															// contents
		config.put("keystoreType", keystoreType);
		config.put("keystorePassword", keystorePassword);
		config.put("keyAlias", keyAlias);
		config.put("keyAliasPassword", keyAliasPassword);
		config.put("serviceName", serviceName);

		return config.toString();
	}

	@Override
	public void validate() throws PushWorksBadRequestException {

		// Every check applies only when authenticated is true. Otherwise any combination passes,
		// including an object with no fields set.
		if (authenticated) {
			// Both the bytes and the file name are required. A file name without bytes fails.
			if (Utils.isByteArrayEmpty(this.keystore)
					|| Utils.isStringEmpty(this.keystoreFileName)) {
				throw new PushWorksBadRequestException("logger.invalidRequest",
						"keystore");
			}

			// The match is exact and case-sensitive, so "JKS" or "PKCS12" is rejected.
			if (Utils.isStringEmpty(this.keystoreType)
					|| !(this.keystoreType.equals("jks") || this.keystoreType
							.equals("pkcs12"))) {
				throw new PushWorksBadRequestException("logger.invalidRequest",
						"keystoreType");
			}

			if (Utils.isStringEmpty(this.keystorePassword)) {
				throw new PushWorksBadRequestException("logger.invalidRequest",
						"keystorePassword");
			}

			if (Utils.isStringEmpty(this.keyAlias)) {
				throw new PushWorksBadRequestException("logger.invalidRequest",
						"keyAlias");
			}

			if (Utils.isStringEmpty(this.keyAliasPassword)) {
				throw new PushWorksBadRequestException("logger.invalidRequest",
						"keyAliasPassword");
			}

			if (Utils.isStringEmpty(this.serviceName)) {
				throw new PushWorksBadRequestException("logger.invalidRequest",
						"serviceName");
			}
		}
	}

	@Override
	public void merge(String configStr, byte[] configCertificateBlob) {
		try {
			// authenticated is neither written by asJson nor read here, so it keeps whatever value
			// the caller set.
			JSONObject config = (JSONObject) JSON.parse(configStr);

			String configKeyStoreFileName = (String) config
					.get("keystoreFileName");
			String configKeyStoreType = (String) config.get("keystoreType");
			String configKeyStorePassword = (String) config
					.get("keystorePassword");
			String configKeyAlias = (String) config.get("keyAlias");
			String configKeyAliasPassword = (String) config
					.get("keyAliasPassword");
			String configServiceName = (String) config.get("serviceName");

			// The file name follows the bytes. Both are replaced only when no keystore bytes were
			// sent, so a file name sent without bytes is overwritten by the stored one.
			if (Utils.isByteArrayEmpty(this.keystore)) {
				this.setKeystoreFileName(configKeyStoreFileName);
				this.setKeystore(configCertificateBlob);
			}

			// Each remaining field falls back to its stored value on its own, and only when empty
			// or null.
			if (Utils.isStringEmpty(this.keystoreType))
				this.setKeystoreType(configKeyStoreType);

			if (Utils.isStringEmpty(this.keystorePassword))
				this.setKeystorePassword(configKeyStorePassword);

			if (Utils.isStringEmpty(this.keyAlias))
				this.setKeyAlias(configKeyAlias);

			if (Utils.isStringEmpty(this.keyAliasPassword))
				this.setKeyAliasPassword(configKeyAliasPassword);

			if (Utils.isStringEmpty(this.serviceName))
				this.setServiceName(configServiceName);

		} catch (IOException e) {
		}
	}

	@Override
	public Platform getPlatform() {
		return Platform.M;
	}

	@Override
	public String toString() {
		return String
				.format("MPNSCredentials [keystoreType=%s, keystorePassword=%s, alias=%s, password=%s, serviceName=%s]",
						keystoreType, "****", keyAlias,
						"****", serviceName);
	}

}
