/*
 * Checks that devices of pushnewsapp register, subscribe to the PushNews event source and to tags
 * over the gadget API's notifications handler, and that the adapter's notifications reach them.
 * The push service's simulators send, and their output is captured from the Mediator logger into
 * simulated. deploy uploads the adapter on every call but sets up the applications, tags and SMS
 * application once per JVM, so EventRoutingTest can call it too. Client carries one device's
 * session across calls. Tests that read the push service directly wrap those reads in
 * TestProject.enter and leave.
 */
package com.ralsalor.integration.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.type.RalsalorApplication;
import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.entities.PushSubscription;
import com.ralsalor.core.util.Services;
import com.ralsalor.test.TestAdapters;
import com.ralsalor.test.TestApplications;
import com.ralsalor.test.TestProject;
import com.ralsalor.test.WebAppServer;

/**
 * A device of the application pushnewsapp subscribes, over the gadget API's notifications handler, to the
 * event source of the test adapter PushNews (test data adapters/PushNews) and to a tag.
 */
public class EventSourceNotificationTest {

	/**
	 * Environments of this application are named APP + "-android-1.0", as the tests build them.
	 */
	public static final String APP = "pushnewsapp";

	/** An application with an SMS gateway, to which phones subscribe by SMS (SMSGatewayTest sends through one). */
	public static final String SMS_APP = "pushsmsapp";

	/**
	 * Guarded by the synchronized deploy. It is set before anything deploys, so a later call does
	 * not repeat a setup that failed.
	 */
	private static boolean deployed;

