package com.ralsalor.core.auth.api;

/**
 * The application and version that a request comes from.
 */
public class ApplicationMetadata {

	private final String name;
	private final String version;

	public ApplicationMetadata(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}
}
