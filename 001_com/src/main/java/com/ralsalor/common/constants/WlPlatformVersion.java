package com.ralsalor.common.constants;

import com.ralsalor.common.lang.Version;

/**
 * The version of this server platform: the newest version that Constants names.
 */
public class WlPlatformVersion {

	private static final WlPlatformVersion INSTANCE = new WlPlatformVersion(new Version(Constants.VERSION_CAPELLA));

	private final Version version;

	private WlPlatformVersion(Version version) {
		this.version = version;
	}

	public static WlPlatformVersion getInstance() {
		return INSTANCE;
	}

	public Version getVersion() {
		return version;
	}

	/**
	 * The first three parts of the version.
	 */
	public Version getShortVersion() {
		return version.getPrefix(3);
	}
}
