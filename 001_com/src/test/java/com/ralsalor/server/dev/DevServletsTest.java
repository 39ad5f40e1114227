/*
 * Calls the development servlets under /dev of a deployed test application over real HTTP. The
 * application is deployed once before the first test; each test then opens GET connections through
 * WebAppServer, or form POSTs built by post, and checks status codes and parts of the body. The
 * last test switches off development mode through a system property only while it runs.
 */
package com.ralsalor.server.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsalor.test.TestApplications;
import com.ralsalor.test.WebAppServer;

/** The development servlets under /dev, over HTTP on the started web application (development mode). */
public class DevServletsTest {

	/**
	 * The same name serves as the deployed application's name and as the appId query parameter.
	 */
	private static final String APP = "servingdev";

	@BeforeClass
	public static void deploy() throws Exception {
		TestApplications.deploy(APP);
	}

	/**
	 * Parameters alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException.
	 * Only values are URL-encoded: ("xml", "<a/>") becomes xml=%3Ca%2F%3E. The request body is
	 * written and closed here, and the caller reads the response later.
	 */
	private static HttpURLConnection post(String path, String... parameters) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < parameters.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = WebAppServer.open(path);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		return connection;
	}

	@Test
	public void previewAnswersThePreviewPage() throws Exception {
		HttpURLConnection connection = WebAppServer.open("/dev/preview");
		assertEquals(200, connection.getResponseCode());
		assertTrue(WebAppServer.body(connection).contains("/apps/services/www/"));
	}

	@Test
	public void appDataAnswersTheSkinLoaderOrTheSkinsArchive() throws Exception {
		HttpURLConnection connection = WebAppServer.open("/dev/appdata?appId=" + APP + "&appVer=1.0&appEnv=android");
		assertEquals(200, connection.getResponseCode());
		String body = WebAppServer.body(connection);
		// The JSON follows a secure comment prefix, and the deployed skin "default" must be the
		// only available skin.
		assertTrue(body, body.startsWith("/*-secure-\n{") && body.contains("\"availableSkins\":[\"default\"]"));

		connection = WebAppServer.open("/dev/appdata?appId=" + APP + "&appVer=1.0&appEnv=android&skin=default");
		assertEquals(200, connection.getResponseCode());
		assertEquals("application/zip", connection.getContentType());
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(IOUtils.toByteArray(connection.getInputStream())));
		boolean index = false;
		// Every entry is read; index becomes true if any entry is named exactly index.html, that
		// is, at the archive's root.
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
			index |= entry.getName().equals("index.html");
		}
		assertTrue("the skin's archive holds index.html", index);

		// Only version 1.0 is deployed, so a request for 2.0 is rejected as bad parameters; an
		// unknown skin and a missing appEnv are rejected the same way.
		connection = WebAppServer.open("/dev/appdata?appId=" + APP + "&appVer=2.0&appEnv=android");
		assertEquals(400, connection.getResponseCode());
		assertTrue(WebAppServer.body(connection).contains("\"error\":\"BAD_PARAMS\""));
		connection = WebAppServer.open("/dev/appdata?appId=" + APP + "&appVer=1.0&appEnv=android&skin=nosuchskin");
		assertEquals(400, connection.getResponseCode());
		connection = WebAppServer.open("/dev/appdata?appId=" + APP + "&appVer=1.0");
		assertEquals(400, connection.getResponseCode());
	}

	@Test
	public void xsltTransformsTheXmlWithTheStylesheet() throws Exception {
		HttpURLConnection connection = post("/dev/xslt", "xml", "<a><b>hello</b></a>", "xsl",
				"<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
						+ "<xsl:template match=\"/\">[<xsl:value-of select=\"a/b\"/>]</xsl:template></xsl:stylesheet>");
		assertEquals(200, connection.getResponseCode());
		assertEquals("[hello]", WebAppServer.body(connection));
		// The stylesheet parameter is left out, which gives 400 rather than a transformation.
		assertEquals(400, post("/dev/xslt", "xml", "<a/>").getResponseCode());
	}

	@Test
	public void ussdAnswersAServerErrorWithoutAnEventHandler() throws Exception {
		HttpURLConnection connection = post("/dev/ussd/menu", "msisdn", "123");
		assertEquals(500, connection.getResponseCode());
		// The 500 must carry a body other than the message for an unknown dev request handler.
		assertTrue(!WebAppServer.body(connection).contains("Couldn't find dev request handler"));
	}

	@Test
	public void invokeShowsTheProcedureResult() throws Exception {
		// An unknown adapter still gives 200; the error appears only in the body.
		HttpURLConnection connection = post("/dev/invoke", "adapter", "NoSuchAdapter", "procedure", "p", "parameters", "[]");
		String body = WebAppServer.body(connection);
		assertEquals(body, 200, connection.getResponseCode());
		assertTrue(body, body.contains("Adapter 'NoSuchAdapter' does not exist"));
	}

	@Test
	public void devServletsAreRefusedOutsideDevelopmentMode() throws Exception {
		// The finally block clears the property even when an assertion fails, so the other tests
		// see it unset.
		System.setProperty("mfp.dev.mode", "false");
		try {
			HttpURLConnection connection = WebAppServer.open("/dev/preview");
			assertEquals(500, connection.getResponseCode());
			assertTrue(WebAppServer.body(connection).contains("Can not access development servlets in production mode"));
		} finally {
			System.clearProperty("mfp.dev.mode");
		}
	}
}
