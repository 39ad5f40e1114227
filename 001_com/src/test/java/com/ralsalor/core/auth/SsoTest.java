package com.ralsalor.core.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONObject;

/**
 * Single sign-on: two applications with the custom test SsoTest (the device realm, then SsoTestUserRealm, whose login
 * module names the device's login module as its ssoDeviceLoginModule). A user who logged in through one application
 * is logged in to the other on the same device: the login context is kept by ssoDAO (table SSO_LOGIN_CONTEXTS).
 */
public class SsoTest {

	private static final String DEVICE_REALM = "DeviceTestNoProvisioningRealm";
	private static final String USER_REALM = "SsoTestUserRealm";

	@BeforeClass
	public static void deploy() throws Exception {
		RealmClient.deploy("secSsoAppA", "SsoTest");
		RealmClient.deploy("secSsoAppB", "SsoTest");
	}

	private static String path(String application) {
		return "/apps/services/api/" + application + "/android/init";
	}

	/** A new session of the application on the device, which answers the device realm; returns the next status. */
	private static int deviceSession(RealmClient client, String application, String deviceId) throws Exception {
		assertEquals(401, client.send(path(application), "x-wl-app-version", "1.0"));
		JSONObject answer = new JSONObject();
		answer.put("ID", RealmClient.deviceAnswer((String) client.challenge(DEVICE_REALM).get("token"), deviceId, application));
		return client.send(path(application), "x-wl-app-version", "1.0", "Authorization", RealmClient.answer(DEVICE_REALM, answer));
	}

	@Test
	public void aUserWhoLoggedInThroughOneApplicationIsLoggedInToTheOtherOnTheSameDevice() throws Exception {
		RealmClient applicationA = new RealmClient();
		assertEquals(401, deviceSession(applicationA, "secSsoAppA", "device-sso-1"));
		assertTrue(applicationA.authenticate, applicationA.authenticate.startsWith("Basic"));
		assertEquals(applicationA.body, 200, applicationA.send(path("secSsoAppA"), "x-wl-app-version", "1.0",
				"Authorization", "Basic " + Base64.encodeBase64String("carol:secret".getBytes("UTF-8"))));
		assertEquals("carol", applicationA.userId(USER_REALM));

		RealmClient applicationB = new RealmClient();
		assertEquals(applicationB.body, 200, deviceSession(applicationB, "secSsoAppB", "device-sso-1"));
		assertEquals("carol", applicationB.userId(USER_REALM));

		// another device has no login to share
		assertEquals(401, deviceSession(new RealmClient(), "secSsoAppB", "device-sso-2"));
	}
}
