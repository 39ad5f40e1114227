package com.ralsalor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job: each request carries an analytics tracking id (its own, or one the filter makes), and its network
 * event reaches the analytics server (an HTTP server on localhost) with basic authentication.
 */
public class AnalyticsFilterTest {

	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private HttpServer analytics;
	private Server server;

	@Before
	public void start() throws Exception {
		analytics = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		analytics.createContext("/data", exchange -> {
			received.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		analytics.start();
		server = new Server(0);
		WebAppContext context = new WebAppContext("001_com/src/main/webapp", "/analytics");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		File database = new File("target/derby-analytics");
		FileUtils.deleteDirectory(database);
		System.setProperty("mfp.db.directory", database.getPath());
		System.setProperty("wl.analytics.url", "http://127.0.0.1:" + analytics.getAddress().getPort() + "/data");
		System.setProperty("wl.analytics.username", "reporter");
		System.setProperty("wl.analytics.password", "secret");
		try {
			server.start();
		} finally {
			for (String name : new String[] {"mfp.db.directory", "wl.analytics.url", "wl.analytics.username", "wl.analytics.password"}) {
				System.clearProperty(name);
			}
		}
	}

	@After
	public void stop() throws Exception {
		server.stop();
		analytics.stop(0);
	}

	@Test
	public void requestsCarryTheirTrackingIdToTheAnalyticsServer() throws Exception {
		assertTrue(networkEvent("track-1").contains("\"trackingID\":\"track-1\""));
		String generated = networkEvent(null);
		assertTrue(generated, generated.matches("(?s).*\"trackingID\":\"[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\".*"));
	}

	/** Sends a request with that tracking id (or none) and answers the analytics server's post of its network event. */
	private String networkEvent(String trackingId) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/analytics/probe").openConnection();
		if (trackingId != null) {
			connection.setRequestProperty("x-wl-analytics-tracking-id", trackingId);
		}
		connection.getResponseCode();
		for (String post; (post = received.poll(10, TimeUnit.SECONDS)) != null;) {
			if (post.contains("/analytics/probe")) {
				assertEquals("Basic cmVwb3J0ZXI6c2VjcmV0", post.substring(0, post.indexOf(' ', 6)));
				return post;
			}
		}
		throw new AssertionError("no network event of the request reached the analytics server");
	}
}
