/*
 * Drives the push service's REST endpoints over HTTP against the started web application. Helper
 * methods send JSON or multipart requests and return the status with the body. Each test walks one
 * resource (applications, credentials, devices, tags, subscriptions, messages, errors) through
 * create, read, update and delete. call adds the run suffix to every application name, so each
 * test works on applications of its own. Deliveries are observed through two lists that waitFor
 * polls: the mediator log messages captured in start, and the query strings that a local SMS
 * gateway receives.
 */
package com.ibm.pushworks.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.PushServiceImpl;
import com.ralsalor.test.WebAppServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The push service's REST API (imfpush/v1) in the started web application, with the shipped
 * pwserver.properties: Derby, and simulation mode, so that APNS, GCM, MPNS and WNS notifications
 * end in their simulators. Only SMS is sent for real, to a gateway that the test runs on localhost.
 */
public class PushServiceTest {

	/** Application ids end in this run's time, as the database under target/ outlives a run. */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	/**
	 * Every path passed to call is relative to this prefix, and its first word is the application
	 * name.
	 */
	private static final String API = "/imfpush/v1/apps/";
	/**
	 * Copy-on-write, so waitFor can iterate while the log handler adds records without a
	 * ConcurrentModificationException.
	 */
	private static final List<String> simulated = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		// The servlet context holds the push service under "PushService"; the cast gives access to
		// the dispatcher and the simulation manager.
		PushServiceImpl service = (PushServiceImpl) WebAppServer.start().getServletContext().getAttribute("PushService");
		// the SMS mediator is built once, outside simulation mode, so that SMS reaches the gateway
		service.getNotificationsSimulationManager().setSimulationMode(false);
		service.getDispatcher().getMediator(Platform.S);
		service.getNotificationsSimulationManager().setSimulationMode(true);
		// Keeps the raw, unformatted message of each record that the mediator logger publishes;
		// tests search these for the tokens and alert texts of simulated sends.
		Logger.getLogger("com.ibm.pushworks.server.notification.Mediator").addHandler(new Handler() {
			public void publish(LogRecord record) {
				simulated.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
	}

	/** Calls the API; answers the status code and the body, as "code body". */
	private static String call(String method, String path, String type, String body, String... headers) throws Exception {
		// The regex appends RUN to the first run of word characters: with RUN "abc",
		// "app1/settings" becomes "app1abc/settings", and any query string after it is left
		// unchanged.
		HttpURLConnection connection = WebAppServer.open(API + path.replaceFirst("^(\\w+)", "$1" + RUN));
		connection.setRequestMethod(method);
		// Headers come as name and value pairs; an odd count would fail on the missing last value.
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		// Without a body, no Content-Type is set and output stays off, so GET and DELETE go out
		// bare and type is ignored.
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", type);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		// The status code leads the string so that tests can check it with assertStarts.
		return connection.getResponseCode() + " " + WebAppServer.body(connection);
	}

	private static String json(String method, String path, String body, String... headers) throws Exception {
		return call(method, path, "application/json", body, headers);
	}

	/** A multipart form of name, value pairs; a value "file:NAME:CONTENT" is a file part. */
	private static String form(String method, String path, String[] fields, String... headers) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			// Parts are separated by the fixed boundary XyZ, which the Content-Type header below
			// names, so no value may contain "--XyZ".
			body.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append('"');
			String value = fields[i + 1];
			if (value.startsWith("file:")) {
				// The limit of 3 keeps colons inside the content: "file:a.xml:<x a=\"b:c\"/>"
				// splits into file, a.xml and the whole element.
				String[] file = value.split(":", 3);
				body.append("; filename=\"").append(file[1]).append("\"\r\nContent-Type: application/octet-stream");
				value = file[2];
			}
			body.append("\r\n\r\n").append(value).append("\r\n");
		}
		// The closing boundary carries two trailing dashes, as multipart requires.
		body.append("--XyZ--\r\n");
		return call(method, path, "multipart/form-data; boundary=XyZ", body.toString(), headers);
	}

	private static void assertStarts(String expected, String actual) {
		assertTrue(actual, actual.startsWith(expected));
	}

	@Test
	public void applicationIsCreatedDescribedAndDeleted() throws Exception {
		// With no body, a POST to the bare application path creates the application.
		assertStarts("200", call("POST", "app1", null, null));
		String app = json("GET", "app1", null);
		assertStarts("200", app);
		// The description links the application's sub-resources under the suffixed name.
		assertTrue(app, app.contains(API + "app1" + RUN + "/devices"));
		assertTrue(json("GET", "app1/settings", null).contains(API + "app1" + RUN + "/settings/apnsConf"));
		assertStarts("200", call("DELETE", "app1", null, null));
		// Once the application is deleted, both it and its sub-resources answer 404.
		assertStarts("404", json("GET", "app1/tags", null));
		assertStarts("404", json("GET", "app1", null));
	}

