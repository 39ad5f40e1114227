package com.ralsalor.test;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.management.ObjectName;

import com.ralsalor.common.server.jmx.api.ProjectManagementMXBean;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.ByteArrayWrapper;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.common.type.RalsalorApplicationEnvironment;
import com.ralsalor.common.type.SkinDeploymentData;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.common.util.zip.Zipper;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.util.ProjectLocal;
import com.ralsalor.twopc.runtime.IRuntimeTransactionHandler;

/**
 * Applications for the tests: the test archive (test data applications/testapp-android) as an Android
 * application, deployed the way the administration side does it, through the runtime's
 * ProjectManagementMXBean in the platform MBean server, in a transaction that the standalone runtime
 * commits by itself.
 */
public final class TestApplications {

	private static long transactionId = System.currentTimeMillis();

	private TestApplications() {
	}

	/** A JMX client's proxy of the started runtime's ProjectManagementMXBean. */
	public static ProjectManagementMXBean mxbean() throws Exception {
		WebAppServer.start();
		ObjectName name = ManagementFactory.getPlatformMBeanServer().queryNames(
				new ObjectName(ProjectManagementMXBean.class.getPackage().getName() + ":*"), null).iterator().next();
		return JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), name, ProjectManagementMXBean.class);
	}

	/** The next transaction, following the last one that the runtime ended. */
	public static synchronized TransactionDetails nextTransaction() throws Exception {
		boolean entered = ProjectLocal.get() == null;
		if (entered) {
			TestProject.enter();
		}
		try {
			Long last = ((IRuntimeTransactionHandler) RssBrokerUtils.getBeanFactory().getBean("runtimeTransactionHandler")).getLastEndedTransaction();
			return new TransactionDetails(++transactionId, last == null ? 0 : last);
		} finally {
			if (entered) {
				TestProject.leave();
			}
		}
	}

	/** Deploys the test archive as application name (skin default) through the MXBean. */
	public static ApplicationEnvironmentId deploy(String name) throws Exception {
		assertSuccess(mxbean().deployApplication(androidApplication(name, "default"), nextTransaction()));
		return new ApplicationEnvironmentId(name, Environment.ANDROID, "1.0");
	}

	public static void assertSuccess(OperationResult result) {
		StatusMessage status = result.getStatusMessage();
		assertTrue(status.getMessage() + " " + status.getDetailedMessage(), status.successful());
	}

	/** The application with one Android environment, version 1.0, whose deployable is the test archive zipped. */
	public static RalsalorApplication androidApplication(String name, String skin) throws Exception {
		RalsalorApplicationEnvironment environment = environment(name, Environment.ANDROID, skin);
		environment.setAndroidPushSenderKey("AIzaSyExample01");
		environment.setAndroidPushSenderId("4711");
		environment.setPushEnabled(true);
		return application(name, environment);
	}

	/** The application name with the given environments. */
	public static RalsalorApplication application(String name, RalsalorApplicationEnvironment... environments) {
		RalsalorApplication application = new RalsalorApplication();
		application.setName(name);
		application.setMainFile("index.html");
		application.setEnvironments(environments);
		return application;
	}

	/** Environment env of application name, version 1.0, whose deployable is the test archive zipped, with one skin. */
	public static RalsalorApplicationEnvironment environment(String name, Environment env, String skin) throws Exception {
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		Zipper zipper = new Zipper(archive, "");
		zipper.addFolder(new File("001_com/src/test/resources/applications/testapp-android"), true);
		zipper.close();
		RalsalorApplicationEnvironment environment = new RalsalorApplicationEnvironment();
		environment.setId(new ApplicationEnvironmentId(name, env, "1.0"));
		environment.setPlatformVersion("7.0.0");
		environment.setSha("1");
		environment.setDeployable(new ByteArrayWrapper(archive.toByteArray()));
		SkinDeploymentData skinData = new SkinDeploymentData();
		skinData.setSkinName(skin);
		environment.setSkinsData(new SkinDeploymentData[] {skinData});
		return environment;
	}
}
