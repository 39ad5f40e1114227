package com.ralsalor.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.AdapterData;
import com.ralsalor.common.type.TransactionDetails;

/**
 * Adapter archives of the test data (a folder of 001_com/src/test/resources/adapters, zipped), deployed and
 * deleted through the runtime's ProjectManagementMXBean over JMX, each in a transaction of its own, as an
 * administration server does; the runtime runs standalone, so a prepared step commits itself.
 */
public final class TestAdapters {

	private TestAdapters() {
	}

	/**
	 * The archive of a test data folder; replacements are pairs of text and its replacement in the files,
	 * such as the port of a back end that the test started.
	 */
	public static byte[] archive(String folder, String... replacements) throws Exception {
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(archive);
		File root = new File("001_com/src/test/resources/adapters", folder);
		for (File file : root.listFiles()) {
			String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			for (int i = 0; i < replacements.length; i += 2) {
				content = content.replace(replacements[i], replacements[i + 1]);
			}
			zip.putNextEntry(new ZipEntry(file.getName()));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		zip.close();
		return archive.toByteArray();
	}

	/** Deploys the archive of a test data folder; the status of the deployment. */
	public static StatusMessage deploy(String folder, String... replacements) throws Exception {
		TransactionDetails details = TestApplications.nextTransaction();
		return TestApplications.mxbean().deployAdapter(new AdapterData(archive(folder, replacements)), details).getStatusMessage();
	}

	/** Deletes a deployed adapter; the status of the deletion. */
	public static StatusMessage delete(String adapterName) throws Exception {
		TransactionDetails details = TestApplications.nextTransaction();
		StatusMessage deleted = TestApplications.mxbean().deleteAdapter(adapterName, details).getStatusMessage();
		awaitFilesRemoved(adapterName);
		return deleted;
	}

	/**
	 * Waits, up to five seconds, until a deleted adapter's sandbox, after its shutdown, has removed the adapter's
	 * unpacked files (target/resources/{name}-{sha}, ralsalor.home=target): a deployment of the same archive
	 * unpacks into the same folder.
	 */
	public static void awaitFilesRemoved(String adapterName) throws InterruptedException {
		File resources = new File("target/resources");
		for (int i = 0; i < 100; i++) {
			String[] folders = resources.list((dir, name) -> name.startsWith(adapterName + "-"));
			if (folders == null || folders.length == 0) {
				return;
			}
			Thread.sleep(50);
		}
	}

	/** The call of a procedure at /invoke; parameters is its JSON array of arguments. */
	public static HttpURLConnection invoke(String adapter, String procedure, String parameters) throws Exception {
		return WebAppServer.open("/invoke?adapter=" + adapter + "&procedure=" + procedure + "&parameters=" + URLEncoder.encode(parameters, "UTF-8"));
	}

	/** The JSON that /invoke answers, inside its secure comment. */
	public static JSONObject result(HttpURLConnection connection) throws Exception {
		String body = WebAppServer.body(connection);
		if (connection.getResponseCode() != 200) {
			throw new AssertionError(connection.getResponseCode() + " " + body);
		}
		return JSONObject.parse(body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1));
	}

	/** Uploads the archive of a test data folder through the console, as its upload form posts it; the console's answer. */
	public static String upload(String folder, String... replacements) throws Exception {
		return upload("/console/api/adapters/upload", folder + ".adapter", "application/zip", archive(folder, replacements));
	}

	/** Posts one file as the console's upload form does (multipart/form-data); the answer, which must be 200. */
	public static String upload(String path, String fileName, String contentType, byte[] content) throws Exception {
		String boundary = "----consoletest" + System.nanoTime();
		HttpURLConnection connection = WebAppServer.open(path);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = connection.getOutputStream();
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: "
				+ contentType + "\r\n\r\n").getBytes("UTF-8"));
		out.write(content);
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		String body = WebAppServer.body(connection);
		if (connection.getResponseCode() != 200) {
			throw new AssertionError(path + " " + connection.getResponseCode() + " " + body);
		}
		return body;
	}

	/** Deletes an uploaded adapter through the console. */
	public static void deleteUploaded(String adapterName) throws Exception {
		HttpURLConnection connection = WebAppServer.open("/console/api/adapters/delete/" + adapterName);
		connection.setRequestMethod("POST");
		if (connection.getResponseCode() != 204) {
			throw new AssertionError(connection.getResponseCode() + " " + WebAppServer.body(connection));
		}
		awaitFilesRemoved(adapterName);
	}
}
