/*
 * Starts a second copy of the web application under /smsgateway with its own database directory
 * and push.simulationMode=false. Gateway "local" of SMSConfig.xml points at an in-process HTTP
 * server. The test checks that a notifyUser call to PushNews makes the runtime request that
 * server's /send with user, phone and text. Properties and the config file are set before the
 * server starts, and the finally clears them, deletes the file and stops both servers.
 */
package com.ralsalor.integration.notification;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.JMX;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

import com.ralsalor.common.server.jmx.api.ProjectManagementMXBean;
import com.ralsalor.common.type.AdapterData;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.test.TestAdapters;
import com.ralsalor.test.TestApplications;
import com.sun.net.httpserver.HttpServer;

/**
 * An adapter's notification reaches a phone through its application's SMS gateway (an HTTP server of the test,
 * the gateway "local" of conf/SMSConfig.xml) when the runtime runs with push.simulationMode=false, set as a user sets
 * it: the web application started once more, under /smsgateway on its own database, with the setting as a system
 * property; the application and the adapter PushNews (test data) are deployed through its MXBean.
 */
public class SMSGatewayTest {

	@Test
	public void anAdaptersNotificationReachesThePhoneThroughTheGatewayWithoutSimulation() throws Exception {
		List<String> sent = new CopyOnWriteArrayList<String>();
		// Port 0 picks a free port, which is written into the config below.
		HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Records each request's query string and answers 200 with no body.
		gateway.createContext("/send", exchange -> {
			sent.add(exchange.getRequestURI().getQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		gateway.start();
		File config = new File("target/test-classes/conf/SMSConfig.xml");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), ("<c:config xmlns:c=\"http://www.ralsalor.com/sms/config\"><gateway id=\"local\" hostname=\"localhost\" port=\""
				+ gateway.getAddress().getPort() + "\" programName=\"send\"><parameter name=\"user\" value=\"news\"/></gateway></c:config>").getBytes("UTF-8"));
		File database = new File("target/derby-smsgateway");
		// Emptied first, so every run starts with a fresh database.
		FileUtils.deleteDirectory(database);
		System.setProperty("mfp.db.directory", database.getPath());
		System.setProperty("push.simulationMode", "false");
		Server server = new Server(0);
		WebAppContext context = new WebAppContext("001_com/src/main/webapp", "/smsgateway");
		// The parent class loader comes first, so the web application shares the test's classes
		// and class path, where conf/SMSConfig.xml was just written.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		try {
			server.start();
			// A proxy for the MXBean registered on the platform MBean server under
			// type=RalsalorRuntime,name=smsgateway.
			ProjectManagementMXBean mxbean = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName(
					ProjectManagementMXBean.class.getPackage().getName() + ":type=RalsalorRuntime,name=smsgateway"), ProjectManagementMXBean.class);
			RalsalorApplication application = TestApplications.androidApplication("smsnews", "default");
			application.getEnvironments()[0].setSmsGateway("local");
			application.getEnvironments()[0].setSmsEnabled(true);
			TestApplications.assertSuccess(mxbean.deployApplication(application, new TransactionDetails(1, 0)));
			TestApplications.assertSuccess(mxbean.deployAdapter(new AdapterData(TestAdapters.archive("PushNews")), new TransactionDetails(2, 1)));

			// Jetty also listened on port 0; the real port is read from its first connector.
			String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/smsgateway";
			// userName ties the phone to dora, so notifyUser for dora targets this number.
			String subscribed = IOUtils.toString(new URL(base + "/subscribeSMS?appId=smsnews-android-1.0&eventSource=PushNews.breaking&phoneNumber=5550123&userName=dora"), "UTF-8");
			assertTrue(subscribed, subscribed.contains("\"isSuccessful\":\"true\""));
			String notified = IOUtils.toString(new URL(base + "/invoke?adapter=PushNews&procedure=notifyUser&parameters="
					+ URLEncoder.encode("[\"dora\",\"Road closed\"]", "UTF-8")), "UTF-8");
			assertTrue(notified, notified.contains("\"sent\":true"));
			// Waits about 5 seconds for the first request to reach the gateway.
			for (int i = 0; i < 100 && sent.isEmpty(); i++) {
				Thread.sleep(50);
			}
			// The exact query: user from the gateway's parameter, the phone as given, and the text
			// form-encoded, "Road closed" becoming "Road+closed".
			assertTrue(sent.toString(), sent.contains("user=news&to=5550123&text=Road+closed"));
		} finally {
			System.clearProperty("mfp.db.directory");
			System.clearProperty("push.simulationMode");
			config.delete();
			server.stop();
			gateway.stop(0);
		}
	}
}