	/** Uploads the adapter through the console, and deploys the applications once in the test JVM. */
	@BeforeClass
	public static synchronized void deploy() throws Exception {
		// Runs before the deployed check, so every call uploads again; the answer must start with
		// a SUCCESS severity.
		String uploaded = TestAdapters.upload("PushNews");
		assertTrue(uploaded, uploaded.startsWith("{\"severity\":\"SUCCESS\""));
		if (deployed) {
			return;
		}
		deployed = true;
		TestApplications.deploy(APP);
		// the application's tags, as its deployment creates those of its descriptor; notifications stay simulated
		TestProject.enter();
		try {
			// getTags is expected to list both tags; the device tests subscribe to sports and
			// weather.
			Services.getPushService().createTag(APP, "sports");
			Services.getPushService().createTag(APP, "weather");
		} finally {
			TestProject.leave();
		}
		// the runtime's SMS gateways (conf/SMSConfig.xml on the class path), read when an application deploys
		File config = new File("target/test-classes/conf/SMSConfig.xml");
		// Creates conf under target/test-classes, which is on the class path.
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), ("<c:config xmlns:c=\"http://www.ralsalor.com/sms/config\"><gateway id=\"local\" hostname=\"localhost\" port=\"80\" programName=\"send\"><parameter name=\"user\" value=\"news\"/></gateway></c:config>").getBytes("UTF-8"));
		try {
			RalsalorApplication application = TestApplications.androidApplication(SMS_APP, "default");
			// The first environment uses gateway "local", the id written into the file above.
			application.getEnvironments()[0].setSmsGateway("local");
			application.getEnvironments()[0].setSmsEnabled(true);
			TestApplications.assertSuccess(TestApplications.mxbean().deployApplication(application, TestApplications.nextTransaction()));
		} finally {
			// The file is only needed while the SMS application deploys, so it is removed at once;
			// SMSGatewayTest writes its own.
			config.delete();
		}
		// Comes after the deployed check, so the Mediator logger gets one handler and each sent
		// message is recorded once.
		capture("com.ibm.pushworks.server.notification.Mediator", simulated);
	}

	/** Deletes the adapter, which the other tests don't expect. */
	@AfterClass
	public static void deleteAdapter() throws Exception {
		TestAdapters.deleteUploaded("PushNews");
	}

	/** What the push service's simulators sent. */
	private static final List<String> simulated = new CopyOnWriteArrayList<String>();

	/** A device of the application with its session, which answers the challenges as the client library does. */
	public static class Client {
		final String device;
		/**
		 * Filled in from 401 answers and sent on later calls; null until the first challenge.
		 */
		String cookie;
		String instanceId;
		String deviceAnswer;

		public Client(String device) {
			this.device = device;
		}

		/** A POST of the form to a gadget API handler of the application; the answer's code and its JSON. */
		public String api(String handler, String form) throws Exception {
			// Each 401 updates the cookie, instance id and device answer from its challenges and
			// retries. The third attempt returns whatever comes back, so there are at most three
			// requests. For example, a first call without a session gets a 401 and the second,
			// carrying the answers, gets 200.
			for (int attempt = 0;; attempt++) {
				HttpURLConnection connection = WebAppServer.open("/apps/services/api/" + APP + "/android/" + handler);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("x-wl-app-version", "1.0");
				if (cookie != null) {
					connection.setRequestProperty("Cookie", cookie);
					connection.setRequestProperty("WL-Instance-Id", instanceId);
				}
				if (deviceAnswer != null) {
					connection.setRequestProperty("Authorization", deviceAnswer);
				}
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
				String body = WebAppServer.body(connection);
				// Keeps the text from the first '{' to the last '}' and drops anything around the
				// object; a body with no '{' is kept whole.
				String json = body.indexOf('{') < 0 ? body : body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1);
				// The result is the code, a space and the JSON, such as "200
				// {\"isSuccessful\":true}", which the tests compare or prefix-match.
				if (connection.getResponseCode() != 401 || attempt == 2) {
					return connection.getResponseCode() + " " + json;
				}
				// The old cookie is kept when a 401 sets none.
				if (connection.getHeaderField("Set-Cookie") != null) {
					cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
				}
				JSONObject challenges = (JSONObject) JSONObject.parse(json).get("challenges");
				JSONObject xsrf = (JSONObject) challenges.get("wl_antiXSRFRealm");
				if (xsrf != null) {
					instanceId = (String) xsrf.get("WL-Instance-Id");
				}
				JSONObject challenge = (JSONObject) challenges.get("wl_deviceNoProvisioningRealm");
				// The answer names the realm and echoes its token, with app version 1.0 and this
				// device id on android. When that realm is not challenged, the answer becomes null
				// and no Authorization header is sent.
				deviceAnswer = challenge == null ? null : "{\"wl_deviceNoProvisioningRealm\":{\"ID\":{\"token\":\"" + challenge.get("token")
						+ "\",\"app\":{\"id\":\"" + APP + "\",\"version\":\"1.0\"},\"device\":{\"id\":\"" + device
						+ "\",\"os\":\"android\",\"model\":\"m\",\"environment\":\"android\"}}}}";
			}
		}
	}

	/** Keeps the messages that the logger logs. */
	public static void capture(String logger, final List<String> messages) {
		// Each record's raw message is appended, not the formatted one; a null message becomes
		// "null". The handler is never removed and lives for the JVM.
		Logger.getLogger(logger).addHandler(new Handler() {
			public void publish(LogRecord record) {
				messages.add(String.valueOf(record.getMessage()));
			}
			public void flush() {
			}
			public void close() {
			}
		});
	}

	/** The procedure's answer at /invoke. */
	static String invoke(String procedure, String parameters) throws Exception {
		// parameters is a JSON array, URL-encoded into the query.
		return WebAppServer.body(WebAppServer.open("/invoke?adapter=PushNews&procedure=" + procedure + "&parameters=" + URLEncoder.encode(parameters, "UTF-8")));
	}

	/**
	 * Polls about 5 seconds and passes as soon as any simulated entry contains the text.
	 */
	static void waitFor(String expected) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// The copy-on-write list iterates over a snapshot, so the logger adding entries
			// meanwhile does no harm.
			for (String sent : simulated) {
				if (sent.contains(expected)) {
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError(expected + " not in " + simulated);
	}

	@Test
	public void aDeviceSubscribesUpdatesItsTokenReadsTagsUnsubscribesAndUnregisters() throws Exception {
		Client client = new Client("dev1");
		TestProject.enter();
		try {
			PushService push = Services.getPushService();
			String environment = APP + "-android-1.0";

			// updateToken registers the device; the later subscriptions need that.
			assertTrue(client.api("notifications", "updateToken=token1").startsWith("200"));
			assertEquals("token1", push.getDevice(environment, "dev1").getToken());
			// "%7B%7D" is "{}". The event source is stored as the tag "PushNews.breaking", with
			// its alias.
			assertEquals("200 {\"isSuccessful\":true}", client.api("notifications", "subscribe=%7B%7D&adapter=PushNews&eventSource=breaking&alias=news"));
			PushSubscription subscription = push.getSubscriptionOfTagAndDevice(environment, "PushNews.breaking", "dev1");
			assertEquals("news", subscription.getAlias());
			// A tag subscription sends an empty subscribe value plus the tag.
			assertEquals("200 {\"isSuccessful\":true}", client.api("notifications", "subscribe=&tag=sports"));
			assertTrue(push.getSubscriptionOfTagAndDevice(environment, "sports", "dev1") != null);

			// A second token replaces the first on the same device.
			assertTrue(client.api("notifications", "updateToken=token2").startsWith("200"));
			assertEquals("token2", push.getDevice(environment, "dev1").getToken());
			String tags = client.api("notifications", "getTags=");
			assertTrue(tags, tags.startsWith("200") && tags.contains("\"sports\"") && tags.contains("\"weather\""));

			assertEquals("200 {\"isSuccessful\":true}", client.api("notifications", "unsubscribe=&adapter=PushNews&eventSource=breaking"));
			assertNull(push.getSubscriptionOfTagAndDevice(environment, "PushNews.breaking", "dev1"));
			// Unsubscribing again fails with a message; only the body is checked, not the status
			// code.
			String again = client.api("notifications", "unsubscribe=&adapter=PushNews&eventSource=breaking");
			assertTrue(again, again.contains("\"isSuccessful\":false") && again.contains("is not subscribed to PushNews.breaking"));
			assertEquals("200 {\"isSuccessful\":true}", client.api("notifications", "unsubscribe=&tag=sports"));

			// Unregistering removes the device, so getDevice returns null.
			assertEquals("200 {\"isSuccessful\":true}", client.api("notifications", "unregister=&deviceId=dev1"));
			assertNull(push.getDevice(environment, "dev1"));
		} finally {
			TestProject.leave();
		}
	}

	@Test
	public void anAdapterNotifiesAUsersDevicesBroadcastsAndSendsByTag() throws Exception {
		Client client = new Client("dev2");
		// appUserId ties the device to ann, so notifyUser for ann reaches it.
		assertTrue(client.api("notifications", "updateToken=gcm-token-2&appUserId=ann").startsWith("200"));
		assertEquals("200 {\"isSuccessful\":true}", client.api("notifications", "subscribe=%7B%7D&adapter=PushNews&eventSource=breaking&alias=news&appUserId=ann"));
		assertEquals("200 {\"isSuccessful\":true}", client.api("notifications", "subscribe=&tag=weather"));

		// Both the text and the device's token must show up in what the simulator sent.
		assertTrue(invoke("notifyUser", "[\"ann\",\"Storm ahead\"]").contains("\"sent\":true"));
		waitFor("Storm ahead");
		waitFor("gcm-token-2");
		assertTrue(invoke("notifyUser", "[\"nobody\",\"Not sent\"]").contains("\"sent\":false"));
		// broadcast's answer is not checked, only the simulator output.
		invoke("broadcast", "[\"Extra edition\"]");
		waitFor("Extra edition");
		invoke("sendToTag", "[\"weather\",\"Sunny\"]");
		waitFor("Sunny");
	}

	@Test
	public void theLoginAnswerCarriesTheSubscriptionsAndLogoutClearsTheDevicesUser() throws Exception {
		Client client = new Client("dev4");
		assertTrue(client.api("notifications", "updateToken=token4").startsWith("200"));
		assertEquals("200 {\"isSuccessful\":true}", client.api("notifications", "subscribe=&tag=sports"));
		// A second Client for dev4 starts without a session, so init logs in afresh, and its
		// answer carries the device's token and tags.
		Client again = new Client("dev4");
		String login = again.api("init", "");
		assertTrue(login, login.contains("\"notificationSubscriptionState\"") && login.contains("\"token\":\"token4\"") && login.contains("\"sports\""));

		TestProject.enter();
		// Set only around the logout below and cleared in finally, so it doesn't outlast this
		// test.
		System.setProperty("push.clearUserOnLogout", "true");
		try {
			PushService push = Services.getPushService();
			assertTrue(push.getDevice(APP + "-android-1.0", "dev4").getUserId().length() > 0);
			again.api("logout", "");
			assertEquals("", push.getDevice(APP + "-android-1.0", "dev4").getUserId());
		} finally {
			System.clearProperty("push.clearUserOnLogout");
			TestProject.leave();
		}
	}

	@Test
	public void subscriptionsOfAnUnregisteredDeviceToAnUnknownSourceOrWithTwoActionsAreRefused() throws Exception {
		Client client = new Client("dev5");
		// dev5 never sent updateToken, so it is not registered.
		String unregistered = client.api("notifications", "subscribe=%7B%7D&adapter=PushNews&eventSource=breaking&alias=news");
		assertTrue(unregistered, unregistered.contains("\"isSuccessful\":false") && unregistered.contains("Device dev5 of application " + APP + "-android-1.0 is not registered"));
		String unknown = client.api("notifications", "subscribe=%7B%7D&adapter=NoSuchAdapter&eventSource=breaking&alias=news");
		assertTrue(unknown, unknown.startsWith("500"));
		// subscribe and unsubscribe in one request are refused with a 500.
		String twoActions = client.api("notifications", "subscribe=&unsubscribe=&tag=sports");
		assertTrue(twoActions, twoActions.startsWith("500") && twoActions.contains("Illegal HTTP request"));
	}
}
