package com.ralsalor.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;

import com.ibm.pushworks.server.core.api.PushGcmEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushService;
import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.resources.ApplicationDirectUpdateResource;
import com.ralsalor.applications.resources.ApplicationResource;
import com.ralsalor.applications.resources.ApplicationThumbnailResource;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.ApplicationEnvironmentAccessRule;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.AuthenticityCheckRule;
import com.ralsalor.common.type.ByteArrayWrapper;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.common.type.RalsalorApplicationEnvironment;
import com.ralsalor.common.type.RemoteDisableAction;
import com.ralsalor.common.type.SkinDeploymentData;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.common.util.zip.Zipper;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.test.TestProject;
import com.ralsalor.twopc.runtime.IRuntimeTransactionHandler;

/**
 * Jobs 1-3 of the applications, through the bean applicationManagementService of the started web
 * application, each change prepared and committed in a transaction of the runtime's handler: an
 * Android archive (test data applications/testapp-android) deploys with its files, thumbnail, signed
 * direct-update zip and push credentials; its access and authenticity rules change; its environment, and then the whole
 * application, are deleted.
 */
public class ApplicationManagementServiceTest {

	private static final ApplicationEnvironmentId ID = new ApplicationEnvironmentId("testapp", Environment.ANDROID, "1.0");
	private static long transactionId = System.currentTimeMillis();

	private ApplicationManagementService service;
	private IRuntimeTransactionHandler handler;

	@After
	public void leave() {
		TestProject.leave();
	}

	@Test
	public void deploysChangesAndDeletesAnApplication() throws Exception {
		TestProject.enter();
		service = (ApplicationManagementService) RssBrokerUtils.getBeanFactory().getBean(ApplicationManagementService.BEAN_ID);
		handler = (IRuntimeTransactionHandler) RssBrokerUtils.getBeanFactory().getBean("runtimeTransactionHandler");

		inTransaction(new Callable<StatusMessage>() {
			public StatusMessage call() throws Exception {
				return service.deployApplication(application("testapp", "default"));
			}
		});
		RalsalorApplicationEnvironmentRuntime deployed = service.getApplicationEnvironment(ID);
		File folder = new ApplicationResource(deployed).getFile();
		assertTrue(new File(folder, "www/default/js/main.js").isFile());
		assertTrue(new ApplicationThumbnailResource("testapp").getFile().isFile());
		ZipFile update = new ZipFile(new ApplicationDirectUpdateResource(deployed, "default").getFile());
		assertTrue(update.getEntry("index.html") != null);
		update.close();
		PushService push = Services.getPushService();
		String pushEnvironment = GeneralUtil.getDeployableName("testapp", Environment.ANDROID, "1.0", false);
		assertEquals("AIzaSyExample01", ((PushGcmEnvironmentInfo) push.getEnvironment(pushEnvironment)).getApiKey());

		inTransaction(new Callable<StatusMessage>() {
			public StatusMessage call() {
				return service.setApplicationAccessRule(ID, new ApplicationEnvironmentAccessRule("Please update", RemoteDisableAction.BLOCK, "http://localhost/get", null, 0));
			}
		});
		inTransaction(new Callable<StatusMessage>() {
			public StatusMessage call() {
				return service.setApplicationAuthenticityCheckRule(ID, AuthenticityCheckRule.BASIC);
			}
		});
		RalsalorApplicationEnvironmentRuntime changed = service.getApplicationEnvironment(ID);
		assertEquals(RemoteDisableAction.BLOCK, changed.getAccessRule().getAction());
		assertEquals("Please update", changed.getAccessRule().getMessage());
		assertEquals(AuthenticityCheckRule.BASIC, changed.getAuthenticityRule());

		inTransaction(new Callable<StatusMessage>() {
			public StatusMessage call() {
				return service.undeployApplicationEnvironment(ID);
			}
		});
		assertNull(service.getApplicationEnvironment(ID));
		assertFalse(folder.exists());
		assertFalse(push.environmentExists(pushEnvironment));

		inTransaction(new Callable<StatusMessage>() {
			public StatusMessage call() {
				return service.deleteApplication("testapp");
			}
		});
		assertNull(service.getApplication("testapp"));
	}

	/** A prepare that fails leaves the runtime as it was. */
	@Test
	public void rejectsAnArchiveWhoseSkinHasNoData() throws Exception {
		TestProject.enter();
		service = (ApplicationManagementService) RssBrokerUtils.getBeanFactory().getBean(ApplicationManagementService.BEAN_ID);
		StatusMessage status = service.deployApplication(application("brokenapp", "other"));
		assertFalse(status.getMessage(), status.successful());
		assertNull(service.getApplication("brokenapp"));
	}

	private void inTransaction(Callable<StatusMessage> prepare) throws Exception {
		TransactionDetails details = new TransactionDetails(++transactionId, handler.getLastEndedTransaction() == null ? 0 : handler.getLastEndedTransaction());
		handler.startTransaction(details);
		StatusMessage prepared = prepare.call();
		assertTrue(prepared.getMessage() + " " + prepared.getDetailedMessage(), prepared.successful());
		handler.endPrepare(details, true);
		StatusMessage committed = handler.commit(details);
		assertTrue(committed.getMessage() + " " + committed.getDetailedMessage(), committed.successful());
	}

	/** The application with one Android environment, whose deployable is the test archive zipped. */
	public static RalsalorApplication application(String name, String skin) throws Exception {
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		Zipper zipper = new Zipper(archive, "");
		zipper.addFolder(new File("001_com/src/test/resources/applications/testapp-android"), true);
		zipper.close();
		RalsalorApplicationEnvironment environment = new RalsalorApplicationEnvironment();
		environment.setId(new ApplicationEnvironmentId(name, Environment.ANDROID, "1.0"));
		environment.setPlatformVersion("7.0.0");
		environment.setSha("1");
		environment.setAndroidPushSenderKey("AIzaSyExample01");
		environment.setAndroidPushSenderId("4711");
		environment.setPushEnabled(true);
		environment.setDeployable(new ByteArrayWrapper(archive.toByteArray()));
		SkinDeploymentData skinData = new SkinDeploymentData();
		skinData.setSkinName(skin);
		environment.setSkinsData(new SkinDeploymentData[] {skinData});
		RalsalorApplication application = new RalsalorApplication();
		application.setName(name);
		application.setMainFile("index.html");
		application.setEnvironments(new RalsalorApplicationEnvironment[] {environment});
		return application;
	}
}
