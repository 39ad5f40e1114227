package com.ralsalor.test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web application once per test run in an embedded Jetty, from the same
 * 001_com/src/main/webapp (and its WEB-INF/web.xml and jetty-env.xml) that mvn jetty:run serves, on a free port of
 * localhost; the pages of 001_com/src/test/webapp are served beside it.
 */
public final class WebAppServer {

	public static final String CONTEXT_PATH = "/security";

	private static Server server;
	private static WebAppContext context;

	private WebAppServer() {
	}

	public static synchronized WebAppContext start() throws Exception {
		if (server == null) {
			server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			ServerSocket free = new ServerSocket(0);
			int port = free.getLocalPort();
			free.close();
			connector.setPort(port);
			server.addConnector(connector);
			// WEB-INF/jetty-env.xml's JNDI resources, as mvn jetty:run reads them
			Configuration.ClassList.setServerDefault(server).addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
					"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
			context = new WebAppContext("001_com/src/main/webapp", CONTEXT_PATH);
			context.setBaseResource(new ResourceCollection(new String[] { "001_com/src/main/webapp", "001_com/src/test/webapp" }));
			// the node processes of Node.js adapters call this server back (web.xml's entry names mvn jetty:run's port)
			new EnvEntry(context, "node/integrationUrl", "http://localhost:" + port + CONTEXT_PATH + "/nodecallback", true);
			context.setParentLoaderPriority(true);
			context.setThrowUnavailableOnStartupException(true);
			server.setHandler(context);
			server.setStopAtShutdown(true);
			server.start();
		}
		return context;
	}

	/** The base URL of the started application, for example http://127.0.0.1:PORT/security */
	public static String baseUrl() throws Exception {
		start();
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + CONTEXT_PATH;
	}

	/** Opens a connection to a path of the started application. */
	public static HttpURLConnection open(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		return connection;
	}

	/** Reads a response body, the error body included. */
	public static String body(HttpURLConnection connection) throws Exception {
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
		}
		return out.toString("UTF-8");
	}
}