	@Test
	public void credentialsAreSetReadAndDeletedPerPlatform() throws Exception {
		call("POST", "creds", null, null);
		assertStarts("200", json("PUT", "creds/settings/gcmConf", "{\"apiKey\":\"AIzaSyExample01\",\"senderId\":\"4711\"}"));
		assertTrue(json("GET", "creds/settings/gcmConf", null).contains("\"senderId\":\"4711\""));
		// Deleting a credential answers 204 with no content, and a later read answers 404.
		assertStarts("204", json("DELETE", "creds/settings/gcmConf", null));
		assertStarts("404", json("GET", "creds/settings/gcmConf", null));

		form("PUT", "creds/settings/apnsConf", new String[] {"certificate", "file:apns_sandbox.p12:cert", "password", "pw"});
		String apns = json("GET", "creds/settings/apnsConf", null);
		assertTrue(apns, apns.contains("\"isSandBox\":true") && apns.contains("apns_sandbox.p12"));

		form("PUT", "creds/settings/mpnsConf", new String[] {"serviceName", "svc"});
		assertTrue(json("GET", "creds/settings/mpnsConf", null).contains("\"serviceName\":\"svc\""));

		// The gateway named here must be defined in the uploaded XML; smsConfig(8) defines gw8, so
		// the two agree.
		assertStarts("200", form("PUT", "creds/settings/smsConf", new String[] {"gateway", "gw8", "gatewayConfig", "file:sms.xml:" + smsConfig(8)}));
		assertTrue(json("GET", "creds/settings/smsConf", null).contains("\"gateway\":\"gw8\""));
	}

	private static String smsConfig(int port) {
		// The gateway id is "gw" plus the port, so a caller that knows the port can name the
		// gateway it configures.
		return "<c:config xmlns:c=\"http://www.ralsalor.com/sms/config\"><gateway id=\"gw" + port + "\" hostname=\"localhost\" port=\"" + port
				+ "\" programName=\"send\"><parameter name=\"user\" value=\"me\"/></gateway></c:config>";
	}

	@Test
	public void devicesAreRegisteredUpdatedListedAndUnregistered() throws Exception {
		call("POST", "dev", null, null);
		// Platforms are single-letter codes; this test registers G and A, and the filter query
		// below selects A.
		String created = json("POST", "dev/devices", "{\"deviceId\":\"d1\",\"token\":\"t1\",\"platform\":\"G\",\"userId\":\"ann\"}");
		assertStarts("201", created);
		json("POST", "dev/devices", "{\"deviceId\":\"d2\",\"token\":\"t2\",\"platform\":\"A\",\"userId\":\"bob\"}");
		json("POST", "dev/tags", "{\"name\":\"news\"}");
		json("POST", "dev/subscriptions", "{\"deviceId\":\"d1\",\"tagName\":\"news\"}");

		assertStarts("200", json("PUT", "dev/devices/d1", "{\"deviceId\":\"d1\",\"token\":\"t1\",\"platform\":\"G\",\"userId\":\"cid\"}"));
		assertTrue(json("GET", "dev/devices/d1", null).contains("\"userId\":\"cid\""));
		// A partial update that carries only the token keeps the userId set before, as the next
		// read checks.
		assertStarts("200", json("PUT", "dev/devices/d1", "{\"token\":\"t9\"}"));
		assertTrue(json("GET", "dev/devices/d1", null).contains("\"userId\":\"cid\""));
		// Subscriptions follow the device's new userId, so looking up that id finds the tag
		// subscribed earlier.
		assertTrue(json("GET", "dev/subscriptions?userId=cid", null).contains("\"tagName\":\"news\""));

		// With size 1 and two devices, the page holds one device, a totalCount of 2 and a link to
		// the next page at offset 1; expand=true adds full fields such as the token.
		String page = json("GET", "dev/devices?offset=0&size=1&expand=true", null);
		assertTrue(page, page.contains("\"totalCount\":2") && page.contains("\"token\""));
		assertTrue(page, page.contains(API + "dev" + RUN + "/devices?offset=1&size=1&expand=true"));
		String bob = json("GET", "dev/devices?userId=bob", null);
		assertTrue(bob, bob.contains("d2") && !bob.contains("d1"));
		String apple = json("GET", "dev/devices?filter=platform==A", null);
		assertTrue(apple, apple.contains("d2") && !apple.contains("d1"));

		assertStarts("204", json("DELETE", "dev/devices/d2", null));
		assertStarts("404", json("GET", "dev/devices/d2", null));
	}

