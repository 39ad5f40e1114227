package com.ralsalor.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ralsalor.test.TestApplications;

/**
 * Security tests: a resource passes only after each realm of its test, step after step. The gadget API of a deployed
 * Android application is guarded by the default mobile test (wl_defaultSecurityTestMobileStrong of the shipped
 * configuration); /protected/steps/* by the custom test StepsTest of the test configuration.
 */
public class SecurityTestsTest {

	private static final String STEPS_PATH = "/protected/steps/index.html";
	private static final String DEVICE_REALM = "DeviceTestNoProvisioningRealm";

	@Test
	public void theMobileTestOfAnApplicationPassesAfterItsRealmsAndAuthenticityRunsAsOnADevelopmentServer() throws Exception {
		TestApplications.deploy("secTestsMobileApp");
		String path = "/apps/services/api/secTestsMobileApp/android/init";
		RealmClient device = new RealmClient();
		assertEquals(401, device.send(path, "x-wl-app-version", "1.0"));
		String instanceId = (String) device.challenge("wl_antiXSRFRealm").get("WL-Instance-Id");
		String token = (String) device.challenge("wl_deviceNoProvisioningRealm").get("token");
		// the anonymous user realm is the test's second step
		assertNull(device.challenge("wl_anonymousUserRealm"));

		JSONObject answer = new JSONObject();
		answer.put("ID", RealmClient.deviceAnswer(token, "device-mobile-1", "secTestsMobileApp"));
		assertEquals(device.body, 200, device.send(path, "x-wl-app-version", "1.0", "WL-Instance-Id", instanceId,
				"Authorization", RealmClient.answer("wl_deviceNoProvisioningRealm", answer)));
		assertEquals("device-mobile-1", device.userId("wl_deviceNoProvisioningRealm"));
		assertNotNull(device.userId("wl_anonymousUserRealm"));
		// without the authenticity add-on the realm lets every client pass, as the identity "evaluation"
		assertEquals("evaluation", device.userId("wl_authenticityRealm"));
	}

	@Test
	public void aCustomTestChallengesItsSecondStepOnlyAfterTheFirst() throws Exception {
		RealmClient device = new RealmClient();
		assertEquals(401, device.send(STEPS_PATH));
		String instanceId = (String) device.challenge("StepsTestAntiXSRFRealm").get("WL-Instance-Id");
		assertNull(device.challenge(DEVICE_REALM));

		assertEquals(401, device.send(STEPS_PATH, "WL-Instance-Id", instanceId));
		assertNull(device.challenge("StepsTestAntiXSRFRealm"));
		JSONObject answer = new JSONObject();
		answer.put("ID", RealmClient.deviceAnswer((String) device.challenge(DEVICE_REALM).get("token"), "device-steps-1", "steps"));
		// passed both steps: the request reaches the web application, which has no such page
		assertEquals(device.body, 404, device.send(STEPS_PATH, "WL-Instance-Id", instanceId, "Authorization",
				RealmClient.answer(DEVICE_REALM, answer)));
	}

	@Test
	public void anAnswerToTheSecondStepBeforeTheFirstIsNotTaken() throws Exception {
		RealmClient device = new RealmClient();
		assertEquals(401, device.send(STEPS_PATH));
		JSONObject answer = new JSONObject();
		answer.put("ID", RealmClient.deviceAnswer("guessed", "device-steps-2", "steps"));
		assertEquals(401, device.send(STEPS_PATH, "Authorization", RealmClient.answer(DEVICE_REALM, answer)));
		assertNotNull(device.challenge("StepsTestAntiXSRFRealm"));
		assertNull(device.challenge(DEVICE_REALM));
	}
}
