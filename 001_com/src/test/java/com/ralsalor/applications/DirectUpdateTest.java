/*
 * Each test deploys one application through the MXBean with a fresh SHA and chosen skin checksums,
 * then plays a client through TestClient that reports a skin checksum to init in the
 * x-wl-app-details header. A mismatch gets a 401 whose body carries the update link and sizes. The
 * test follows the link and compares what it gets with the sizes offered, and every test deletes
 * its application at the end.
 */
package com.ralsalor.applications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.ralsalor.common.type.Environment;
import com.ralsalor.common.type.RalsalorApplicationEnvironment;
import com.ralsalor.common.type.SkinDeploymentData;
import com.ralsalor.common.security.directupdate.ZipFileSigner;
import com.ralsalor.common.util.zip.Zipper;
import com.ralsalor.test.TestApplications;
import com.ralsalor.test.TestClient;

/**
 * Over HTTP, a client of a deployed application whose skin checksum differs from the
 * server's is offered the update by DirectUpdateAuthenticator (realm wl_directUpdateRealm of the default mobile
 * security test), gets the signed zip from DirectUpdateServlet at the offered link, and in base64 and in ranges from
 * the gadget API's updates handler; a client with the server's checksum goes on.
 */
public class DirectUpdateTest {

	/**
	 * The gadget API path of duapp's Android environment; init and updates are appended to it.
	 */
	private static final String API = "/apps/services/api/duapp/android/";

	@Test
	public void aClientWithAnotherSkinIsOfferedTheUpdateAndGetsItsZip() throws Exception {
		RalsalorApplicationEnvironment environment = TestApplications.environment("duapp", Environment.ANDROID, "default");
		environment.setSha(Long.toString(System.currentTimeMillis())); // a folder of this run, without the base64 copy of an earlier one
		SkinDeploymentData skin = environment.getSkinsData()[0];
		// The server's checksum, 1111, differs from the 123 that the client first reports, which
		// brings the offer.
		skin.setChecksum(1111L);
		skin.setUnpackedSize(2048L);
		TestApplications.assertSuccess(TestApplications.mxbean().deployApplication(TestApplications.application("duapp", environment),
				TestApplications.nextTransaction()));

		TestClient client = new TestClient("duapp");
		HttpURLConnection offer = client.send(API + "init", "x-wl-app-details", details(123));
		assertEquals(client.body, 401, offer.getResponseCode());
		assertTrue(client.body, client.body.contains("\"wl_directUpdateRealm\":{"));
		assertTrue(client.body, client.body.contains("\"skinChecksum\":1111") && client.body.contains("\"unpackedSize\":2048"));
		// The link is cut out of the JSON body with a regular expression; (?s) lets .* span line
		// breaks.
		String link = client.body.replaceAll("(?s).*\"directUpdateLink\":\"([^\"]+)\".*", "$1");
		assertTrue(link, link.endsWith("/apps/services/directUpdate/duapp/android/1.0/default"));
		long packedSize = Long.parseLong(client.body.replaceAll("(?s).*\"packedSize\":(\\d+).*", "$1"));

		// The link's path loses as many leading characters as "/security" has before TestClient
		// opens it; the zip's length must equal the offered packedSize, and it starts with "PK".
		byte[] zip = bytes(client.open(new URL(link).getPath().substring("/security".length()), "x-wl-app-details", details(123)), 200);
		assertEquals(packedSize, zip.length);
		assertEquals("PK", new String(zip, 0, 2, "ISO-8859-1"));

		// The expected base64 form: 76-character lines split by a newline, after a JSON header
		// with the encoded length and "@@@".
		String encoded = new Base64(76, new byte[] {'\n'}).encodeToString(zip);
		String base64 = "{\"fileLength\":" + encoded.length() + "}@@@" + encoded;
		HttpURLConnection range = client.open(API + "updates?skin=default&action=base64", "Range", "bytes=0-99");
		// Range bytes=0-99 gives the first 100 characters with 206, and Content-Range names the
		// full length of header plus encoded text.
		assertEquals(base64.substring(0, 100), new String(bytes(range, 206), "ISO-8859-1"));
		assertEquals("bytes 0-99/" + base64.length(), range.getHeaderField("Content-Range"));
		HttpURLConnection suffix = client.open(API + "updates?skin=default&action=getzip", "Range", "bytes=-10");
		// A suffix range of bytes=-10 gives the zip's last ten bytes.
		assertArrayEquals(Arrays.copyOfRange(zip, zip.length - 10, zip.length), bytes(suffix, 206));
		// a finished download resumed at the end gets 416; two ranges, which are not served, get the whole zip
		assertEquals(416, client.open(API + "updates?skin=default&action=getzip", "Range", "bytes=" + zip.length + "-").getResponseCode());
		assertArrayEquals(zip, bytes(client.open(API + "updates?skin=default&action=getzip", "Range", "bytes=0-1,5-9"), 200));

		// Reporting the server's checksum, 1111, lets init through with 200.
		HttpURLConnection current = client.send(API + "init", "x-wl-app-details", details(1111));
		assertEquals(client.body, 200, current.getResponseCode());
		TestApplications.assertSuccess(TestApplications.mxbean().deleteApplication("duapp", TestApplications.nextTransaction()));
	}

