/*
 * Deploys the mobilewebapp environment of servingweb from a zipped copy of the testapp-web
 * resources, plus a generated big.css. Files are then fetched over HTTP through get, which can add
 * Accept-Encoding and Accept-Language headers. The tests check that a large file comes gzipped and
 * a small one does not, and that the bare path redirects to default/index.html. They also check
 * that ralsalor.js starts with the client messages of a matching or preferred language. Finally,
 * WEB-INF, META-INF in any case and padded parent segments must be refused.
 */
package com.ralsalor.gadgets.serving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.ByteArrayWrapper;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.common.util.zip.Zipper;
import com.ralsalor.test.TestApplications;
import com.ralsalor.test.WebAppServer;

/**
 * A web application's www files, as /apps/services/www/&lt;app&gt;/mobilewebapp/... serves them over HTTP: the
 * test archive applications/testapp-web with a large style sheet, deployed through the MXBean.
 */
public class WebApplicationServletTest {

	private static final String APP = "servingweb";
	private static final String ROOT = "/apps/services/www/" + APP + "/mobilewebapp/";

	@BeforeClass
	public static void deploy() throws Exception {
		// The folder is deleted first so files left from an earlier run do not end up in the
		// archive.
		File folder = new File("target/" + APP);
		FileUtils.deleteDirectory(folder);
		FileUtils.copyDirectory(new File("001_com/src/test/resources/applications/testapp-web"), folder);
		// 300 copies of a 20-character line give a 6000-character style sheet, large enough to be
		// served gzipped.
		FileUtils.writeStringToFile(new File(folder, "www/default/big.css"), StringUtils.repeat("body { margin: 0; }\n", 300), "UTF-8");
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		Zipper zipper = new Zipper(archive, "");
		zipper.addFolder(folder, true);
		zipper.close();
		RalsalorApplication application = TestApplications.androidApplication(APP, "default");
		// Accept-Language ja matches neither de nor fr, yet the answer still holds the French
		// messages. fr-CA is answered as fr.
		application.setLanguagePreferences("de, fr");
		// The environment becomes MOBILEWEBAPP version 1.0, which matches the mobilewebapp segment
		// of ROOT.
		application.getEnvironments()[0].setId(new ApplicationEnvironmentId(APP, Environment.MOBILEWEBAPP, "1.0"));
		application.getEnvironments()[0].setDeployable(new ByteArrayWrapper(archive.toByteArray()));
		TestApplications.assertSuccess(TestApplications.mxbean().deployApplication(application, TestApplications.nextTransaction()));
	}

	/**
	 * A null header argument leaves that request header unset.
	 */
	private static HttpURLConnection get(String path, String acceptEncoding, String acceptLanguage) throws Exception {
		HttpURLConnection connection = WebAppServer.open(ROOT + path);
		if (acceptEncoding != null) {
			connection.setRequestProperty("Accept-Encoding", acceptEncoding);
		}
		if (acceptLanguage != null) {
			connection.setRequestProperty("Accept-Language", acceptLanguage);
		}
		return connection;
	}

	@Test
	public void servesTheFilesGzippedWhenLargeAndRedirectsTheBarePathToTheMainFile() throws Exception {
		HttpURLConnection connection = get("default/index.html", "gzip", null);
		assertEquals(200, connection.getResponseCode());
		// index.html is small, so it comes without Content-Encoding even though gzip is accepted.
		assertNull(connection.getHeaderField("Content-Encoding"));
		assertTrue(WebAppServer.body(connection).contains("<title>testapp</title>"));

		connection = get("default/big.css", "gzip", null);
		assertEquals(200, connection.getResponseCode());
		assertEquals("gzip", connection.getHeaderField("Content-Encoding"));
		// The decompressed text must equal the generated 6000 characters exactly.
		String css = IOUtils.toString(new GZIPInputStream(connection.getInputStream()), "UTF-8");
		assertEquals(StringUtils.repeat("body { margin: 0; }\n", 300), css);
		// Without Accept-Encoding the same file comes uncompressed with the same text.
		connection = get("default/big.css", null, null);
		assertNull(connection.getHeaderField("Content-Encoding"));
		assertEquals(css, WebAppServer.body(connection));

		// The empty path answers 302 with a Location that ends in the main file's full path.
		connection = get("", null, null);
		assertEquals(302, connection.getResponseCode());
		assertTrue(connection.getHeaderField("Location"), connection.getHeaderField("Location").endsWith(ROOT + "default/index.html"));
		assertEquals(404, get("default/missing.js", null, null).getResponseCode());
	}

	@Test
	public void prependsTheClientMessagesOfTheRequestedLanguageToTheFrameworkScript() throws Exception {
		String script = WebAppServer.body(get("default/common/js/ralsalor.js", null, "fr-CA, en;q=0.5"));
		assertTrue(script, script.startsWith("var WL = WL ? WL : {};WL.ClientMessages = {"));
		assertTrue(script, script.contains("\"loading\":\"Chargement...\"") && script.contains("WL.ClientMessages.lang = \"fr\";"));
		assertTrue(script, script.endsWith("WL.Client = { messages: WL.ClientMessages };\n"));
		script = WebAppServer.body(get("default/common/js/ralsalor.js", null, "ja"));
		assertTrue(script, script.contains("\"loading\":\"Chargement...\""));
	}

	@Test
	public void refusesWebInfMetaInfAndParentSegments() throws Exception {
		assertEquals(403, get("default/WEB-INF/web.xml", null, null).getResponseCode());
		assertEquals(403, get("default/meta-inf/MANIFEST.MF", null, null).getResponseCode());
		// Spaces around the parent segment answer 400, while the WEB-INF and meta-inf paths above
		// answer 403.
		assertEquals(400, get("default/%20..%20/index.html", null, null).getResponseCode());
	}
}
