/*
 * Tests the test realms one at a time, each through a protected page of its own, with RealmRequest
 * opening the connection and setting header pairs. A request is sent only when its response code
 * or body is read, which lets post attach a form body first. State passes between requests by
 * copying the name=value part of a Set-Cookie header (JSESSIONID or TestCookie) into the next
 * request's Cookie header. The custom identity test starts a local HttpServer as the identity
 * provider and points the realm at it through a system property. answerAsProvider implements that
 * provider's side, and the server is stopped in finally.
 */
package com.ralsalor.core.auth.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ralsalor.test.WebAppServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The authenticators of the tests' authenticationConfig.xml, each realm in front of a page of its own.
 */
public class AuthenticatorsTest {

	@Test
	public void formLoginSendsTheLoginPageThenTheErrorPageThenAcceptsTheRightUser() throws Exception {
		// The form realm answers the first request with 200 and its login page, not 401; that
		// page's session cookie ties the later posts to the same login.
		HttpURLConnection page = RealmRequest.get("/protected/test/form.html");
		assertEquals(200, page.getResponseCode());
		assertTrue(WebAppServer.body(page).contains("j_security_check"));
		String session = RealmRequest.sessionCookie(page);
		HttpURLConnection wrong = post("/protected/test/j_security_check", session, "j_username=admin&j_password=wrong");
		// The wrong password gets the error page's text back, not a bare status.
		assertTrue(WebAppServer.body(wrong).contains("Wrong user name or password."));
		HttpURLConnection right = post("/protected/test/j_security_check", session, "j_username=admin&j_password=admin");
		assertEquals(200, right.getResponseCode());
		assertEquals("/*-secure-\n{}*/", WebAppServer.body(right).trim());
	}