	/** An iPhone client still on the previous deployment gets the changes only (the delta zip), in base64 as iOS clients take it. */
	@Test
	public void aClientOnThePreviousDeploymentGetsTheDeltaInBase64OnIOS() throws Exception {
		RalsalorApplicationEnvironment environment = TestApplications.environment("dlapp", Environment.IPHONE, "default");
		environment.setSha(Long.toString(System.currentTimeMillis()));
		SkinDeploymentData skin = environment.getSkinsData()[0];
		skin.setChecksum(2222L);
		// Clients still on checksum 1111 belong to the previous deployment and are offered the
		// delta.
		skin.setPreviousDeployChecksum(1111L);
		skin.setDeltaZipBlob(deltaZip());
		TestApplications.assertSuccess(TestApplications.mxbean().deployApplication(TestApplications.application("dlapp", environment),
				TestApplications.nextTransaction()));

		TestClient client = new TestClient("dlapp");
		assertEquals(client.body, 401, client.send("/apps/services/api/dlapp/iphone/init", "x-wl-app-details", details(1111)).getResponseCode());
		String link = client.body.replaceAll("(?s).*\"directUpdateLink\":\"([^\"]+)\".*", "$1");
		// The delta link carries delta=true and the new checksum; getFile keeps this query string,
		// which getPath would drop.
		assertTrue(link, link.endsWith("/apps/services/directUpdate/dlapp/iphone/1.0/default?delta=true&checksum=2222"));
		long packedSize = Long.parseLong(client.body.replaceAll("(?s).*\"packedSize\":(\\d+).*", "$1"));

		String base64 = new String(bytes(client.open(new URL(link).getFile().substring("/security".length())), 200), "ISO-8859-1");
		// For an iPhone client the packedSize is the length of the base64 text, header included.
		assertEquals(packedSize, base64.length());
		// The zip starts after the first "@@@" and must hold main.js and nothing else.
		byte[] zip = Base64.decodeBase64(base64.substring(base64.indexOf("@@@") + 3));
		ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip));
		assertEquals("main.js", entries.getNextEntry().getName());
		assertEquals(null, entries.getNextEntry());
		TestApplications.assertSuccess(TestApplications.mxbean().deleteApplication("dlapp", TestApplications.nextTransaction()));
	}

	/** A redeployment with another SHA keeps the skin checksum of the deployment that it replaces, so that its clients get the delta. */
	@Test
	public void aRedeploymentOffersTheDeltaToClientsOfTheReplacedDeployment() throws Exception {
		RalsalorApplicationEnvironment first = TestApplications.environment("rdapp", Environment.IPHONE, "default");
		first.setSha(Long.toString(System.currentTimeMillis()));
		first.getSkinsData()[0].setChecksum(1111L);
		TestApplications.assertSuccess(TestApplications.mxbean().deployApplication(TestApplications.application("rdapp", first),
				TestApplications.nextTransaction()));
		RalsalorApplicationEnvironment second = TestApplications.environment("rdapp", Environment.IPHONE, "default");
		// Appending "2" gives a SHA that differs from the first deployment's.
		second.setSha(first.getSha() + "2");
		second.getSkinsData()[0].setChecksum(2222L);
		// No previous checksum is set here; the 1111 the client reports below comes from the
		// deployment this one replaces.
		second.getSkinsData()[0].setDeltaZipBlob(deltaZip());
		TestApplications.assertSuccess(TestApplications.mxbean().deployApplication(TestApplications.application("rdapp", second),
				TestApplications.nextTransaction()));

		TestClient client = new TestClient("rdapp");
		// The client reports the first deployment's checksum.
		assertEquals(client.body, 401, client.send("/apps/services/api/rdapp/iphone/init", "x-wl-app-details", details(1111)).getResponseCode());
		assertTrue(client.body, client.body.contains("/apps/services/directUpdate/rdapp/iphone/1.0/default?delta=true&checksum=2222"));
		TestApplications.assertSuccess(TestApplications.mxbean().deleteApplication("rdapp", TestApplications.nextTransaction()));
	}

	/** The changes of a skin: its js folder, zipped as the deployment tools zip it. */
	private static byte[] deltaZip() throws Exception {
		ByteArrayOutputStream delta = new ByteArrayOutputStream();
		// Zipper writes into memory with the signer's padding string; the folder is the test
		// application's js folder.
		Zipper zipper = new Zipper(delta, ZipFileSigner.getPaddingString());
		zipper.addFolder(new File("001_com/src/test/resources/applications/testapp-android/www/default/js"), true);
		zipper.close();
		return delta.toByteArray();
	}

	private static String details(long skinChecksum) {
		// Only skinChecksum varies; skinLoaderChecksum is sent as JSON null.
		return "{\"applicationDetails\":{\"platformVersion\":\"7.0.0\",\"skinName\":\"default\",\"skinChecksum\":" + skinChecksum + ",\"skinLoaderChecksum\":null}}";
	}

	private static byte[] bytes(HttpURLConnection connection, int status) throws Exception {
		// The status is checked before reading, since HttpURLConnection.getInputStream throws for
		// error statuses.
		assertEquals(status, connection.getResponseCode());
		InputStream in = connection.getInputStream();
		try {
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}
}