	@Test
	public void tagsAreCreatedUpdatedListedAndDeleted() throws Exception {
		call("POST", "tag", null, null);
		// A tag is created with 201, and a PUT that carries only a description changes just that
		// field.
		assertStarts("201", json("POST", "tag/tags", "{\"name\":\"sports\",\"description\":\"old\"}"));
		json("POST", "tag/tags", "{\"name\":\"music\"}");
		assertStarts("200", json("PUT", "tag/tags/sports", "{\"description\":\"new\"}"));
		assertTrue(json("GET", "tag/tags/sports", null).contains("\"description\":\"new\""));
		String list = json("GET", "tag/tags", null);
		assertTrue(list, list.contains("sports") && list.contains("music"));
		assertStarts("204", json("DELETE", "tag/tags/music", null));
		assertStarts("404", json("GET", "tag/tags/music", null));
	}

	@Test
	public void devicesSubscribeAndUnsubscribe() throws Exception {
		call("POST", "sub", null, null);
		json("POST", "sub/devices", "{\"deviceId\":\"d1\",\"token\":\"t1\",\"platform\":\"G\"}", "mfpPushEnableBroadcast", "false");
		json("POST", "sub/tags", "{\"name\":\"a\"}");
		json("POST", "sub/tags", "{\"name\":\"b\"}");
		assertStarts("201", json("POST", "sub/subscriptions", "{\"deviceId\":\"d1\",\"tagName\":\"a\"}"));
		json("POST", "sub/subscriptions", "{\"deviceId\":\"d1\",\"tagName\":\"b\"}");
		String list = json("GET", "sub/subscriptions?deviceId=d1", null);
		assertTrue(list, list.contains("\"a\"") && list.contains("\"b\""));
		// Filtering by tag a finds the device's single subscription to it.
		String page = json("GET", "sub/subscriptions?tagName=a&size=1", null);
		assertTrue(page, page.contains("\"totalCount\":1"));
		// A subscription is deleted by device and tag in the query string, and the other
		// subscription stays.
		assertStarts("204", json("DELETE", "sub/subscriptions?deviceId=d1&tagName=a", null));
		list = json("GET", "sub/subscriptions?deviceId=d1", null);
		assertTrue(list, !list.contains("\"a\"") && list.contains("\"b\""));
	}

