/*
 * Drives /protected/index.html through its two realms with raw HTTP requests. get adds the cookie,
 * the WL-Instance-Id header and Basic credentials, each only when given. session makes an
 * unauthenticated request, expects the composite challenge, and takes the instance id out of the
 * JSON body with a regular expression. Each test then resends the cookie and instance id from that
 * same challenge together with credentials.
 */
package com.ralsalor.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import com.ralsalor.test.WebAppServer;

/**
 * /protected/* (resource protectedResource, test ProtectedWebTest: the anti-XSRF
 * realm, then ProtectedAreaRealm, a BasicAuthenticator with SingleIdentityLoginModule) through AuthenticationFilter.
 */
public class ProtectedResourceTest {

	private static HttpURLConnection get(String cookie, String instanceId, String credentials) throws Exception {
		HttpURLConnection connection = WebAppServer.open("/protected/index.html");
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (instanceId != null) {
			connection.setRequestProperty("WL-Instance-Id", instanceId);
		}
		if (credentials != null) {
			// Basic credentials are "user:password" as UTF-8 bytes in base64.
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String(credentials.getBytes("UTF-8")));
		}
		return connection;
	}

	/** Answers the anti-XSRF challenge of a new session; returns its cookie and instance id. */
	private static String[] session() throws Exception {
		HttpURLConnection challenge = get(null, null, null);
		assertEquals(401, challenge.getResponseCode());
		assertEquals("WL-Composite-Challenge", challenge.getHeaderField("WWW-Authenticate"));
		Matcher instanceId = Pattern.compile("\"WL-Instance-Id\":\"([^\"]+)\"").matcher(WebAppServer.body(challenge));
		assertTrue(instanceId.find());
		// Only the name=value part before the first semicolon is kept, dropping cookie attributes
		// such as Path.
		return new String[] { challenge.getHeaderField("Set-Cookie").split(";")[0], instanceId.group(1) };
	}

	@Test
	public void theRealmsChallengeThenServeTheRightAnswers() throws Exception {
		String[] session = session();
		HttpURLConnection answered = get(session[0], session[1], "admin:admin");
		assertEquals(200, answered.getResponseCode());
		assertTrue(WebAppServer.body(answered).contains("ProtectedAreaRealm"));
	}

	@Test
	public void aWrongAnswerIsRefused() throws Exception {
		String[] session = session();
		HttpURLConnection wrong = get(session[0], session[1], "admin:wrong");
		// A wrong password after a passed anti-XSRF step is challenged again with 401, not refused
		// with 403.
		assertEquals(401, wrong.getResponseCode());
	}
}