	private static HttpURLConnection post(String path, String cookie, String form) throws Exception {
		HttpURLConnection connection = RealmRequest.get(path, "Cookie", cookie, "Content-Type", "application/x-www-form-urlencoded");
		// doOutput must be set before getOutputStream; writing the body then makes
		// HttpURLConnection send a POST instead of a GET.
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.getBytes("UTF-8"));
		return connection;
	}

	@Test
	public void persistentCookieIsSetForAYearAndKeptByTheNextSession() throws Exception {
		HttpURLConnection first = RealmRequest.get("/protected/test/cookie.html");
		assertEquals(200, first.getResponseCode());
		String cookie = null;
		for (String setCookie : first.getHeaderFields().get("Set-Cookie")) {
			if (setCookie.startsWith("TestCookie=")) {
				// 31536000 seconds is 365 × 86400, one year.
				assertTrue(setCookie.contains("Max-Age=31536000"));
				// Only the name=value part before the first semicolon is kept, which is the form a
				// Cookie request header needs.
				cookie = setCookie.split(";")[0];
			}
		}
		HttpURLConnection next = RealmRequest.get("/protected/test/cookie.html", "Cookie", cookie);
		assertEquals(200, next.getResponseCode());
		// String.valueOf turns a missing Set-Cookie list into "null", so the check also passes
		// when the second response sets no cookie at all.
		assertTrue(String.valueOf(next.getHeaderFields().get("Set-Cookie")).indexOf("TestCookie=") < 0);
	}

	@Test
	public void headerLoginTakesTheUserFromItsHeaderAndFailsWithoutIt() throws Exception {
		assertEquals(200, RealmRequest.get("/protected/test/header.html", "X-Test-User", "carol").getResponseCode());
		HttpURLConnection without = RealmRequest.get("/protected/test/header.html");
		// Without the X-Test-User header the realm refuses with 403 and names the header in lower
		// case.
		assertEquals(403, without.getResponseCode());
		assertTrue(WebAppServer.body(without).contains("The request has no header 'x-test-user'"));
	}

	@Test
	public void trusteerAcceptsAlertsAndBlocksByItsOptions() throws Exception {
		HttpURLConnection noHeader = RealmRequest.get("/protected/test/trusteer.html");
		assertEquals(403, noHeader.getResponseCode());
		// With no WL_TAS header the realm refuses and reports TAS_NO_HEADER; a device key alone,
		// or with a wifi alert, passes, while a rooted alert is blocked.
		assertTrue(WebAppServer.body(noHeader).contains("TAS_NO_HEADER"));
		assertEquals(200, RealmRequest.get("/protected/test/trusteer.html", "WL_TAS", "{\"device_key\":\"d1\"}").getResponseCode());
		assertEquals(200, RealmRequest.get("/protected/test/trusteer.html", "WL_TAS",
				"{\"device_key\":\"d1\",\"network.wifi\":{\"value\":1}}").getResponseCode());
		HttpURLConnection rooted = RealmRequest.get("/protected/test/trusteer.html", "WL_TAS", "{\"device_key\":\"d1\",\"os.rooted\":{\"value\":1}}");
		assertEquals(403, rooted.getResponseCode());
		assertTrue(WebAppServer.body(rooted).contains("TAS_ROOT"));
	}

	@Test
	public void customIdentityPassesTheProvidersChallengeAndItsVerdict() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the property; every path
		// under /CustomTestRealm/ goes to answerAsProvider.
		HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		provider.createContext("/CustomTestRealm/", AuthenticatorsTest::answerAsProvider);
		provider.start();
		System.setProperty("custom.identity.provider.url", "http://127.0.0.1:" + provider.getAddress().getPort());
		try {
			HttpURLConnection challenge = RealmRequest.get("/protected/test/custom.html");
			assertEquals(401, challenge.getResponseCode());
			// The provider's challenge is passed to the device unchanged, nested under the realm
			// name.
			assertTrue(WebAppServer.body(challenge).contains("{\"challenges\":{\"CustomTestRealm\":{\"question\":\"2+2\"}}}"));
			String session = RealmRequest.sessionCookie(challenge);
			assertEquals(200, RealmRequest.get("/protected/test/custom.html", "Cookie", session, "Authorization",
					"{\"CustomTestRealm\":{\"answer\":\"4\"}}").getResponseCode());

			// A fresh session is used for the wrong answer, so the login that succeeded above is
			// not carried over.
			session = RealmRequest.sessionCookie(RealmRequest.get("/protected/test/custom.html"));
			assertEquals(403, RealmRequest.get("/protected/test/custom.html", "Cookie", session, "Authorization",
					"{\"CustomTestRealm\":{\"answer\":\"5\"}}").getResponseCode());
		} finally {
			provider.stop(0);
		}
	}

	/** The provider's side: asks 2+2, and accepts the answer 4 from a caller with a bearer token. */
	private static void answerAsProvider(HttpExchange exchange) throws java.io.IOException {
		// The body is parsed before any branch, so even a call without a bearer token must carry
		// JSON.
		JSONObject request = JSONObject.parse(exchange.getRequestBody());
		String bearer = exchange.getRequestHeaders().getFirst("Authorization");
		String reply;
		// A missing or non-Bearer Authorization header fails, whatever the path.
		if (bearer == null || !bearer.startsWith("Bearer ")) {
			reply = "{\"status\":\"failure\"}";
		} else if (exchange.getRequestURI().getPath().endsWith("/startAuthorization")) {
			reply = "{\"status\":\"challenge\",\"stateId\":\"s1\",\"challenge\":{\"question\":\"2+2\"}}";
		} else if ("s1".equals(request.get("stateId")) && "4".equals(((JSONObject) request.get("challengeAnswer")).get("answer"))) {
			reply = "{\"status\":\"success\",\"userIdentity\":{\"userName\":\"dave\",\"displayName\":\"Dave\"}}";
		} else {
			reply = "{\"status\":\"failure\"}";
		}
		byte[] body = reply.getBytes("UTF-8");
		// The status is always 200; the verdict is the JSON status field. The length is the exact
		// UTF-8 byte count.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