	@Test
	public void messagesReachTheTargetedDevices() throws Exception {
		final List<String> gateway = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port; the gateway name and configuration below are
		// built from the port actually bound.
		HttpServer sms = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Each request to /send records its raw query and is answered 200 with no body, since -1
		// means no response length.
		sms.createContext("/send", exchange -> {
			gateway.add(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		sms.start();
		try {
			call("POST", "msg", null, null);
			// Each credential is put with its own X-Push-App-Environment value, and the devices
			// below name an environment with mfpEnvironmentName.
			json("PUT", "msg/settings/gcmConf", "{\"apiKey\":\"AIzaSyExample01\",\"senderId\":\"4711\"}", "X-Push-App-Environment", "msg" + RUN + "-android-1.0");
			form("PUT", "msg/settings/smsConf", new String[] {"gateway", "gw" + sms.getAddress().getPort(), "gatewayConfig", "file:sms.xml:" + smsConfig(sms.getAddress().getPort())},
					"X-Push-App-Environment", "msg" + RUN + "-sms-1.0");
			json("POST", "msg/devices", "{\"deviceId\":\"phone\",\"token\":\"gcm-token-1\",\"platform\":\"G\",\"userId\":\"ann\"}",
					"mfpEnvironmentName", "android");
			json("POST", "msg/devices", "{\"deviceId\":\"sms\",\"token\":\"5550100\",\"platform\":\"S\",\"userId\":\"bob\"}",
					"mfpEnvironmentName", "sms");
			// The W and A devices join no tag and name no user or environment, so of the messages
			// below only the untargeted bulk message reaches them.
			json("POST", "msg/devices", "{\"deviceId\":\"tablet\",\"token\":\"wns-uri-1\",\"platform\":\"W\"}");
			json("POST", "msg/devices", "{\"deviceId\":\"pad\",\"token\":\"apns-token-1\",\"platform\":\"A\"}");
			json("POST", "msg/tags", "{\"name\":\"goals\"}");
			json("POST", "msg/subscriptions", "{\"deviceId\":\"phone\",\"tagName\":\"goals\"}", "mfpEnvironmentName", "android");
			json("POST", "msg/subscriptions", "{\"deviceId\":\"sms\",\"tagName\":\"goals\"}", "mfpEnvironmentName", "sms");

			// The tag message reaches both subscribers: the SMS device through the local gateway,
			// whose query carries user=me from smsConfig, the number and the URL-encoded text, and
			// the G device through the simulator log.
			assertStarts("202", json("POST", "msg/messages", "{\"message\":{\"alert\":\"Goal!\"},\"target\":{\"tagNames\":[\"goals\"]}}"));
			waitFor(gateway, "user=me&to=5550100&text=Goal%21");
			waitFor(simulated, "gcm-token-1");

			assertStarts("202", json("POST", "msg/messages", "{\"message\":{\"alert\":\"To Ann\"},\"target\":{\"userIds\":[\"ann\"]}}"));
			waitFor(simulated, "To Ann");
			assertStarts("202", json("POST", "msg/messages", "{\"message\":{\"alert\":\"To Android\"},\"target\":{\"platforms\":[\"G\"]}}"));
			waitFor(simulated, "To Android");
			assertStarts("202", json("POST", "msg/messages", "{\"message\":{\"alert\":\"To phone\"},\"target\":{\"deviceIds\":[\"phone\"]}}"));
			waitFor(simulated, "To phone");
			// The bulk body is an array of messages: the untargeted one goes to every device,
			// which the waits below check on the gateway and in the simulator log, and the one for
			// an unknown user leaves no trace in the answer.
			String bulk = json("POST", "msg/messages/bulk", "[{\"message\":{\"alert\":\"All\"}},{\"message\":{\"alert\":\"None\"},\"target\":{\"userIds\":[\"nobody\"]}}]");
			assertTrue(bulk, bulk.startsWith("202") && bulk.contains("All") && !bulk.contains("None"));
			waitFor(gateway, "text=All");
			waitFor(simulated, "uri: wns-uri-1");
			waitFor(simulated, "apns-token-1");
		} finally {
			// The gateway stops even when a wait fails, which frees its port.
			sms.stop(0);
		}
	}

	/**
	 * Delivery happens after the 202 answer, so this polls up to 100 times with 50 ms sleeps,
	 * about five seconds, and then fails with the whole list in the message.
	 */
	private static void waitFor(List<String> seen, String expected) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (String item : seen) {
				// Null entries are skipped, since a log record may carry no message.
				if (item != null && item.contains(expected)) {
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError(expected + " not in " + seen);
	}

	@Test(timeout = 20000)
	public void dispatchCountsOfAMessageWithoutStatusReturn() throws Exception {
		// There are no assertions: the test passes when both counter updates, for a message that
		// was never sent, return within the 20-second timeout without throwing.
		PushServiceImpl service = (PushServiceImpl) WebAppServer.start().getServletContext().getAttribute("PushService");
		service.getPushMessagePersistence().incrementNumTargetDispatched("count" + RUN, "m1", 3, 0);
		service.getPushMessagePersistence().incrementMessageDeliveryFailed("count" + RUN, "m1", 1, 0);
	}

	@Test
	public void errorsAnswerWithTheirStatusAndMessage() throws Exception {
		String unknownApp = json("GET", "nowhere/devices/d1", null);
		assertStarts("404", unknownApp);
		// An unknown application answers 404 with a message that names the suffixed id.
		assertTrue(unknownApp, unknownApp.contains("\"message\":\"The PushApplication nowhere" + RUN + " does not exist.\""));
		call("POST", "err", null, null);
		assertStarts("404", json("GET", "err/devices/none", null));
		assertStarts("404", json("GET", "err/tags/none", null));
		// Malformed JSON, a negative or non-numeric offset and an unknown platform letter all
		// answer 400.
		assertStarts("400", json("POST", "err/tags", "{\"name\":"));
		assertStarts("400", json("POST", "err/messages", "{\"message\":"));
		assertStarts("400", json("GET", "err/devices?offset=-1", null));
		assertStarts("400", json("GET", "err/tags?offset=x", null));
		assertStarts("400", json("GET", "err/devices?filter=platform==X", null));
		json("POST", "err/tags", "{\"name\":\"t\"}");
		// Creating a tag that already exists answers 409.
		assertStarts("409", json("POST", "err/tags", "{\"name\":\"t\"}"));
		// A subscription needs both deviceId and tagName, and a request missing either one answers
		// 400.
		assertStarts("400", json("POST", "err/subscriptions", "{\"tagName\":\"t\"}"));
		assertStarts("400", json("POST", "err/subscriptions", "{\"deviceId\":\"none\"}"));
		// Creating an application that already exists answers 400, not 409 as for tags.
		assertStarts("400", call("POST", "err", null, null));
	}
}
