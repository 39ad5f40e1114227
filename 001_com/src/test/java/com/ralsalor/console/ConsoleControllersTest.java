/*
 * Exercises the console's REST API over HTTP through local get and post helpers that assert the
 * expected status and return the body. Adapters are uploaded with TestAdapters, checked through
 * the invoke servlet and their REST wrapper, listed, read, exported as a zip and deleted. An
 * application archive is zipped from test resources, uploaded, then changed and removed by its
 * environment id. Each test that deploys something deletes it again.
 */
package com.ralsalor.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.util.zip.Zipper;
import com.ralsalor.test.TestAdapters;
import com.ralsalor.test.WebAppServer;

/**
 * The console over HTTP: an adapter archive and an application archive (test data
 * adapters/Greetings and applications/testapp-android, as the console's upload receives them) are
 * uploaded, listed, read, changed, exported and deleted through the adapters and applications controllers.
 */
public class ConsoleControllersTest {

	/**
	 * Controller roots; the action and then a name or environment id are appended, e.g.
	 * get/testapp.
	 */
	private static final String ADAPTERS = "/console/api/adapters/";
	private static final String APPLICATIONS = "/console/api/applications/";

	@Test
	public void uploadsListsExportsAndDeletesAnAdapter() throws Exception {
		// Uploads the Greetings test adapter as ConsoleGreetings, the replacement text marking
		// hello wl_unprotected.
		String uploaded = TestAdapters.upload("Greetings", "Greetings", "ConsoleGreetings", "name=\"hello\"", "name=\"hello\" securityTest=\"wl_unprotected\"");
		// Success is recognized by severity SUCCESS being the first field of the JSON answer.
		assertTrue(uploaded, uploaded.startsWith("{\"severity\":\"SUCCESS\""));
		assertTrue(hello().contains("Hello, Ann"));
		// its REST wrapper (without a token where the procedure is unprotected), as the MXBean's deployment builds it
		assertTrue(get("/adapters/ConsoleGreetings/hello?params=%5B%22Bob%22%5D", 200).contains("Hello, Bob"));

		assertTrue(get(ADAPTERS + "all", 200).contains("\"name\":\"ConsoleGreetings\""));
		JSONObject adapter = JSONObject.parse(get(ADAPTERS + "get/ConsoleGreetings", 200));
		// The procedure names come in order and include whoAmI from the archive as well as hello.
		assertEquals("[\"hello\",\"whoAmI\"]", String.valueOf(adapter.get("procedures")));

		HttpURLConnection export = WebAppServer.open(ADAPTERS + "export/ConsoleGreetings");
		assertEquals(200, export.getResponseCode());
		// The export is a download named after the adapter, with the .adapter extension.
		assertEquals("attachment;filename=ConsoleGreetings.adapter", export.getHeaderField("Content-Disposition"));
		ZipInputStream exported = new ZipInputStream(new ByteArrayInputStream(IOUtils.toByteArray(export.getInputStream())));
		String entries = "";
		// Collects the entry names separated by spaces; only the presence of the descriptor and of
		// the implementation file is checked.
		for (ZipEntry entry; (entry = exported.getNextEntry()) != null;) {
			entries += entry.getName() + " ";
		}
		assertTrue(entries, entries.contains("Greetings.xml") && entries.contains("Greetings-impl.js"));

		// Delete answers 204; afterwards invoke still answers 200, but with a does-not-exist
		// message.
		post(ADAPTERS + "delete/ConsoleGreetings", "", 204);
		assertFalse(get(ADAPTERS + "all", 200).contains("ConsoleGreetings"));
		assertTrue(hello().contains("Adapter 'ConsoleGreetings' does not exist"));
	}

	@Test
	public void keepsTheArchiveOfAnAdapterWhoseNameBeginsWithAnother() throws Exception {
		// PrefixGreetingsTwo is uploaded first; deleting PrefixGreetings, whose name is a prefix
		// of it, must leave the longer name's archive exportable. The finally removes it even when
		// an assertion fails.
		TestAdapters.upload("Greetings", "Greetings", "PrefixGreetingsTwo");
		TestAdapters.upload("Greetings", "Greetings", "PrefixGreetings");
		try {
			assertEquals(200, WebAppServer.open(ADAPTERS + "export/PrefixGreetingsTwo").getResponseCode());
			post(ADAPTERS + "delete/PrefixGreetings", "", 204);
			assertEquals(200, WebAppServer.open(ADAPTERS + "export/PrefixGreetingsTwo").getResponseCode());
		} finally {
			post(ADAPTERS + "delete/PrefixGreetingsTwo", "", 204);
		}
	}

	private static String hello() throws Exception {
		// parameters is the URL-encoded JSON array ["Ann"].
		return get("/invoke?adapter=ConsoleGreetings&procedure=hello&parameters=%5B%22Ann%22%5D", 200);
	}

