/*
 * Exercises the gadget API's handlers over HTTP. Each test opens a GadgetAPIClient with its own
 * device id, posts a method name with name/value parameter pairs, and checks the status, content
 * type and JSON text that come back. The application servinghandlers is deployed once for the
 * whole class. Tests that need stored rows (user prefs, a device) write them through DAO beans
 * inside inTransaction. The SSL client-auth tests use TestClient instead, so they can send raw
 * headers. anonymousUserId reads the server's anonymous user id, so stored prefs and CSR subjects
 * match that identity.
 */
package com.ralsalor.gadgets.serving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.security.PrivilegedAction;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsalor.common.type.DeviceStatus;
import com.ralsalor.core.auth.RealmClient;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.bean.Device;
import com.ralsalor.gadgets.bean.UserPref;
import com.ralsalor.gadgets.bean.dao.IDeviceDAO;
import com.ralsalor.gadgets.bean.dao.IUserPrefDAO;
import com.ralsalor.test.TestApplications;
import com.ralsalor.test.TestClient;
import com.ralsalor.test.TestProject;

/**
 * The gadget API's methods, /apps/services/api/&lt;app&gt;/android/&lt;method&gt;, over HTTP on the started web
 * application, for a deployed application and a client that passed its security test.
 */
public class GadgetAPIHandlersTest {

	/**
	 * Used to build every path in API and to key the stored user prefs as APP-android-1.0.
	 */
	private static final String APP = "servinghandlers";
	/**
	 * Prefix of each method path for the android environment; API + "getuserinfo" gives
	 * /apps/services/api/servinghandlers/android/getuserinfo.
	 */
	private static final String API = "/apps/services/api/" + APP + "/android/";

	/**
	 * Runs once before any test, so all tests share one deployment and differ only in their device
	 * ids.
	 */
	@BeforeClass
	public static void deploy() throws Exception {
		TestApplications.deploy(APP);
	}

	/**
	 * The regex finds the wl_anonymousUserRealm object and skips characters other than '{' up to
	 * its first nested object. That object must be empty ({}), and the quoted userId right after
	 * it is captured.
	 */
	private static String anonymousUserId(String userInfo) throws Exception {
		Matcher matcher = Pattern.compile("\"wl_anonymousUserRealm\":\\{[^{]*\\{\\},\"userId\":\"([^\"]+)\"").matcher(userInfo);
		// Fails the test with the whole answer as message when the realm or its userId is not
		// there.
		assertTrue(userInfo, matcher.find());
		return matcher.group(1);
	}

