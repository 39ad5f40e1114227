/*
 * Static helpers that read one configuration value from an options map, trim it, and throw
 * MissingConfigurationOptionException when a mandatory value is absent or, in the stricter
 * variant, empty.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.server.auth.api.MissingConfigurationOptionException;

import java.util.Map;

public class UserCertificateUtil {

	public static String getAuthenticationParameterFromOptions(String key, boolean is_mandatory, final Map<String, String> options) throws MissingConfigurationOptionException {
		// A null map counts as every key missing: mandatory lookups throw and optional ones return
		// null.
		if(options == null && is_mandatory) {
			throw new MissingConfigurationOptionException(key);
		} else if(options == null) {
			return null;
		} else {
			String result = options.get(key);
			if(result != null) {
				result = result.trim();
			}
			if(result == null && is_mandatory) {
				throw new MissingConfigurationOptionException(key);
			} else {
				return result;
			}
		}
	}
	
	public static String getAuthenticationParameterFromOptionsNotEmpty(String key, final Map<String, String> options) throws MissingConfigurationOptionException {
		String result = getAuthenticationParameterFromOptions(key, true, options);
		// The result is non-null here because the lookup was mandatory; a value such as "  " trims
		// to "" and is rejected.
		if(result.length() == 0) {
			throw new MissingConfigurationOptionException(key);
		}
		return result;
	}
}