	@Test
	public void uploadsChangesAndDeletesAnApplication() throws Exception {
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		// Zips the testapp-android folder from the test resources into memory, to be uploaded as
		// consoleapp.wlapp.
		Zipper zipper = new Zipper(archive, "");
		zipper.addFolder(new File("001_com/src/test/resources/applications/testapp-android"), true);
		zipper.close();
		String uploaded = TestAdapters.upload(APPLICATIONS + "upload", "consoleapp.wlapp", "application/zip", archive.toByteArray());
		assertTrue(uploaded, uploaded.contains("\"key\":\"deployed\"") && uploaded.contains("\"severity\":\"SUCCESS\""));

		JSONObject application = JSONObject.parse(get(APPLICATIONS + "get/testapp", 200));
		JSONObject environment = (JSONObject) ((JSONArray) application.get("environments")).get(0);
		assertEquals("android", environment.get("environment"));
		// The environment's numeric id, not the application name, addresses the binary, publish
		// URL, lock, access rule and environment delete calls below.
		long id = ((Number) environment.get("id")).longValue();
		assertTrue(get(APPLICATIONS + "all", 200).contains("\"name\":\"testapp\""));

		HttpURLConnection thumbnail = WebAppServer.open(APPLICATIONS + "thumbnail/testapp");
		assertEquals(200, thumbnail.getResponseCode());
		// Only the thumbnail's byte count is compared with the resource file.
		assertEquals(FileUtils.readFileToByteArray(new File("001_com/src/test/resources/applications/testapp-android/meta/thumbnail.png")).length,
				IOUtils.toByteArray(thumbnail.getInputStream()).length);
		assertEquals("not a real apk: the binary the console hands out\n", get(APPLICATIONS + "getBinaryApp/" + id, 200));
		// only mobile web and embedded applications are published at a URL
		assertEquals("", get(APPLICATIONS + "getPublishUrl/" + id, 204));

		// setVersionLock answers 204, and the lock then shows as versionLocked true in the
		// application JSON.
		post(APPLICATIONS + "setVersionLock/" + id, "lock=true", 204);
		assertTrue(get(APPLICATIONS + "get/testapp", 200).contains("\"versionLocked\":true"));
		// an unknown locale in the messages of an access rule is refused
		String refused = post(APPLICATIONS + "setAccessRule/" + id, "action=block&message=Blocked&downloadLink=&multiLanguageMessagesJSON="
				+ java.net.URLEncoder.encode("[{\"locale\":\"xx_\",\"message\":\"m\"}]", "UTF-8"), 200);
		// The refused rule still answers 200; the refusal shows only as severity ERROR in the
		// body.
		assertTrue(refused, refused.contains("\"severity\":\"ERROR\""));

		// Deleting the environment leaves the application with an empty environments array;
		// deleting the application then leaves the list empty.
		post(APPLICATIONS + "deleteGadgetApplication/" + id, "", 204);
		assertEquals("[]", String.valueOf(JSONObject.parse(get(APPLICATIONS + "get/testapp", 200)).get("environments")));
		post(APPLICATIONS + "delete/testapp", "", 204);
		assertEquals("[]", get(APPLICATIONS + "all", 200).trim());
	}

	@Test
	public void parsesTheMessagesOfAnAccessRuleFromCSV() throws Exception {
		// The CSV's first row has an empty locale and becomes the default message; each other row
		// becomes a locale message with its language name, fr giving French.
		String parsed = TestAdapters.upload(APPLICATIONS + "parseCSV", "messages.csv", "text/csv", ",Please update\nfr,Mettez a jour\n".getBytes("UTF-8"));
		JSONObject messages = JSONObject.parse(parsed);
		assertEquals("Please update", messages.get("defaultMessage"));
		JSONObject french = (JSONObject) ((JSONArray) messages.get("localeMessages")).get(0);
		assertEquals("fr", french.get("locale"));
		assertEquals("French", french.get("language"));
		assertEquals("Mettez a jour", french.get("message"));
	}

	private static String get(String path, int status) throws Exception {
		// The body is read before the status is checked, so a failed assertion reports path and
		// body.
		HttpURLConnection connection = WebAppServer.open(path);
		String body = WebAppServer.body(connection);
		assertEquals(path + " " + body, status, connection.getResponseCode());
		return body;
	}

	/**
	 * Sends form as a urlencoded POST body; the stream is not closed here, and the request goes
	 * out once the response is read.
	 */
	private static String post(String path, String form, int status) throws Exception {
		HttpURLConnection connection = WebAppServer.open(path);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.getOutputStream().write(form.getBytes("UTF-8"));
		String body = WebAppServer.body(connection);
		assertEquals(path + " " + body, status, connection.getResponseCode());
		return body;
	}
}
