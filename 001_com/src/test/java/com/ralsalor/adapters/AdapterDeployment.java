package com.ralsalor.adapters;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.AdapterData;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.services.api.AdapterManagementService;
import com.ralsalor.test.TestApplications;
import com.ralsalor.test.TestAdapters;
import com.ralsalor.test.TestProject;
import com.ralsalor.test.WebAppServer;
import com.ralsalor.twopc.runtime.IRuntimeTransactionHandler;

/**
 * Deploys a test adapter (a folder of 001_com/src/test/resources/adapters, zipped) through the started runtime's
 * bean adapterManagementService in a two-phase transaction of its handler, and calls its procedures through /invoke.
 */
public final class AdapterDeployment {

	private AdapterDeployment() {
	}

	/** Deploys the adapter of a test folder, where each "@PORT@" stands for the port of the back end started in the test. */
	public static void deploy(String folder, int port) throws Exception {
		deploy(archive(folder, port));
	}

	/** The archive of a test folder, where each "@PORT@" stands for the port of the back end started in the test. */
	public static byte[] archive(String folder, int port) throws Exception {
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(archive);
		for (File file : new File("001_com/src/test/resources/adapters/" + folder).listFiles()) {
			zip.putNextEntry(new ZipEntry(file.getName()));
			zip.write(FileUtils.readFileToString(file, "UTF-8").replace("@PORT@", String.valueOf(port)).getBytes("UTF-8"));
		}
		zip.close();
		return archive.toByteArray();
	}

	/** Deploys an adapter archive. */
	public static void deploy(byte[] archive) throws Exception {
		final AdapterData data = new AdapterData(archive);
		inTransaction(new Callable<StatusMessage>() {
			public StatusMessage call() {
				return ((AdapterManagementService) RssBrokerUtils.getBeanFactory().getBean("adapterManagementService")).deployAdapter(data);
			}
		});
		TestProject.leave();
	}

	/** Deletes deployed adapters, so that no other test sees them. */
	public static void undeploy(String... adapters) throws Exception {
		for (final String adapter : adapters) {
			inTransaction(new Callable<StatusMessage>() {
				public StatusMessage call() {
					return ((AdapterManagementService) RssBrokerUtils.getBeanFactory().getBean("adapterManagementService")).deleteAdapter(adapter);
				}
			});
			TestAdapters.awaitFilesRemoved(adapter);
		}
		TestProject.leave();
	}

	/** Prepares a change of the runtime and commits it in a two-phase transaction of its handler, in the runtime's project. */
	public static synchronized void inTransaction(Callable<StatusMessage> prepare) throws Exception {
		TestProject.enter();
		IRuntimeTransactionHandler handler = (IRuntimeTransactionHandler) RssBrokerUtils.getBeanFactory().getBean("runtimeTransactionHandler");
		TransactionDetails details = TestApplications.nextTransaction();
		handler.startTransaction(details);
		StatusMessage prepared = prepare.call();
		handler.endPrepare(details, prepared.successful());
		assertTrue(prepared.getMessage() + " " + prepared.getDetailedMessage(), prepared.successful());
		StatusMessage committed = handler.commit(details);
		assertTrue(committed.getMessage() + " " + committed.getDetailedMessage(), committed.successful());
	}

	/** Calls a procedure through /invoke and answers its JSON result, without the secure comment around it. */
	public static JSONObject invoke(String adapter, String procedure, String parameters) throws Exception {
		HttpURLConnection connection = WebAppServer.open("/invoke?adapter=" + adapter + "&procedure=" + procedure + "&parameters="
				+ URLEncoder.encode(parameters, "UTF-8"));
		String body = WebAppServer.body(connection);
		assertTrue(body, connection.getResponseCode() == 200);
		return JSONObject.parse(body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1));
	}
}
