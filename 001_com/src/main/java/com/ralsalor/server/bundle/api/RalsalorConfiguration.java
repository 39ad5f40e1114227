package com.ralsalor.server.bundle.api;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.constants.WlPlatformVersion;
import com.ralsalor.server.util.ProjectLocal;

/**
 * The runtime's settings: the properties of the configuration file that the start reads, where a
 * system property of the same name wins. A value may name other settings, system properties or
 * environment variables as ${name}.
 */
public class RalsalorConfiguration {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(RalsalorConfiguration.class, RalsalorLogger.MessagesBundles.CORE);

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	private final Properties properties;
	private final String contextPath;

	public RalsalorConfiguration(Properties properties, String contextPath) {
		this.properties = properties;
		this.contextPath = contextPath;
	}

	/** The configuration of the project that the current thread works for, or null outside one. */
	public static RalsalorConfiguration getInstance() {
		return ProjectLocal.getRalsalorConfigS();
	}

	/** The raw value of a setting, a system property of the same name first; null when unset. */
	public String getString(String key) {
		String value = System.getProperty(key);
		return value != null ? value : properties.getProperty(key);
	}

	/** The resolved value of a setting; an empty string when it is unset. */
	public String getStringProperty(String key) {
		String value = getStringPropertySuppressEmptyWarning(key);
		if (value.length() == 0) {
			logger.debug("getStringProperty", "The property " + key + " is empty");
		}
		return value;
	}

	public String getStringPropertySuppressEmptyWarning(String key) {
		String value = getString(key);
		return value == null ? "" : parseStringValue(value.trim());
	}

	/** An unset integer setting reads as 0. */
	public int getIntProperty(String key) {
		String value = getStringProperty(key);
		return value.length() == 0 ? 0 : Integer.parseInt(value);
	}

	public boolean getBooleanProperty(String key) {
		return Boolean.parseBoolean(getStringProperty(key));
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = getStringPropertySuppressEmptyWarning(key);
		return value.length() == 0 ? defaultValue : Boolean.parseBoolean(value);
	}

	/** Every setting, system properties of the same names applied. */
	public Properties getAllProperties() {
		Properties all = new Properties();
		for (String key : properties.stringPropertyNames()) {
			all.setProperty(key, getString(key));
		}
		return all;
	}

	/** Replaces each ${name} by the setting, system property or environment variable of that name. */
	public String parseStringValue(String value) {
		Matcher matcher = VARIABLE.matcher(value);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			String replacement = getString(name);
			if (replacement == null) {
				replacement = System.getenv(name);
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	public String getContextPath() {
		return contextPath;
	}

	/** The version the project was built for; the platform's version when the setting is unset. */
	public String getProjectVersion() {
		String version = getStringPropertySuppressEmptyWarning("mfp.project.version");
		return version.length() > 0 ? version : getServerVersion();
	}

	public boolean isDevelopementMode() {
		return getBooleanProperty("mfp.dev.mode", false);
	}

	public boolean isSessionIndependent() {
		return getBooleanProperty("mfp.session.independent", false);
	}

	public boolean isAsyncStart() {
		return getBooleanProperty("mfp.runtime.asyncStart", false);
	}

	/** Cloudant is the store when its URL is set; the relational database otherwise. */
	public boolean isUsingCloudant() {
		return getStringPropertySuppressEmptyWarning("mfp.db.cloudant.url").length() > 0;
	}

	public String getServerVersion() {
		return WlPlatformVersion.getInstance().getVersion().toString();
	}

	public String getServerShortVersion() {
		return WlPlatformVersion.getInstance().getShortVersion().toString();
	}
}
