package com.ralsalor.oauth.util;

/**
 * OAuth helpers of the token-validation library.
 */
public class OAuthHelper {

	private static final String APPS_SEGMENT = "/apps/";

	private OAuthHelper() {
	}

	/**
	 * The application id of a request URL of the form .../apps/{applicationId}/..., or null when
	 * the URL has no such part.
	 */
	public static String getAppIdFromUrl(String url) {
		int start = url == null ? -1 : url.indexOf(APPS_SEGMENT);
		if (start < 0) {
			return null;
		}
		start += APPS_SEGMENT.length();
		int end = start;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
			end++;
		}
		return end == start ? null : url.substring(start, end);
	}
}
