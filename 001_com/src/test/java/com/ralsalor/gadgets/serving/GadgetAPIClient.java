/*
 * post turns parameter pairs into a form body and sends it through send up to four times, stopping
 * at the first answer that is not 401. After each 401 it takes the instance id and the device
 * token from the challenge body. send then adds them as headers to the next attempt, together with
 * the collected cookies. This state lasts across calls, so one instance stands for one device
 * session. Tests read status, contentType, body and challenges after each call.
 */
package com.ralsalor.gadgets.serving;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ralsalor.test.WebAppServer;

/**
 * A mobile client of the gadget API of one deployed Android application, version 1.0: it keeps its
 * cookies and answers the default mobile security test's challenges (the anti-XSRF realm's instance
 * id, the device realm's token with the application and a device) the way the client library does.
 */
class GadgetAPIClient {

	/**
	 * The instance id as it appears in a challenge body; the header of the same name carries it
	 * back.
	 */
	private static final Pattern INSTANCE_ID = Pattern.compile("\"WL-Instance-Id\":\"([^\"]+)\"");
	/**
	 * The token of wl_deviceNoProvisioningRealm, which post wraps with the application, version
	 * 1.0 and the device into the Authorization header.
	 */
	private static final Pattern TOKEN = Pattern.compile("\"wl_deviceNoProvisioningRealm\":\\{\"token\":\"([^\"]+)\"");

	private final String application;
	private final String deviceId;
	/**
	 * Maps cookie name to value in first-seen order; a later Set-Cookie with the same name
	 * replaces the value.
	 */
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();
	private String instanceId;
	private String authorization;

	/**
	 * Counts 401 answers over the client's whole life, not per call.
	 */
	int challenges;
	int status;
	String contentType;
	String body;

	GadgetAPIClient(String application, String deviceId) {
		this.application = application;
		this.deviceId = deviceId;
	}

	/** POSTs the parameters (name, value, ...) to the API method, answering the challenges first. */
	String post(String method, String... parameters) throws Exception {
		StringBuilder form = new StringBuilder();
		// Names are sent as given and only values are URL-encoded. An odd parameter count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
		}
		// If all four sends answer 401, the last challenge body is returned.
		for (int attempt = 0; attempt < 4; attempt++) {
			send("/apps/services/api/" + application + "/android/" + method, form.toString());
			if (status != 401) {
				return body;
			}
			challenges++;
			Matcher matcher = INSTANCE_ID.matcher(body);
			if (matcher.find()) {
				instanceId = matcher.group(1);
			}
			matcher = TOKEN.matcher(body);
			// A 401 without a token clears the authorization, so the next attempt sends none.
			authorization = matcher.find() ? "{\"wl_deviceNoProvisioningRealm\":{\"ID\":{\"token\":\"" + matcher.group(1)
					+ "\",\"app\":{\"id\":\"" + application + "\",\"version\":\"1.0\"},\"device\":{\"id\":\"" + deviceId
					+ "\",\"model\":\"test\",\"os\":\"test\"}}}}" : null;
		}
		return body;
	}

	private void send(String path, String form) throws Exception {
		HttpURLConnection connection = WebAppServer.open(path);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("x-wl-app-version", "1.0");
		StringBuilder cookie = new StringBuilder();
		for (Map.Entry<String, String> entry : cookies.entrySet()) {
			cookie.append(cookie.length() == 0 ? "" : "; ").append(entry.getKey()).append('=').append(entry.getValue());
		}
		if (cookie.length() > 0) {
			connection.setRequestProperty("Cookie", cookie.toString());
		}
		if (instanceId != null) {
			connection.setRequestProperty("WL-Instance-Id", instanceId);
		}
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		status = connection.getResponseCode();
		contentType = connection.getContentType();
		body = WebAppServer.body(connection);
		List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
		if (setCookies != null) {
			for (String setCookie : setCookies) {
				// Keeps only the name=value part before the first semicolon, and splits it at the
				// first '=' so that a value containing '=' stays whole.
				String pair = setCookie.split(";")[0];
				cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
	}
}
