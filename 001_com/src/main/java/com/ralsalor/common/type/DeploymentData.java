package com.ralsalor.common.type;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The descriptor of one application archive (a .wlapp): the properties file meta/deployment.data,
 * which names the application, its environment and version, its main file, and the settings of
 * its security test and push senders.
 */
public class DeploymentData {

	public static final String FILE_NAME = "deployment.data";

	private final Properties properties;

	private DeploymentData(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Reads deployment.data from the archive's meta folder. An archive without an application id
	 * or environment is invalid.
	 */
	public static DeploymentData get(File metaDir) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(new File(metaDir, FILE_NAME));
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		DeploymentData data = new DeploymentData(properties);
		if (data.getApplicationId() == null || Environment.get(data.getEnvironment()) == null) {
			throw new IOException("The file " + FILE_NAME + " in " + metaDir
					+ " names no applicationId or no known environment.");
		}
		return data;
	}

	private String get(String key) {
		String value = properties.getProperty(key);
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	public String getApplicationId() {
		return get("applicationId");
	}

	/** The environment's id, as Environment.get reads it. */
	public String getEnvironment() {
		return get("environment");
	}

	public String getVersion() {
		return get("version");
	}

	public boolean isNativeApp() {
		return Boolean.parseBoolean(get("nativeApp"));
	}

	public String getSecurityTest() {
		return get("securityTest");
	}

	public String getPlatformVersion() {
		return get("platformVersion");
	}

	/** Equal for archives whose descriptors hold the same properties. */
	public int getPropertiesHash() {
		return properties.hashCode();
	}

	public String getMainFile() {
		return get("mainFile");
	}

	public String getSMSGateway() {
		return get("smsGateway");
	}

	public String getIosPushSenderPassword() {
		return get("iosPushSenderPassword");
	}

	public String getAndroidSharedUserId() {
		return get("androidSharedUserId");
	}

	public String getAuthenticitySharedData() {
		return get("authenticitySharedData");
	}

	public String getAndroidPushSenderKey() {
		return get("androidPushSenderKey");
	}

	public boolean isMPNS() {
		return Boolean.parseBoolean(get("mpns"));
	}

	public String getMPNSKeyAlias() {
		return get("mpnsKeyAlias");
	}

	public String getMPNSKeyAliasPassword() {
		return get("mpnsKeyAliasPassword");
	}

	public String getMPNSServiceName() {
		return get("mpnsServiceName");
	}
}
