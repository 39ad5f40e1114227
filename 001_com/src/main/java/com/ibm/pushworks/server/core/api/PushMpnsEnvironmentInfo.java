/*
 * Holds the credentials of one MPNS environment (a keystore's bytes and file name, its type and
 * passwords, a key alias and a service name) plus a flag for authenticated delivery. Callers fill
 * it through setters or merge and check it with validate. asJson writes the text fields under the
 * same keys that merge reads back, while the keystore bytes travel separately through
 * getCertificateBlob. merge only fills fields that are still empty, so values already set on the
 * object win over stored ones.
 */
package com.ibm.pushworks.server.core.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;

import java.io.IOException;

public class PushMpnsEnvironmentInfo extends PushEnvironmentInfo {
	/**
	 * Raw keystore bytes. The JsonIgnore accessors keep them out of Jackson output, and asJson
	 * also leaves them out.
	 */
	private byte[] keystore;
	private String keystoreFileName;
	private String keystoreType;
	private String keystorePassword;
	private String keyAlias;
	private String keyAliasPassword;
	private String serviceName;
	/**
	 * When false, validate accepts the object without checking any other field. asJson does not
	 * write this flag, so merge never restores it.
	 */
	private boolean authenticated;
	
	
	public String getKeystoreFileName() {
		return keystoreFileName;
	}
	public void setKeystoreFileName(String keystoreFileName) {
		this.keystoreFileName = keystoreFileName;
	}

	@JsonIgnore
	public byte[] getKeystore() {
		return keystore;
	}
	@JsonIgnore
	public void setKeystore(byte[] keystore) {
		this.keystore = keystore;
	}
	
	public String getKeystoreType() {
		return keystoreType;
	}
	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}
	public String getKeystorePassword() {
		return keystorePassword;
	}
	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}
	public String getKeyAlias() {
		return keyAlias;
	}
	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}
	public String getKeyAliasPassword() {
		return keyAliasPassword;
	}
	public void setKeyAliasPassword(String keyAliasPassword) {
		this.keyAliasPassword = keyAliasPassword;
	}
	public boolean isAuthenticated() {
		return authenticated;
	}
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * Returns the same array reference as getKeystore, not a copy.
	 */
	@Override
	public byte[] getCertificateBlob() {
		return keystore;
	}

	@Override
	public String asJson() {
		// The keystore bytes and the authenticated flag are left out, and the keys match the ones
		// merge reads.
		JSONObject config = new JSONObject();
		config.put("keystoreFileName", keystoreFileName);
		config.put("keystoreType", keystoreType);
		config.put("keystorePassword", keystorePassword);
		config.put("keyAlias", keyAlias);
		config.put("keyAliasPassword", keyAliasPassword);
		config.put("serviceName", serviceName);
		return config.toString();
	}

	@Override
	public void validate()
			throws PushWorksBadRequestException {
		// Checks run in order and stop at the first failure, whose field name goes into the
		// exception. For example, with keystore bytes present, type "JKS" fails on keystoreType
		// because the comparison is case-sensitive and only "jks" or "pkcs12" pass.
		if (authenticated) {
			// Bytes and file name are checked together and reported under the single name
			// keystore.
			if (Utils.isByteArrayEmpty(keystore) || Utils.isStringEmpty(keystoreFileName)) {
				throw new PushWorksBadRequestException("logger.invalidRequest", "keystore");
	        }
	        if (Utils.isStringEmpty(keystoreType) || 
	        			(!keystoreType.equals("jks") && !keystoreType.equals("pkcs12")) ) {
	            throw new PushWorksBadRequestException("logger.invalidRequest","keystoreType");
	        }
	        if (Utils.isStringEmpty(keystorePassword)) {
	        	throw new PushWorksBadRequestException("logger.invalidRequest", "keystorePassword");
	        }
	        if (Utils.isStringEmpty(keyAlias)) {
	        	throw new PushWorksBadRequestException("logger.invalidRequest", "keyAlias");

	        }
	        if (Utils.isStringEmpty(keyAliasPassword)) {
	        	throw new PushWorksBadRequestException("logger.invalidRequest", "keyAliasPassword");
	        }
	        if (Utils.isStringEmpty(serviceName)) {
	            throw new PushWorksBadRequestException("logger.invalidRequest", "serviceName");
	        }
		}
	}

	@Override
	public void merge(String configStr, byte[] configCertificateBlob) {
		JSONObject config;
		try {
			// An IOException from parsing skips all merging and leaves every field as it was. A
			// key absent from configStr yields null, which only replaces a field that is already
			// empty.
			config = (JSONObject) JSON.parse(configStr);
			String configKeyStoreFileName = (String) config.get("keystoreFileName");
            String configKeyStoreType = (String) config.get("keystoreType");
            String configKeyStorePassword = (String) config.get("keystorePassword");
            String configKeyAlias = (String) config.get("keyAlias");
            String configKeyAliasPassword = (String) config.get("keyAliasPassword");
            String configServiceName = (String) config.get("serviceName");
            // The bytes decide for the pair. When keystore is empty, both file name and blob come
            // from the stored config, even if keystoreFileName was already set. For example, name
            // "a.p12" with no bytes ends up with the stored name and the passed blob.
            if (Utils.isByteArrayEmpty(keystore)) {
            	this.setKeystoreFileName(configKeyStoreFileName);
            	this.setKeystore(configCertificateBlob);
            }
            if (Utils.isStringEmpty(keystoreType)) {
            	this.setKeystoreType(configKeyStoreType);
            }
            if (Utils.isStringEmpty(keystorePassword)) {
            	this.setKeystorePassword(configKeyStorePassword);
            }
            if (Utils.isStringEmpty(keyAlias)) {
            	this.setKeyAlias(configKeyAlias);
            	
            }
            if (Utils.isStringEmpty(keyAliasPassword)) {
            	this.setKeyAliasPassword(configKeyAliasPassword);
            }
            if (Utils.isStringEmpty(serviceName)) {
                this.setServiceName(configServiceName);
            }
		} catch (IOException e) {
			//ignore
		}
	}

	@Override
	public Platform getPlatform() {
		return Platform.M;
	}

    @Override
    public String toString() {
        // Both passwords are replaced by a fixed mask whatever their value, and the keystore bytes
        // and file name are not shown.
        return String.format("MPNSCredentials [keystoreType=%s, keystorePassword=%s, alias=%s, password=%s, serviceName=%s]",
        					 keystoreType, "****", keyAlias, "****", serviceName);
    }


}
