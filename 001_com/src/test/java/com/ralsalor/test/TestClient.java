package com.ralsalor.test;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A mobile client of a deployed application over HTTP, in one session: it sends the application version
 * (x-wl-app-version 1.0) and answers the anti-XSRF and device challenges of the default mobile security tests
 * as the client library does; the application's other realms are left to the test.
 */
public class TestClient {

	private static final Pattern INSTANCE_ID = Pattern.compile("\"WL-Instance-Id\":\"([^\"]+)\"");
	private static final Pattern TOKEN = Pattern.compile("\"wl_deviceNoProvisioningRealm\":\\{\"token\":\"([^\"]+)\"");

	private final String application;
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();
	private String instanceId;
	private String token;
	/** The body of the last answer of send. */
	public String body;

	public TestClient(String application) {
		this.application = application;
	}

	/** A request to path, with the session, its answers and the given headers (name, value, ...). */
	public HttpURLConnection open(String path, String... headers) throws Exception {
		HttpURLConnection connection = WebAppServer.open(path);
		connection.setRequestProperty("x-wl-app-version", "1.0");
		if (!cookies.isEmpty()) {
			connection.setRequestProperty("Cookie", StringUtils.join(cookies.values(), "; "));
		}
		if (instanceId != null) {
			connection.setRequestProperty("WL-Instance-Id", instanceId);
		}
		String answers = token == null ? "" : "\"wl_deviceNoProvisioningRealm\":{\"ID\":{\"token\":\"" + token + "\",\"app\":{\"id\":\"" + application
				+ "\",\"version\":\"1.0\"},\"device\":{\"id\":\"device-" + application + "\",\"os\":\"android\",\"model\":\"test\",\"environment\":\"android\"}}}";
		for (int i = 0; i < headers.length; i += 2) {
			if ("Authorization".equals(headers[i])) {
				answers += (answers.isEmpty() ? "" : ",") + headers[i + 1];
			} else {
				connection.setRequestProperty(headers[i], headers[i + 1]);
			}
		}
		if (!answers.isEmpty()) {
			connection.setRequestProperty("Authorization", "{" + answers + "}");
		}
		return connection;
	}

	/**
	 * The request, posted and sent again while the answer challenges the session's anti-XSRF or device realm; the body of the last
	 * answer is in body. Authorization headers are JSON members {@code "realm":answer}.
	 */
	public HttpURLConnection send(String path, String... headers) throws Exception {
		for (int attempt = 0;; attempt++) {
			HttpURLConnection connection = open(path, headers);
			connection.setRequestMethod("POST");
			body = WebAppServer.body(connection);
			List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
			for (String cookie : setCookies == null ? Collections.<String> emptyList() : setCookies) {
				cookies.put(cookie.split("=")[0], cookie.split(";")[0]);
			}
			Matcher instance = INSTANCE_ID.matcher(body);
			Matcher device = TOKEN.matcher(body);
			boolean challenged = instance.find() | device.find();
			if (!challenged || attempt == 2) {
				return connection;
			}
			instanceId = instance.find(0) ? instance.group(1) : instanceId;
			token = device.find(0) ? device.group(1) : token;
		}
	}
}
