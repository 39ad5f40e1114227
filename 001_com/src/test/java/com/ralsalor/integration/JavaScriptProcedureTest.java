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
import com.ralsalor.test.TestAdapters;

/**
 * Jobs 2 and 5: the JavaScript procedures of the deployed test adapter Greetings answer at /invoke with their
 * JSON result, behind their security test, and call the server API that adapters use besides their back end.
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

	@Test
	public void aProcedureReadsTheUserConfigurationAndRequestAndAddsAResponseHeader() throws Exception {
		HttpURLConnection challenged = TestAdapters.invoke("Greetings", "whoAmI", "[]");
		String challenge = (String) ((JSONArray) TestAdapters.result(challenged).get("errors")).get(0);
		JSONObject challenges = (JSONObject) JSONObject.parse(challenge.substring(challenge.indexOf('{'))).get("challenges");
		String instanceId = (String) ((JSONObject) challenges.get("wl_antiXSRFRealm")).get("WL-Instance-Id");
		HttpURLConnection connection = TestAdapters.invoke("Greetings", "whoAmI", "[]");
		connection.setRequestProperty("Cookie", challenged.getHeaderField("Set-Cookie").split(";")[0]);
		connection.setRequestProperty("WL-Instance-Id", instanceId);
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("UTF-8")));
		connection.setRequestProperty("X-Client", "test-client");
		JSONObject result = TestAdapters.result(connection);
		assertEquals("admin", result.get("user"));
		assertEquals("admin", result.get("consoleUser"));
		assertEquals("test-client", result.get("clientHeader"));
		assertEquals("yes", connection.getHeaderField("X-Greeted"));
	}
}
