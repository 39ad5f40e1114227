/*
 * Runs a node script as an HTTP server for the whole class, reads its URL from the script's first
 * output line and stores it in CLOUDANT, the name/value pairs both tests copy into their settings.
 * The first test builds a second push service from the web application's pwserver.properties plus
 * pw.db.cloudant pairs. It drives that service through the REST API and watches notifications
 * through a log handler. The second test registers a copy of the runtime's deviceDAOFactory bean
 * while mfp.db.cloudant system properties are set. Each test restores what it changed in finally.
 */
package com.ralsalor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.pushworks.server.rest.PushWorksBootstrap;
import com.ralsalor.common.type.DeviceStatus;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.bean.Device;
import com.ralsalor.gadgets.bean.dao.IDeviceDAO;
import com.ralsalor.test.TestProject;
import com.ralsalor.test.WebAppServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * The Cloudant store on its stand-in, which the test starts (node stubs/cloudant/server.js PORT): the push
 * service as PushWorksBootstrap builds it with the pw.db.cloudant settings, called through the started web
 * application's REST API in place of the shipped Derby one, and a runtime DAO as the Spring context wires it
 * with mfp.db.cloudant.url set.
 */
public class CloudantStoreTest {

	/**
	 * Prefix of the push REST API for the application named cloudant; call appends each resource
	 * path to it.
	 */
	private static final String API = "/imfpush/v1/apps/cloudant/";
	/**
	 * Holds setting names at even indexes and their values at the next index. Index 1 stays null
	 * until startStandIn stores the server's URL, which BeforeClass ensures happens before any
	 * test.
	 */
	private static final String[] CLOUDANT = { "url", null, "username", "admin", "password", "admin" };
	private static Process standIn;
	private static String url;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// port 0: the stand-in takes a free one, and prints its URL once it listens
		standIn = new ProcessBuilder("node", "stubs/cloudant/server.js", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// readLine blocks until the script prints its first line. It gives null if the process
		// ends first, which the assertion below reports.
		url = new BufferedReader(new InputStreamReader(standIn.getInputStream(), "UTF-8")).readLine();
		assertTrue(url, url != null && url.startsWith("http://"));
		CLOUDANT[1] = url;
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	/**
	 * Sends one request and answers the status code, a space and the body, for example "201
	 * {...}", so tests check outcomes with startsWith or contains. A body, when given, goes out as
	 * UTF-8 JSON.
	 */
	private static String call(String method, String path, String body) throws Exception {
		HttpURLConnection connection = WebAppServer.open(API + path);
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		return connection.getResponseCode() + " " + WebAppServer.body(connection);
	}

	/** Sends a message to target; answers its id once its status is COMPLETE and the simulator had it for the device's token. */
	private static String send(String alert, String target, String token, List<String> simulated) throws Exception {
		// The target is spliced in as raw JSON after the message object and starts with its own
		// comma; an empty target gives a message with no target.
		String sent = call("POST", "messages", "{\"message\":{\"alert\":\"" + alert + "\"}" + target + "}");
		// A 202 answer carries the message id, and group 1 takes its word characters.
		Matcher id = Pattern.compile("^202 .*\"messageId\":\"(\\w+)\"").matcher(sent);
		assertTrue(sent, id.find());
		// Matches a record that lists the token inside "token: [...]" and has the alert on a later
		// line. (?s) lets .* cross line breaks.
		Pattern notification = Pattern.compile("(?s).*token: \\[[^]]*" + token + ".*\n alert: " + alert + "\n.*");
		// Polls at most 100 times with 50 ms pauses, about five seconds, until a record matches
		// and the REST status reads COMPLETE in the same round.
		for (int i = 0; i < 100; i++) {
			boolean delivered = false;
			for (String record : simulated) {
				// Records with a null message are skipped, and delivered stays true once any
				// record has matched.
				delivered |= record != null && notification.matcher(record).matches();
			}
			if (delivered && call("GET", "messages/id/" + id.group(1) + "/status", null).contains("\"status\":\"COMPLETE\"")) {
				return id.group(1);
			}
			Thread.sleep(50);
		}
		throw new AssertionError(alert + " to " + token + ": " + simulated);
	}

	@Test
	public void pushServiceKeepsDevicesTagsSubscriptionsAndMessagesInCloudant() throws Exception {
		final ServletContext web = WebAppServer.start().getServletContext();
		Properties settings = new Properties();
		// The path is relative to the working directory, so the test must run from the directory
		// holding 001_com. The CLOUDANT pairs then add or override pw.db.cloudant.url, username
		// and password.
		settings.load(new FileInputStream("001_com/src/main/webapp/WEB-INF/conf/pwserver.properties"));
		for (int i = 0; i < CLOUDANT.length; i += 2) {
			settings.setProperty("pw.db.cloudant." + CLOUDANT[i], CLOUDANT[i + 1]);
		}
		// The merged settings are kept as properties text in memory, so the proxy below can hand
		// out a new stream on every getResourceAsStream call.
		final ByteArrayOutputStream file = new ByteArrayOutputStream();
		settings.store(file, null);
		// the web application's context, with these settings as its pwserver.properties
		ServletContext withCloudant = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class },
				(proxy, method, args) -> method.getName().equals("getResourceAsStream") ? new ByteArrayInputStream(file.toByteArray()) : method.invoke(web, args));
		// Keeps the service the web application already runs, so that finally can put it back
		// after the bootstrap has started its own.
		Object derby = web.getAttribute("PushService");
		PushWorksBootstrap bootstrap = new PushWorksBootstrap();
		// The mediators' logger may add records on another thread while send iterates this list,
		// which a copy-on-write list allows.
		List<String> simulated = new CopyOnWriteArrayList<String>();
		Handler simulator = new Handler() {
			public void publish(LogRecord record) {
				simulated.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// held here, so that the logger keeps its handler until the mediators' class takes it
		Logger mediators = Logger.getLogger("com.ibm.pushworks.server.notification.Mediator");
		// The handler is attached before contextInitialized, so notifications from the new service
		// are captured from the start.
		mediators.addHandler(simulator);
		bootstrap.contextInitialized(new ServletContextEvent(withCloudant));
		try {
			assertTrue(call("POST", "", null).startsWith("200"));
			// The GCM settings are stored without checking the answer; both devices below use
			// platform G.
			call("PUT", "settings/gcmConf", "{\"apiKey\":\"AIzaSyExample01\",\"senderId\":\"4711\"}");
			assertTrue(call("POST", "devices", "{\"deviceId\":\"phone\",\"token\":\"tok-phone\",\"platform\":\"G\",\"userId\":\"ann\"}").startsWith("201"));
			call("POST", "devices", "{\"deviceId\":\"tablet\",\"token\":\"tok-tablet\",\"platform\":\"G\"}");
			assertTrue(call("POST", "tags", "{\"name\":\"news\"}").startsWith("201"));
			// Only tablet subscribes to news, so the tag message must reach tok-tablet.
			assertTrue(call("POST", "subscriptions", "{\"deviceId\":\"tablet\",\"tagName\":\"news\"}").startsWith("201"));

			String toTag = send("To the tag", ",\"target\":{\"tagNames\":[\"news\"]}", "tok-tablet", simulated);
			send("To the device", ",\"target\":{\"deviceIds\":[\"phone\"]}", "tok-phone", simulated);
			// Only phone was registered with userId ann. Platform G matches both devices and is
			// checked on tok-tablet; no target reaches all devices and is checked on tok-phone.
			send("To the user", ",\"target\":{\"userIds\":[\"ann\"]}", "tok-phone", simulated);
			send("To the platform", ",\"target\":{\"platforms\":[\"G\"]}", "tok-tablet", simulated);
			send("To all", "", "tok-phone", simulated);

			String list = call("GET", "messages", null);
			// Five messages split on "messageId" give six pieces, hence the length checks of 6.
			assertTrue(list, list.startsWith("200") && list.split("\"messageId\"").length == 6 && list.contains(toTag));
			assertTrue(call("GET", "messages/id/" + toTag, null).contains("\"message\":\"{\\\"message\\\":{\\\"alert\\\":\\\"To the tag\\\"}"));
			String complete = call("GET", "messages/status/COMPLETE", null);
			assertTrue(complete, complete.split("\"messageId\"").length == 6 && complete.contains(toTag));
			// size=2 limits the page, while totalCount still counts all five complete messages.
			assertTrue(call("GET", "messages/status/COMPLETE?size=2", null).contains("\"totalCount\":5"));
			// After the delete, the message and its status both answer 404, and four messages
			// remain, which split into five pieces.
			assertTrue(call("DELETE", "messages/id/" + toTag, null).startsWith("200"));
			assertTrue(call("GET", "messages/id/" + toTag, null).startsWith("404"));
			assertTrue(call("GET", "messages/id/" + toTag + "/status", null).startsWith("404"));
			assertEquals(5, call("GET", "messages", null).split("\"messageId\"").length);
		} finally {
			// Cleanup removes the handler, destroys the new service, and puts the original service
			// back under PushService for later requests.
			mediators.removeHandler(simulator);
			bootstrap.contextDestroyed(new ServletContextEvent(withCloudant));
			web.setAttribute("PushService", derby);
		}
	}

	@Test
	public void deviceDAOStoresFindsCountsAndDeletesDevicesInCloudant() throws Exception {
		// Entering the test project lets RssBrokerUtils answer the runtime's bean factory; the
		// matching leave is in finally.
		TestProject.enter();
		for (int i = 0; i < CLOUDANT.length; i += 2) {
			System.setProperty("mfp.db.cloudant." + CLOUDANT[i], CLOUDANT[i + 1]);
		}
		DefaultListableBeanFactory beans = (DefaultListableBeanFactory) RssBrokerUtils.getBeanFactory();
		try {
			// the runtime's deviceDAO bean once more, now that the settings name Cloudant
			beans.registerBeanDefinition("cloudantDeviceDAOFactory", beans.getBeanDefinition("deviceDAOFactory"));
			// getBean builds the copied factory while the properties are set; the original
			// deviceDAOFactory definition is left as it was.
			IDeviceDAO dao = (IDeviceDAO) ((DAOFactory) beans.getBean("cloudantDeviceDAOFactory")).getDAO();
			Device device = new Device();
			device.setDeviceId("cloudant-device");
			device.setStatus(DeviceStatus.ACTIVE);
			device.setLastAccessedTime(new Timestamp(System.currentTimeMillis()));
			device.setDeviceEnvironment("android");
			dao.store(device);

			assertEquals("android", dao.getDevice("cloudant-device").getDeviceEnvironment());
			// Counts of 1 after one store require the database to hold no other device at this
			// point.
			assertEquals(1, dao.getActiveDevicesCount());
			assertEquals(1, dao.getDeviceCountAllDevices());
			dao.delete(device);
			assertNull(dao.getDevice("cloudant-device"));
			assertEquals(0, dao.getDeviceCountAllDevices());
			// a token request gives the user id to a device that tracking never stored: nothing changes
			dao.updateUserID("cloudant-device", "ann");
			assertNull(dao.getDevice("cloudant-device"));
			assertEquals(0, dao.getDeviceCountAllDevices());
		} finally {
			// Removes the copied definition and the properties, so later tests do not find them.
			beans.removeBeanDefinition("cloudantDeviceDAOFactory");
			for (int i = 0; i < CLOUDANT.length; i += 2) {
				System.clearProperty("mfp.db.cloudant." + CLOUDANT[i]);
			}
			TestProject.leave();
		}
	}
}
