package com.ralsalor.gadgets.serving;

import com.ralsalor.common.type.Environment;

/**
 * What a web resource request names: the application, its environment and version, and the path
 * of the resource inside the environment's files (empty, or starting with "/").
 */
public class WebServingRequestInfo {

	private final String appName;
	private final Environment environment;
	private final String version;
	private final String relativePath;

	public WebServingRequestInfo(String appName, Environment environment, String version, String relativePath) {
		this.appName = appName;
		this.environment = environment;
		this.version = version;
		this.relativePath = relativePath;
	}

	public String getAppName() {
		return appName;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public String getVersion() {
		return version;
	}

	public String getRelativePath() {
		return relativePath;
	}
}
