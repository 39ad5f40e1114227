package com.ralsalor.common.server.farm;

import com.ralsalor.common.util.JNDIUtils;

/**
 * How this runtime takes part in a server farm: its id, how the administration reaches it, and
 * how often it reports to the administration. Each value is a JNDI entry or, when none is bound,
 * the system property of the same name.
 */
public class FarmNodesFactory {

	/** The seconds between two heartbeats when the administration has not set them. */
	public static final int DEFAULT_HEART_BEAT_RATE = 30;

	private static int heartBeatRate = DEFAULT_HEART_BEAT_RATE;

	private static String setting(String name) {
		String value = JNDIUtils.globalScopeLookup(name);
		return value != null ? value : System.getProperty(name);
	}

	public static String getServerId() {
		return setting("mfp.admin.serverid");
	}

	public static String getHost() {
		return setting("mfp.admin.jmx.host");
	}

	public static String getPort() {
		return setting("mfp.admin.jmx.port");
	}

	public static String getTomcatPort() {
		return setting("mfp.admin.jmx.tomcat.port");
	}

	public static String getAdminUser() {
		return setting("mfp.admin.jmx.user");
	}

	public static String getAdminPassword() {
		return setting("mfp.admin.jmx.pwd");
	}

	public static int getHeartBeatRate() {
		return heartBeatRate;
	}

	public static void setHeartBeatRate(int seconds) {
		heartBeatRate = seconds;
	}
}
