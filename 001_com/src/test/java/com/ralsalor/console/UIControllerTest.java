/*
 * Exercises the console UI endpoints of the running web application over plain HTTP. getJson
 * fetches one path under /console/api/ui/, checks for a 200 status and a JSON content type, and
 * parses the body. Before each test, any existing server log is moved aside. After each test, the
 * test's log is deleted, the original is moved back, and the log folders are removed, so every
 * test starts with no log file. One test writes a four-line log and asks for a three-line tail;
 * the other relies on the log being absent to get 404.
 */
package com.ralsalor.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ralsalor.test.WebAppServer;

/** The console's UI data over HTTP from RESTEasy: server version, log tail, bit.ly credentials, analytics path. */
public class UIControllerTest {

	/** The log that the code reads, relative to the server's working directory; one that is there already is set aside meanwhile. */
	private static final File LOG = new File("../log/server/server.log");
	private static final File ASIDE = new File("../log/server/server.log.aside");

	@Before
	public void setTheLogAside() throws Exception {
		if (LOG.exists()) {
			// moveFile refuses a destination that already exists, so this needs ASIDE to be absent
			// when a test starts.
			FileUtils.moveFile(LOG, ASIDE);
		}
	}

	@After
	public void restoreTheLog() throws Exception {
		// File.delete just returns false when no log was written, as in the 404 test.
		LOG.delete();
		if (ASIDE.exists()) {
			FileUtils.moveFile(ASIDE, LOG);
		}
		// the folders go only when nothing else is in them
		LOG.getParentFile().delete();
		LOG.getParentFile().getParentFile().delete();
	}

	private static JSONObject getJson(String path) throws Exception {
		HttpURLConnection connection = WebAppServer.open("/console/api/ui/" + path);
		assertEquals(path, 200, connection.getResponseCode());
		// The path doubles as the assertion message, so a failure names the endpoint; startsWith
		// still accepts a charset parameter after the media type.
		assertTrue(path, connection.getContentType().startsWith("application/json"));
		return JSONObject.parse(WebAppServer.body(connection));
	}

	@Test
	public void answersTheConsoleUIData() throws Exception {
		JSONObject version = getJson("serverVersion");
		// The version must be dotted digits with at least one dot: "7.1.0" matches, a bare "7"
		// does not.
		assertTrue(String.valueOf(version), String.valueOf(version.get("serverVersion")).matches("\\d+(\\.\\d+)+"));
		assertTrue(version.get("MBS") instanceof Boolean);
		JSONObject bitly = getJson("bitly");
		// containsKey checks only that the keys are written, so null credentials still pass.
		assertTrue("the model is written by the JSON provider: " + bitly, bitly.containsKey("username") && bitly.containsKey("apiKey"));
		assertTrue(getJson("analyticsConsolePath").containsKey("consolePath"));

		FileUtils.writeStringToFile(LOG, "line one\nline two\nline three\nline four\n", "UTF-8");
		// With four lines written, a tail of 3 is two, three and four, which is why line one must
		// be missing.
		HttpURLConnection connection = WebAppServer.open("/console/api/ui/serverlog/3");
		String tail = WebAppServer.body(connection);
		assertEquals(tail, 200, connection.getResponseCode());
		assertTrue(tail, tail.contains("line three\nline four"));
		assertFalse(tail, tail.contains("line one"));
	}

	@Test
	public void aMissingServerLogIsNotFound() throws Exception {
		// The log was moved aside in setup and nothing wrote a new one, so the endpoint finds no
		// file.
		assertEquals(404, WebAppServer.open("/console/api/ui/serverlog/3").getResponseCode());
	}
}
