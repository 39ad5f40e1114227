package com.ralsalor.core.auth.ext;

import java.net.HttpURLConnection;

import org.apache.commons.codec.binary.Base64;

import com.ralsalor.test.WebAppServer;

/**
 * A request to a page of the started web application, with headers given as name, value pairs.
 */
public final class RealmRequest {

	private RealmRequest() {
	}

	public static HttpURLConnection get(String path, String... headers) throws Exception {
		HttpURLConnection connection = WebAppServer.open(path);
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		return connection;
	}

	public static String basic(String credentials) throws Exception {
		return "Basic " + Base64.encodeBase64String(credentials.getBytes("UTF-8"));
	}

	/** The session cookie that the response sets, as a request's Cookie header. */
	public static String sessionCookie(HttpURLConnection connection) {
		for (String cookie : connection.getHeaderFields().get("Set-Cookie")) {
			if (cookie.startsWith("JSESSIONID="))
				return cookie.split(";")[0];
		}
		return null;
	}
}