	/**
	 * Enters the test project around a REQUIRED transaction. leave runs in finally, so an action
	 * that throws still leaves the project.
	 */
	private static void inTransaction(PrivilegedAction<Object> action) throws Exception {
		TestProject.enter();
		try {
			RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, action);
		} finally {
			TestProject.leave();
		}
	}

	@Test
	public void initAnswersUserInfoUserPrefsAndGadgetProps() throws Exception {
		// Its own device id keeps this test's answers tied to "device-init", which the last
		// assertion checks.
		GadgetAPIClient client = new GadgetAPIClient(APP, "device-init");
		String body = client.post("init");
		assertEquals(body, 200, client.status);
		assertTrue(body, body.startsWith("/*-secure-\n{") && body.contains("\"userInfo\":{") && body.contains("\"userPrefs\":{"));
		assertTrue(body, body.contains("\"gadgetProps\":{") && body.contains("\"ENVIRONMENT\":\"android\""));
		assertTrue(body, body.contains("\"userId\":\"device-init\""));
	}

	@Test
	public void getUserInfoAndGetGadgetPrefsAnswerTheIdentitiesAndTheEnvironment() throws Exception {
		GadgetAPIClient client = new GadgetAPIClient(APP, "device-info");
		String body = client.post("getuserinfo");
		assertTrue(body, body.contains("\"wl_deviceNoProvisioningRealm\":{") && body.contains("\"userId\":\"device-info\""));
		body = client.post("getgadgetprefs");
		assertEquals(200, client.status);
		assertTrue(body, body.contains("\"ENVIRONMENT\":\"android\""));
	}

	@Test
	public void getUpAnswersTheUserPrefsAndDeleteUpRemovesOne() throws Exception {
		GadgetAPIClient client = new GadgetAPIClient(APP, "device-prefs");
		// The prefs must be stored under the server's own anonymous user id, so it is read from a
		// first getuserinfo answer instead of being chosen by the test.
		final String userId = anonymousUserId(client.post("getuserinfo"));
		inTransaction(new PrivilegedAction<Object>() {
			public Object run() {
				IUserPrefDAO dao = (IUserPrefDAO) RssBrokerUtils.getBeanFactory().getBean(IUserPrefDAO.BEAN_ID);
				// Both prefs use the same application key and user, so a single getup answers both
				// of them.
				dao.store(new UserPref(APP + "-android-1.0", userId, "color", "blue"));
				dao.store(new UserPref(APP + "-android-1.0", userId, "size", "large"));
				return null;
			}
		});
		String body = client.post("getup");
		assertTrue(body, body.contains("\"color\":\"blue\"") && body.contains("\"size\":\"large\""));
		// Deletes only the key color; the following getup checks that size is still there.
		client.post("deleteup", "userprefkey", "color");
		assertEquals(200, client.status);
		body = client.post("getup");
		assertTrue(body, !body.contains("color") && body.contains("\"size\":\"large\""));
	}

	@Test
	public void authenticationAnswersTheTestThePopupAndTheImage() throws Exception {
		GadgetAPIClient client = new GadgetAPIClient(APP, "device-auth");
		// With isAjaxRequest=true the test action answers JSON holding success.
		String body = client.post("authentication", "action", "test", "isAjaxRequest", "true");
		assertTrue(body, body.contains("\"success\":\"success\""));
		// The parent value carries a closing quote and a script tag; the answer must still be the
		// HTML page, without that tag as sent.
		body = client.post("authentication", "action", "test", "parent", "http://localhost/app\"><script>");
		assertTrue(body, body.contains("<html") && !body.contains("<script>"));
		body = client.post("authentication", "action", "popup");
		assertTrue(client.contentType, client.contentType.startsWith("text/html") && body.contains("<html"));
		// test_img answers a GIF image, so only its content type is checked.
		client.post("authentication", "action", "test_img");
		assertEquals("image/gif", client.contentType);
	}

	@Test
	public void logoutEndsTheRealmsIdentityAndLoginOnDemandAnswersTheUserInfo() throws Exception {
		GadgetAPIClient client = new GadgetAPIClient(APP, "device-logout");
		client.post("getuserinfo");
		// challenges is read after the first getuserinfo. The second call must leave it unchanged.
		int challenges = client.challenges;
		client.post("getuserinfo");
		assertEquals(challenges, client.challenges);
		// After logout from wl_deviceNoProvisioningRealm, the next getuserinfo must raise the
		// count by exactly one and still answer the same device id.
		client.post("logout", "realm", "wl_deviceNoProvisioningRealm");
		assertEquals(200, client.status);
		String body = client.post("getuserinfo");
		assertEquals(challenges + 1, client.challenges);
		assertTrue(body, body.contains("\"userId\":\"device-logout\""));

		// login names only the anonymous realm, and the answer shows that realm as authenticated
		// (isUserAuthenticated 1).
		body = client.post("login", "realm", "wl_anonymousUserRealm");
		assertTrue(body, body.contains("\"wl_anonymousUserRealm\":{\"isUserAuthenticated\":1"));
	}

	@Test
	public void authenticateAnswersAnEmptyObject() throws Exception {
		GadgetAPIClient client = new GadgetAPIClient(APP, "device-authenticate");
		// authenticate takes no parameters; only the status and the secure prefix are checked.
		String body = client.post("authenticate");
		assertEquals(200, client.status);
		assertTrue(body, body.startsWith("/*-secure-\n{"));
	}

	/**
	 * sslclientauth logs in to wl_userCertificateAuthRealm, whose dependent realm is the anonymous user realm: without
	 * a certificate the realm asks for a CSR of that user, and the handler turns the challenge into "fail"; the device
	 * sends its CSR, the embedded PKI certifies it, and the realm then passes with that certificate.
	 */
	@Test
	public void sslClientAuthFailsUntilTheUserCertificateRealmCertifiedTheDeviceAndThenAnswersAnEmptyObject() throws Exception {
		// TestClient sends the device id and the Authorization header by hand, which this flow
		// needs at each step.
		TestClient client = new TestClient(APP);
		client.send(API + "getuserinfo");
		// The CSR subject must be CN=<anonymous user id>, so that id is read first.
		String user = anonymousUserId(client.body);
		client.send(API + "sslclientauth", "x-wl-device-id", "device-ssl");
		assertTrue(client.body, client.body.contains("\"fail\":\"Auth failed for client cert\""));
		// The call that carries the CSR still answers fail. The certificate only shows up on the
		// next request, which passes with the user's serial number.
		client.send(API + "sslclientauth", "x-wl-device-id", "device-ssl", "Authorization", csrAnswer("CN=" + user));
		assertTrue(client.body, client.body.contains("\"fail\""));
		client.send(API + "sslclientauth", "x-wl-device-id", "device-ssl");
		assertTrue(client.body, client.body.contains("\"wl_userCertificateAuthRealm\":{\"isUserAuthenticated\":1")
				&& client.body.contains("\"userId\":\"CN=" + user + "\"") && client.body.contains("user_certificate_serial_number"));
		// Once the realm has passed, a further call answers the empty secure object with status
		// 200.
		assertEquals(200, client.send(API + "sslclientauth", "x-wl-device-id", "device-ssl").getResponseCode());
		assertEquals("/*-secure-\n{}*/", client.body);
	}

	@Test
	public void sslClientAuthWithACsrOfAnotherUserIsRefused() throws Exception {
		TestClient client = new TestClient(APP);
		client.send(API + "sslclientauth", "x-wl-device-id", "device-ssl-other");
		// The CSR subject is not the anonymous user of this session, so the server answers 403 and
		// the same fail text.
		HttpURLConnection refused = client.send(API + "sslclientauth", "x-wl-device-id", "device-ssl-other", "Authorization", csrAnswer("CN=someone-else"));
		assertEquals(client.body, 403, refused.getResponseCode());
		assertTrue(client.body, client.body.contains("\"fail\":\"Auth failed for client cert\""));
	}

	/**
	 * Builds the Authorization value: the realm name mapped to an object with the CSR that
	 * RealmClient makes for the subject, with no outer braces.
	 */
	private static String csrAnswer(String subject) throws Exception {
		return "\"wl_userCertificateAuthRealm\":{\"CSR\":\"" + new RealmClient().csr(subject) + "\"}";
	}

	@Test
	public void compositeAnswersEachRequestWithItsStatus() throws Exception {
		GadgetAPIClient client = new GadgetAPIClient(APP, "device-composite");
		// Request a calls appversionaccess and b calls getuserinfo. The composite as a whole
		// answers 200, and inside it b gets status 400 because composite does not support that
		// method.
		String body = client.post("composite", "requests",
				"{\"a\":{\"reqPath\":\"appversionaccess\",\"parameters\":{}},\"b\":{\"reqPath\":\"getuserinfo\",\"parameters\":{}}}");
		assertEquals(body, 200, client.status);
		assertTrue(body, body.contains("\"a\":{") && body.contains("\"status\":200"));
		assertTrue(body, body.contains("\"status\":400") && body.contains("CompositeRequest unsupported with method: getuserinfo"));
	}

	@Test
	public void activityLogAndAnalyticsAreAccepted() throws Exception {
		GadgetAPIClient client = new GadgetAPIClient(APP, "device-activity");
		client.post("activitylog", "activity", "opened");
		assertEquals(200, client.status);
		// The pair has the JSON text as its name and an empty value.
		client.post("analytics", "{\"logs\":[]}", "");
		assertEquals(200, client.status);
	}

	@Test
	public void friendlyNameIsStoredForTheDeviceAndAnsweredBack() throws Exception {
		GadgetAPIClient client = new GadgetAPIClient(APP, "device-named");
		// Stores an ACTIVE android device row under the client's device id before friendlyname is
		// posted; the finally block removes it again.
		inTransaction(new PrivilegedAction<Object>() {
			public Object run() {
				Device device = new Device();
				device.setDeviceId("device-named");
				device.setStatus(DeviceStatus.ACTIVE);
				device.setDeviceOs("test");
				device.setDeviceModel("test");
				device.setDeviceEnvironment("android");
				device.setLastAccessedTime(new Timestamp(System.currentTimeMillis()));
				((IDeviceDAO) RssBrokerUtils.getBeanFactory().getBean("deviceDAO")).store(device);
				return null;
			}
		});
		try {
			// The friendlyName parameter is itself a JSON object holding the name.
			client.post("friendlyname", "friendlyName", "{\"friendlyName\":\"Kitchen tablet\"}");
			assertEquals(client.body, 200, client.status);
			// getFriendlyName=true reads back the name stored by the previous call.
			String body = client.post("friendlyname", "getFriendlyName", "true");
			assertTrue(body, body.contains("\"friendlyName\":\"Kitchen tablet\""));
		} finally {
			// the device counts of the management tests stay as the start left them
			inTransaction(new PrivilegedAction<Object>() {
				public Object run() {
					IDeviceDAO dao = (IDeviceDAO) RssBrokerUtils.getBeanFactory().getBean("deviceDAO");
					// Looks the row up by the same device id before deleting it.
					dao.delete(dao.getDevice("device-named"));
					return null;
				}
			});
		}
	}

	@Test
	public void notificationsReachTheDataAccessServiceWithExactlyOneAction() throws Exception {
		GadgetAPIClient client = new GadgetAPIClient(APP, "device-notifications");
		// Giving both subscribe and unsubscribe answers 500, and the error text is read from the
		// body.
		String body = client.post("notifications", "subscribe", "", "unsubscribe", "", "isAjaxRequest", "true");
		assertEquals(500, client.status);
		assertTrue(body, body.contains("Exactly one of 'subscribe'"));
		// Exactly one action is given here, so the request gets as far as the adapter lookup and
		// fails on the unknown adapter.
		body = client.post("notifications", "subscribe", "", "adapter", "NoSuchAdapter", "eventSource", "source", "alias", "a1",
				"isAjaxRequest", "true");
		assertEquals(500, client.status);
		assertTrue(body, body.contains("Adapter 'NoSuchAdapter' does not exist"));
	}

	@Test
	public void receivedEventsTakesAJSONArray() throws Exception {
		GadgetAPIClient client = new GadgetAPIClient(APP, "device-events");
		// An empty JSON array is accepted; the single brace sent next is not an array and answers
		// 500.
		client.post("receivedevents", "events", "[]");
		assertEquals(client.body, 200, client.status);
		String body = client.post("receivedevents", "events", "{", "isAjaxRequest", "true");
		assertEquals(500, client.status);
		assertTrue(body, body.contains("Events parameter should be a valid JSONArray"));
	}

	@Test
	public void queryAnswersTheDataAccessServicesResult() throws Exception {
		GadgetAPIClient client = new GadgetAPIClient(APP, "device-query");
		// An unknown adapter still answers 200: the failure comes inside the result as
		// isSuccessful false.
		String body = client.post("query", "adapter", "NoSuchAdapter", "procedure", "p", "parameters", "[]");
		assertEquals(body, 200, client.status);
		assertTrue(body, body.contains("\"isSuccessful\":false") && body.contains("Adapter 'NoSuchAdapter' does not exist"));
		// A missing adapter parameter is a request error instead. It answers 500 with no
		// isSuccessful field.
		body = client.post("query", "procedure", "p", "isAjaxRequest", "true");
		assertEquals(500, client.status);
		assertTrue(body, body.contains("Missing Json Query Parameter adapter"));
		assertFalse(body, body.contains("isSuccessful"));
	}
}
