/*
 * Checks that requests and events sent to the runtime reach the PushNews adapter's handlers,
 * judged by what the adapter's scripts log. Class setup reuses EventSourceNotificationTest's
 * deployment and attaches a handler to the JavaScript integration logger, so each logged message
 * lands in the shared list logged. Each test then polls that list with waitForLog. Teardown
 * deletes the uploaded adapter. All tests append to the one list, so a line can come from any test
 * run earlier in the class.
 */
package com.ralsalor.integration.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.pushworks.server.core.api.PushService;
import com.ralsalor.core.util.Services;
import com.ralsalor.integration.notification.EventSourceNotificationTest;
import com.ralsalor.test.TestProject;
import com.ralsalor.test.WebAppServer;

/**
 * Events routed by EventRouter to the event handlers of the test adapter PushNews (test data adapters/PushNews):
 * USSD requests, and the events that a client of the gadget API sends; the poll of its event source.
 */
public class EventRoutingTest {

	/** What the adapters' scripts logged. */
	static final List<String> logged = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void deploy() throws Exception {
		// deploy uploads the adapter on every call but deploys the applications only once per JVM,
		// so both test classes can call it.
		EventSourceNotificationTest.deploy();
		// Runs once per class, so one handler is added and each message is recorded once.
		EventSourceNotificationTest.capture("com.ralsalor.integration.js.JavaScriptIntegrationLibraryImplementation", logged);
	}

	@AfterClass
	public static void deleteAdapter() throws Exception {
		EventSourceNotificationTest.deleteAdapter();
	}

	/**
	 * Polls up to 100 times with 50 ms sleeps, about 5 seconds. The list is rendered as "[a, b]"
	 * and searched as one string, so a match can run across two entries.
	 */
	static void waitForLog(String expected) throws InterruptedException {
		for (int i = 0; i < 100 && !String.valueOf(logged).contains(expected); i++) {
			Thread.sleep(50);
		}
		// Repeats the check after the loop so that a failure message shows everything logged.
		assertTrue(expected + " not in " + logged, String.valueOf(logged).contains(expected));
	}

	@Test
	public void ussdAnswersTheHandlersContentAndEndsTheSessionOnTheLastMessage() throws Exception {
		// The session parameter starts a session; the menu answer sets the cookie that the next
		// requests send back.
		HttpURLConnection menu = WebAppServer.open("/ussd/news?session=s1");
		assertEquals("1 Headlines", WebAppServer.body(menu).trim());
		// Keeps only the name=value part before the first ';' of the cookie.
		String session = menu.getHeaderField("Set-Cookie").split(";")[0];

		HttpURLConnection last = WebAppServer.open("/ussd/news?choice=1");
		last.setRequestProperty("Cookie", session);
		// Non-ASCII text checks that the answer is decoded as written.
		assertEquals("Headlines: Grüße aus Köln", WebAppServer.body(last).trim());
		// the length in bytes of the UTF-8 written, up to which a client reads
		assertEquals("Headlines: Grüße aus Köln".getBytes("UTF-8").length, last.getContentLength());
		// A request after the last message, with the old cookie, receives a new Set-Cookie, which
		// shows the earlier session ended.
		HttpURLConnection after = WebAppServer.open("/ussd/news");
		after.setRequestProperty("Cookie", session);
		after.getResponseCode();
		assertTrue("the session ended", after.getHeaderField("Set-Cookie") != null);

		// no handler takes the path: no content
		assertEquals(500, WebAppServer.open("/ussd/weather").getResponseCode());
	}

	@Test
	public void theEventsOfAClientReachTheAdaptersHandlers() throws Exception {
		// dev3 is a fresh device whose Client answers the login challenges on its first call.
		EventSourceNotificationTest.Client client = new EventSourceNotificationTest.Client("dev3");
		// Two events in one URL-encoded JSON array: a read and a skip.
		String events = URLEncoder.encode("[{\"action\":\"read\",\"story\":\"story-7\"},{\"action\":\"skip\",\"story\":\"story-8\"}]", "UTF-8");
		assertTrue(client.api("receivedevents", "events=" + events).startsWith("200"));
		waitForLog("read story-7");
		// The skip must leave no log line; this is checked once, after the read's line has
		// appeared.
		assertTrue(!String.valueOf(logged).contains("story-8"));
	}

	@Test
	public void aPhoneSubscribesBySMSAndAGatewaysSMSReachesTheAdaptersHandler() throws Exception {
		// "+1 555-0100" encodes to "%2B1+555-0100", the text that the later replace calls look
		// for.
		String subscription = "/subscribeSMS?appId=" + EventSourceNotificationTest.SMS_APP + "-android-1.0&eventSource=PushNews.breaking&phoneNumber="
				+ URLEncoder.encode("+1 555-0100", "UTF-8");
		assertTrue(WebAppServer.body(WebAppServer.open(subscription)).contains("\"isSuccessful\":\"true\""));
		TestProject.enter();
		try {
			PushService push = Services.getPushService();
			String environment = EventSourceNotificationTest.SMS_APP + "-sms";
			// The subscription is kept in the application's "-sms" environment under "+15550100",
			// the number without its space and dash, which is also its user id.
			assertEquals("+15550100", push.getSubscriptionOfTagAndDevice(environment, "PushNews.breaking", "+15550100").getUserId());
			assertTrue(WebAppServer.body(WebAppServer.open(subscription + "&option=unsubscribe")).contains("\"isSuccessful\":\"true\""));
			assertNull(push.getSubscriptionOfTagAndDevice(environment, "PushNews.breaking", "+15550100"));
		} finally {
			TestProject.leave();
		}
		// Replacing the number with the word "phone" must be refused.
		assertTrue(WebAppServer.body(WebAppServer.open(subscription.replace("%2B1+555-0100", "phone"))).contains("\"isSuccessful\":\"false\""));
		// An event source given as the adapter name alone, without ".breaking", must be refused.
		assertTrue(WebAppServer.body(WebAppServer.open(subscription.replace("PushNews.breaking", "PushNews"))).contains("\"isSuccessful\":\"false\""));

		// An SMS arriving from a gateway at /receiveSMS is passed to the adapter's handler, which
		// logs sender and text.
		assertEquals(200, WebAppServer.open("/receiveSMS?from=15550100&text=hello").getResponseCode());
		waitForLog("sms from 15550100: hello");
	}

	@Test
	public void theEventSourcesPollFunctionRuns() throws Exception {
		// The poll runs without any request from the test; its line may already be in the list
		// from earlier in the class.
		waitForLog("digest polled");
	}
}
