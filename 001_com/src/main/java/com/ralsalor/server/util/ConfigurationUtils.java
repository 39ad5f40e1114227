package com.ralsalor.server.util;

import com.ralsalor.server.bundle.api.RalsalorConfiguration;

/**
 * Values that several parts derive from the runtime's settings.
 */
public class ConfigurationUtils {

	public static final String SESSION_TIMEOUT = "mfp.session.timeout";

	/** The seconds an idle session lives, from the setting mfp.session.timeout. */
	public static int getConfiguredTimeoutInSecs() {
		return RalsalorConfiguration.getInstance().getIntProperty(SESSION_TIMEOUT);
	}
}
