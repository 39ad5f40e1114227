/*
 * Tests a Java adapter built at run time, and a JavaScript adapter's REST access, through the
 * running web application. deploy first deploys a JavaScript greeter adapter. It then compiles two
 * test-data sources with the system compiler into a temporary folder, zips them with the
 * descriptor into an in-memory archive under bin/, and deploys that archive. undeploy removes both
 * adapters. The tests request the Java adapter's resources and its documentation page, and the
 * greeter's wrapper by GET and POST, each checking the status through body().
 */
package com.ralsalor.adapters.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.AdapterDeployment;
import com.ralsalor.test.WebAppServer;

/**
 * A Java adapter (test data adapters/java, compiled here into the archive's bin/) deploys into its JAX-RS
 * sandbox and answers under /adapters/JavaLibrary/..., where the server's APIs answer from inside it; its
 * @OAuthSecurity resource asks for a token; /adapterdoc shows its API in development mode; and a JavaScript
 * adapter answers GET and POST through its generated REST wrapper.
 */
public class JavaAdapterTest {

	/**
	 * A relative path, so the tests must run with the repository root as working directory.
	 */
	private static final String SOURCES = "001_com/src/test/resources/adapters/java/";

	@BeforeClass
	public static void deploy() throws Exception {
		AdapterDeployment.deploy("greeter", 0);
		File bin = Files.createTempDirectory("javalibrary").toFile();
		// Compiles against the test's own class path so that the server APIs the sources use
		// resolve. The null streams mean the console's standard streams, and 0 means success.
		int compiled = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", bin.getPath(), "-cp", System.getProperty("java.class.path"),
				SOURCES + "adapters/library/LibraryApplication.java", SOURCES + "adapters/library/BooksResource.java");
		assertEquals(0, compiled);
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(archive);
		// The descriptor goes at the archive root and the classes under bin/ in their package
		// folders.
		zip.putNextEntry(new ZipEntry("JavaLibrary.xml"));
		zip.write(FileUtils.readFileToByteArray(new File(SOURCES + "JavaLibrary.xml")));
		for (String name : new String[] {"LibraryApplication.class", "BooksResource.class"}) {
			zip.putNextEntry(new ZipEntry("bin/adapters/library/" + name));
			zip.write(FileUtils.readFileToByteArray(new File(bin, "adapters/library/" + name)));
		}
		zip.close();
		// The class bytes are already in the archive, so the temporary folder can be removed
		// before deploy.
		FileUtils.deleteDirectory(bin);
		AdapterDeployment.deploy(archive.toByteArray());
	}

	@AfterClass
	public static void undeploy() throws Exception {
		AdapterDeployment.undeploy("JavaLibrary", "JSGreeter");
	}

	private static String body(HttpURLConnection connection, int status) throws Exception {
		String body = WebAppServer.body(connection);
		// The body is read first, so a wrong status fails with the server's answer as the message.
		assertEquals(body, status, connection.getResponseCode());
		return body;
	}

	@Test
	public void theJavaAdaptersResourcesAnswerWithTheServersApis() throws Exception {
		// Every field of the book answer is compared as text, including the true and null values.
		JSONObject book = JSONObject.parse(body(WebAppServer.open("/adapters/JavaLibrary/books/7"), 200));
		assertEquals("7", book.get("id"));
		assertEquals("true", book.get("devMode"));
		assertEquals("null", book.get("securityContext"));
		assertTrue(String.valueOf(book.get("greeting")), String.valueOf(book.get("greeting")).startsWith("Hello "));
		assertEquals("true", book.get("notification"));
		assertEquals("null", book.get("subscription"));
	}

	@Test
	public void anOAuthSecurityResourceAsksForAToken() throws Exception {
		HttpURLConnection shelf = WebAppServer.open("/adapters/JavaLibrary/books/shelf");
		// An anonymous request must be refused with 401 and a Bearer challenge.
		body(shelf, 401);
		assertTrue(shelf.getHeaderField("WWW-Authenticate"), shelf.getHeaderField("WWW-Authenticate").startsWith("Bearer"));
	}

	@Test
	public void theDocumentationShowsTheAdaptersApi() throws Exception {
		String doc = body(WebAppServer.open("/adapterdoc/JavaLibrary"), 200);
		assertTrue(doc, doc.contains("books"));
	}

	@Test
	public void aJavaScriptAdapterAnswersThroughItsRestWrapper() throws Exception {
		// params is the URL-encoded JSON array of the procedure's arguments.
		String get = body(WebAppServer.open("/adapters/JSGreeter/hello?params=" + URLEncoder.encode("[\"Ann\"]", "UTF-8")), 200);
		assertTrue(get, get.contains("Hello Ann"));
		HttpURLConnection post = WebAppServer.open("/adapters/JSGreeter/hello");
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		// Sends the same params as form data; setDoOutput must come before getOutputStream.
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		post.getOutputStream().write(("params=" + URLEncoder.encode("[\"Bob\"]", "UTF-8")).getBytes("UTF-8"));
		String posted = body(post, 200);
		assertTrue(posted, posted.contains("Hello Bob"));
	}
}
