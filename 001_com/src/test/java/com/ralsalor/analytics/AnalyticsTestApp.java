package com.ralsalor.analytics;

import com.ralsalor.common.constants.Constants;
import com.ralsalor.server.util.ProjectLocal;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application started once more, under /analytics on its own database, with an analytics server: an
 * HTTP server on localhost that keeps each POST as its Authorization header, a space and its body. The
 * analytics settings (user "reporter", password "secret") and the given ones stay set until stop.
 */
final class AnalyticsTestApp {

	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final List<String> settings = new ArrayList<String>();
	private final HttpServer analytics;
	private final Server server = new Server(0);
	private final WebAppContext context = new WebAppContext("001_com/src/main/webapp", "/analytics");

	AnalyticsTestApp(String... nameValues) throws Exception {
		analytics = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		analytics.createContext("/data", exchange -> {
			received.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		analytics.start();
		File database = new File("target/derby-analytics");
		FileUtils.deleteDirectory(database);
		set("mfp.db.directory", database.getPath());
		set("wl.analytics.url", "http://127.0.0.1:" + analytics.getAddress().getPort() + "/data");
		set("wl.analytics.username", "reporter");
		set("wl.analytics.password", "secret");
		for (int i = 0; i < nameValues.length; i += 2) {
			set(nameValues[i], nameValues[i + 1]);
		}
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
	}

	private void set(String name, String value) {
		settings.add(name);
		System.setProperty(name, value);
	}

	String url(String path) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/analytics" + path;
	}

	/** Sets this application's ProjectLocal on the calling thread, as a request gets it. */
	void enter() {
		ProjectLocal.unset();
		ProjectLocal.set((ProjectLocal) context.getServletContext().getAttribute(Constants.SERVLET_PROJECT_LOCAL_ATTRIBUTE));
	}

	/** The next POST to the analytics server that contains the text, waiting up to 20 seconds for it. */
	String post(String text) throws InterruptedException {
		for (String post; (post = received.poll(20, TimeUnit.SECONDS)) != null;) {
			if (post.contains(text)) {
				return post;
			}
		}
		throw new AssertionError("nothing with " + text + " reached the analytics server");
	}

	void stop() throws Exception {
		ProjectLocal.unset();
		for (String name : settings) {
			System.clearProperty(name);
		}
		server.stop();
		analytics.stop(0);
	}
}
