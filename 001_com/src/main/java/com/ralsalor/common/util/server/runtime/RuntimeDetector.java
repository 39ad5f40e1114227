package com.ralsalor.common.util.server.runtime;

import com.ralsalor.common.util.JNDIUtils;

/**
 * Tells which application server runs the web application, from the system properties that each
 * one sets, and how the runtimes are grouped, from the JNDI entry or system property
 * mfp.topology.clustermode (Standalone, Cluster or Farm; Standalone when unset).
 */
public class RuntimeDetector {

	public static final String CLUSTER_MODE = "mfp.topology.clustermode";

	public static boolean isLiberty() {
		return System.getProperty("wlp.install.dir") != null;
	}

	public static boolean isTomcat(String contextPath) {
		return System.getProperty("catalina.base") != null;
	}

	public static boolean isWAS(String contextPath) {
		return !isLiberty() && System.getProperty("was.install.root") != null;
	}

	public static boolean isCluster() {
		return "Cluster".equalsIgnoreCase(getClusterMode());
	}

	public static boolean isFarm() {
		return "Farm".equalsIgnoreCase(getClusterMode());
	}

	private static String getClusterMode() {
		String mode = JNDIUtils.globalScopeLookup(CLUSTER_MODE);
		return mode != null ? mode : System.getProperty(CLUSTER_MODE);
	}
}
