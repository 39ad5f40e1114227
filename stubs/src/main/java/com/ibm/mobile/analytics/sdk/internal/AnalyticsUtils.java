/*
 * Stand-in for the analytics SDK (client of an analytics server): its helpers.
 */
package com.ibm.mobile.analytics.sdk.internal;

public class AnalyticsUtils {

	/** True when the server runs as a Cloud Foundry (Bluemix) application, which has VCAP_APPLICATION set. */
	public static boolean isOnBluemix() {
		return System.getenv("VCAP_APPLICATION") != null;
	}
}
