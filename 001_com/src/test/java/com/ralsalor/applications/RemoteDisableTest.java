/*
 * One application is deployed through TestApplications, then its access rule is set twice through
 * the MXBean with the same message, download link and localized messages but a different action
 * and creation value. Fresh TestClient sessions send init with an Accept-Language header, and each
 * body is checked for the realm's refusal or challenge. The application is deleted at the end.
 */
package com.ralsalor.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.Test;

import com.ralsalor.common.type.ApplicationEnvironmentAccessRule;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.RemoteDisableAction;
import com.ralsalor.test.TestApplications;
import com.ralsalor.test.TestClient;
import com.ralsalor.test.WebAppServer;

/**
 * Over HTTP, an access rule set through the MXBean makes RemoteDisableAuthenticator (realm
 * wl_remoteDisableRealm of the default mobile security test) refuse a blocked version, and challenge a notified one
 * until the client confirms the message id, each with the rule's message in the client's language; the gadget API's
 * appversionaccess handler answers the rule.
 */
public class RemoteDisableTest {

	private static final String API = "/apps/services/api/rdapp/android/";
	/**
	 * Localized messages as a JSON array of locale and message pairs; a language they lack falls
	 * back to the rule's own message, "Please update".
	 */
	private static final String MESSAGES = "[{\"locale\":\"fr\",\"message\":\"Mettez a jour\"},{\"locale\":\"de_DE\",\"message\":\"Bitte aktualisieren\"}]";

	@Test
	public void aBlockedVersionIsRefusedAndANotifiedOneChallengedWithTheLocalizedMessage() throws Exception {
		ApplicationEnvironmentId id = TestApplications.deploy("rdapp");
		setRule(id, RemoteDisableAction.BLOCK, 0);
		TestClient blocked = new TestClient("rdapp");
		// fr-CA has no exact entry and gets the "fr" message, named in Content-Language.
		HttpURLConnection refused = blocked.send(API + "init", "Accept-Language", "fr-CA");
		assertEquals(blocked.body, 403, refused.getResponseCode());
		assertTrue(blocked.body, blocked.body.contains("\"WL-Authentication-Failure\":{\"wl_remoteDisableRealm\":{"));
		assertTrue(blocked.body, blocked.body.contains("\"messageType\":\"BLOCK\"") && blocked.body.contains("\"message\":\"Mettez a jour\"")
				&& blocked.body.contains("\"downloadLink\":\"http://localhost/get\""));
		assertEquals("fr", refused.getHeaderField("Content-Language"));
		TestClient anyLanguage = new TestClient("rdapp");
		// "*" matches no listed locale, so the rule's own message comes back.
		HttpURLConnection anyRefused = anyLanguage.send(API + "init", "Accept-Language", "*");
		assertEquals(anyLanguage.body, 403, anyRefused.getResponseCode());
		assertTrue(anyLanguage.body, anyLanguage.body.contains("\"message\":\"Please update\""));

		// The creation value becomes the message id that a notified client must confirm.
		setRule(id, RemoteDisableAction.NOTIFY, 1700000000000L);
		TestClient notified = new TestClient("rdapp");
		HttpURLConnection challenged = notified.send(API + "init", "Accept-Language", "de-DE");
		assertEquals(notified.body, 401, challenged.getResponseCode());
		assertTrue(notified.body, notified.body.contains("\"messageType\":\"NOTIFY\"") && notified.body.contains("\"message\":\"Bitte aktualisieren\"")
				&& notified.body.contains("\"messageId\":\"1700000000000\""));
		// Confirming sends the realm name and the message id in Authorization; the same client
		// then passes init.
		HttpURLConnection confirmed = notified.send(API + "init", "Authorization", "\"wl_remoteDisableRealm\":\"1700000000000\"");
		assertEquals(notified.body, 200, confirmed.getResponseCode());

		HttpURLConnection rule = notified.open(API + "appversionaccess");
		String body = WebAppServer.body(rule);
		assertEquals(body, 200, rule.getResponseCode());
		// appversionaccess answers the current rule with its action and its own message.
		assertTrue(body, body.contains("\"messageType\":\"NOTIFY\"") && body.contains("\"message\":\"Please update\""));
		TestApplications.assertSuccess(TestApplications.mxbean().deleteApplication("rdapp", TestApplications.nextTransaction()));
	}

	private static void setRule(ApplicationEnvironmentId id, RemoteDisableAction action, long created) throws Exception {
		TestApplications.assertSuccess(TestApplications.mxbean().setAccessRule(id,
				new ApplicationEnvironmentAccessRule("Please update", action, "http://localhost/get", MESSAGES, created), TestApplications.nextTransaction()));
	}
}
