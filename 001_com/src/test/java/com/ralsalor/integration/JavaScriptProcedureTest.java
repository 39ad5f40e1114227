/*
 * Deploys the adapter Greetings once for the class and deletes it after all tests. Tests call
 * procedures through TestAdapters.invoke and read the results with TestAdapters.result. whoAmI is
 * protected: one test checks the challenge, and another replays the call signed in through
 * signedIn. That helper copies the first answer's session cookie, the WL-Instance-Id from its
 * wl_antiXSRFRealm challenge and Basic credentials onto a new connection. The last test deploys an
 * application Queries under ProtectedWebTest, queries hello through the gadget API's query
 * handler, and removes the application in finally.
 */
package com.ralsalor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.common.type.RalsalorApplicationEnvironment;
import com.ralsalor.test.TestAdapters;
import com.ralsalor.test.TestApplications;
import com.ralsalor.test.WebAppServer;

/**
 * The JavaScript procedures of the deployed test adapter Greetings answer at /invoke and at the
 * gadget API's query handler with their JSON result, behind their security test, and call the server API that
 * adapters use besides their back end.
 */
public class JavaScriptProcedureTest {

	@BeforeClass
	public static void deploy() throws Exception {
		StatusMessage deployed = TestAdapters.deploy("Greetings");
		assertTrue(deployed.getMessage(), deployed.successful());
	}

	@AfterClass
	public static void delete() throws Exception {
		TestAdapters.delete("Greetings");
	}

	@Test
	public void invokesAProcedureWithItsParameters() throws Exception {
		JSONObject result = TestAdapters.result(TestAdapters.invoke("Greetings", "hello", "[\"Ann\"]"));
		assertEquals(Boolean.TRUE, result.get("isSuccessful"));
		assertEquals("Hello, Ann", result.get("greeting"));
	}

	@Test
	public void theSecurityTestOfAProcedureChallengesAnUnknownUser() throws Exception {
		JSONObject result = TestAdapters.result(TestAdapters.invoke("Greetings", "whoAmI", "[]"));
		assertEquals(Boolean.FALSE, result.get("isSuccessful"));
		assertTrue(String.valueOf(result), String.valueOf(result.get("errors")).contains("CLIENT_INTERACTION_REQUIRED"));
	}

	/**
	 * The request again, with the session and the anti-XSRF answer of the first one's challenge (in its body), and
	 * the user of the Basic realm.
	 */
	private static HttpURLConnection signedIn(HttpURLConnection again, HttpURLConnection first, String challenge) throws Exception {
		JSONObject challenges = (JSONObject) JSONObject.parse(challenge.substring(challenge.indexOf('{'), challenge.lastIndexOf('}') + 1)).get("challenges");
		// Only the name=value part before the first ';' of Set-Cookie is sent back.
		again.setRequestProperty("Cookie", first.getHeaderField("Set-Cookie").split(";")[0]);
		again.setRequestProperty("WL-Instance-Id", (String) ((JSONObject) challenges.get("wl_antiXSRFRealm")).get("WL-Instance-Id"));
		// Basic credentials are the Base64 encoding of admin:admin.
		again.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("UTF-8")));
		return again;
	}

	@Test
	public void aProcedureReadsTheUserConfigurationAndRequestAndAddsAResponseHeader() throws Exception {
		HttpURLConnection challenged = TestAdapters.invoke("Greetings", "whoAmI", "[]");
		// The first entry of the challenged result's errors holds the challenge text.
		String challenge = (String) ((JSONArray) TestAdapters.result(challenged).get("errors")).get(0);
		HttpURLConnection connection = signedIn(TestAdapters.invoke("Greetings", "whoAmI", "[]"), challenged, challenge);
		// Set before TestAdapters.result, because HttpURLConnection takes no new request headers
		// once the request has been sent.
		connection.setRequestProperty("X-Client", "test-client");
		JSONObject result = TestAdapters.result(connection);
		assertEquals("admin", result.get("user"));
		assertEquals("admin", result.get("consoleUser"));
		assertEquals("test-client", result.get("clientHeader"));
		// X-Greeted is a response header added by the procedure itself.
		assertEquals("yes", connection.getHeaderField("X-Greeted"));
	}

	private static HttpURLConnection query() throws Exception {
		// Every call opens a new connection, so the test can call it once for the challenge and
		// again for the signed-in request.
		HttpURLConnection connection = WebAppServer.open("/apps/services/api/Queries/android/query?adapter=Greetings&procedure=hello&parameters=%5B%22Ann%22%5D");
		connection.setRequestMethod("POST");
		// The query is sent as an XMLHttpRequest POST with app version 1.0.
		connection.setRequestProperty("x-requested-with", "XMLHttpRequest");
		connection.setRequestProperty("x-wl-app-version", "1.0");
		return connection;
	}

	/** The gadget API's query handler of an application (the test application, under the web security test). */
	@Test
	public void theGadgetApiQueryHandlerInvokesAProcedure() throws Exception {
		RalsalorApplication application = TestApplications.androidApplication("Queries", "default");
		RalsalorApplicationEnvironment environment = application.getEnvironments()[0];
		environment.setSecurityTest("ProtectedWebTest");
		TestApplications.assertSuccess(TestApplications.mxbean().deployApplication(application, TestApplications.nextTransaction()));

		try {
			HttpURLConnection challenged = query();
			// Without a session the query answers 401, and its body carries the challenge that
			// signedIn reads.
			assertEquals(401, challenged.getResponseCode());
			JSONObject result = TestAdapters.result(signedIn(query(), challenged, WebAppServer.body(challenged)));
			assertEquals("Hello, Ann", result.get("greeting"));
		} finally {
			// The environment is deleted before the application, each in its own transaction.
			TestApplications.mxbean().deleteApplicationEnvironment(environment.getId(), TestApplications.nextTransaction());
			TestApplications.mxbean().deleteApplication("Queries", TestApplications.nextTransaction());
		}
	}
}
