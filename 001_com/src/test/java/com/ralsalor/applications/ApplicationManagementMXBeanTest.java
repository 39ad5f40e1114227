/*
 * Drives application management as a JMX client would, through the MXBean that TestApplications
 * returns, then checks the runtime's side after TestProject.enter: the application service, the
 * resource files, the push service and the CA keystore. Each change passes a fresh transaction id
 * from nextTransaction and is checked with assertSuccess. The tests deploy Android, the other
 * mobile environments, the web and desktop ones, and a broken archive; each test that deploys
 * successfully deletes what it deployed.
 */
package com.ralsalor.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import com.ibm.pushworks.server.core.api.PushApnsEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushGcmEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushMpnsEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.core.api.PushSmsEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushWnsEnvironmentInfo;
import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.resources.ApplicationDirectUpdateResource;
import com.ralsalor.applications.resources.ApplicationResource;
import com.ralsalor.applications.resources.ApplicationThumbnailResource;
import com.ralsalor.common.server.jmx.api.ProjectManagementMXBean;
import com.ralsalor.common.type.ApplicationEnvironmentAccessRule;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.AuthenticityCheckRule;
import com.ralsalor.common.type.ByteArrayWrapper;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.common.type.RalsalorApplicationEnvironment;
import com.ralsalor.common.type.RalsalorApplicationRuntimeInformationModel;
import com.ralsalor.common.type.RemoteDisableAction;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.core.auth.WLKeyStoreManager;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.test.TestApplications;
import com.ralsalor.test.TestProject;

/**
 * Applications from a JMX client, through the started runtime's ProjectManagementMXBean,
 * each change in a transaction that the standalone runtime commits: archives deploy for the environments
 * that EnvironmentDeployerFactory maps, with their files, thumbnail, signed direct-update zips, push and
 * SMS settings; rules change; publish URL and runtime information answer; environments and applications
 * are deleted.
 */
public class ApplicationManagementMXBeanTest {

	@After
	public void leave() {
		// Runs even when a test fails after entering, so the next test does not start with this
		// one's project on its thread.
		TestProject.leave();
	}

	@Test
	public void deploysChangesAndDeletesAnAndroidApplication() throws Exception {
		ProjectManagementMXBean mxbean = TestApplications.mxbean();
		// The deployed environment's id, used for every later lookup and change in this test.
		ApplicationEnvironmentId id = TestApplications.deploy("mxapp");
		// Entering the project lets the service bean and the resource classes below resolve
		// against this runtime.
		TestProject.enter();
		RalsalorApplicationEnvironmentRuntime deployed = service().getApplicationEnvironment(id);
		// The folder is kept so that its removal can be checked after the environment is deleted.
		File folder = new ApplicationResource(deployed).getFile();
		assertTrue(new File(folder, "www/default/js/main.js").isFile());
		assertTrue(new ApplicationThumbnailResource("mxapp").getFile().isFile());
		// The direct-update zip of the "default" skin must hold index.html at its root and carry
		// the CA signature checked below.
		File zip = new ApplicationDirectUpdateResource(deployed, "default").getFile();
		ZipFile update = new ZipFile(zip);
		assertTrue(update.getEntry("index.html") != null);
		update.close();
		assertSignedWithTheCAKey(zip);
		PushService push = Services.getPushService();
		// Built with the same GeneralUtil rule as pushEnvironment below, from application name,
		// environment and version.
		String pushEnvironment = GeneralUtil.getDeployableName("mxapp", Environment.ANDROID, "1.0", false);
		// The GCM API key of the deployed application is found in its push environment.
		assertEquals("AIzaSyExample01", ((PushGcmEnvironmentInfo) push.getEnvironment(pushEnvironment)).getApiKey());
		assertEquals("mxapp", mxbean.getApplication("mxapp").getName());
		// The Android environment has no publish URL, as AIR has none in the web test.
		assertNull(mxbean.getPublishUrl(id));

		// Arguments: the message, the action, the download link, no localized messages and a
		// creation value of 0.
		TestApplications.assertSuccess(mxbean.setAccessRule(id,
				new ApplicationEnvironmentAccessRule("Please update", RemoteDisableAction.BLOCK, "http://localhost/get", null, 0), TestApplications.nextTransaction()));
		TestApplications.assertSuccess(mxbean.setAuthenticityCheckRule(id, AuthenticityCheckRule.BASIC, TestApplications.nextTransaction()));
		// The environment is read back after both changes, so the values come from what the
		// runtime stored.
		RalsalorApplicationEnvironment changed = mxbean.getApplication("mxapp").getEnvironments()[0];
		assertEquals(RemoteDisableAction.BLOCK, changed.getAccessRule().getAction());
		assertEquals("Please update", changed.getAccessRule().getMessage());
		assertEquals(AuthenticityCheckRule.BASIC, changed.getAuthenticityRule());

		RalsalorApplicationRuntimeInformationModel information = mxbean.getApplicationRuntimeInformation("mxapp");
		assertEquals(id, information.getEnvironments()[0].getEnvironmentId());
		// Remote disable is reported as supported, and the user authentication realm is "Default".
		assertTrue(information.getEnvironments()[0].isSupportRemoteDisable());
		assertEquals("Default", information.getEnvironments()[0].getUserAuthenticationRealm());

		// Deleting the environment alone must remove the service entry, the deployed folder and
		// the push environment; the application stays until the next call.
		TestApplications.assertSuccess(mxbean.deleteApplicationEnvironment(id, TestApplications.nextTransaction()));
		assertNull(service().getApplicationEnvironment(id));
		assertFalse(folder.exists());
		assertFalse(push.environmentExists(pushEnvironment));
		TestApplications.assertSuccess(mxbean.deleteApplication("mxapp", TestApplications.nextTransaction()));
		assertNull(mxbean.getApplication("mxapp"));
	}

	/** iPhone, Windows Phone 8, Windows 8 and BlackBerry 10: the mobile path, each with its own push credentials and the SMS gateway. */
	@Test
	public void deploysTheOtherMobileEnvironmentsWithTheirPushAndSmsSettings() throws Exception {
		RalsalorApplicationEnvironment iphone = TestApplications.environment("mxmobile", Environment.IPHONE, "default");
		// A property placeholder rather than a literal: the push environment below holds its
		// resolved value, "security".
		iphone.setIosPushSenderPassword("${wl.ca.key.alias.password}");
		iphone.setPushCertificateFileName("apns-certificate-sandbox.p12");
		iphone.setPushCertificate(new ByteArrayWrapper(new byte[] {1, 2, 3}));
		RalsalorApplicationEnvironment windowsPhone = TestApplications.environment("mxmobile", Environment.WINDOWSPHONE8, "default");
		windowsPhone.setMPNS(true);
		RalsalorApplicationEnvironment windows = TestApplications.environment("mxmobile", Environment.WINDOWS8, "default");
		windows.setWNSPackageSID("ms-app://s-1-15-2");
		windows.setWNSClientSecret("secret");
		RalsalorApplicationEnvironment blackberry = TestApplications.environment("mxmobile", Environment.BLACKBERRY10, "default");
		for (RalsalorApplicationEnvironment environment : Arrays.asList(iphone, windowsPhone, windows, blackberry)) {
			// the application's SMS gateway: an environment without one removes the application's SMS settings
			environment.setSmsGateway("localGateway");
		}
		ProjectManagementMXBean mxbean = TestApplications.mxbean();
		TestApplications.assertSuccess(mxbean.deployApplication(
				TestApplications.application("mxmobile", iphone, windowsPhone, windows, blackberry), TestApplications.nextTransaction()));

		TestProject.enter();
		PushService push = Services.getPushService();
		// The certificate's file name carries "sandbox", and the push environment is asserted to
		// be a sandbox one.
		PushApnsEnvironmentInfo apns = (PushApnsEnvironmentInfo) push.getEnvironment(pushEnvironment(Environment.IPHONE));
		assertEquals("security", apns.getPassword());
		assertTrue(apns.isSandBox());
		// Windows Phone 8 with MPNS set gets an MPNS push environment.
		assertTrue(push.getEnvironment(pushEnvironment(Environment.WINDOWSPHONE8)) instanceof PushMpnsEnvironmentInfo);
		// push is not enabled in the environment, and MPNS without a key alias keeps that
		assertFalse(push.getEnvironment(pushEnvironment(Environment.WINDOWSPHONE8)).isEnabled());
		// The WNS client secret set on the Windows 8 environment is kept in its push environment.
		assertEquals("secret", ((PushWnsEnvironmentInfo) push.getEnvironment(pushEnvironment(Environment.WINDOWS8))).getClientSecret());
		// BlackBerry 10 gets no push environment.
		assertFalse(push.environmentExists(pushEnvironment(Environment.BLACKBERRY10)));
		// The SMS settings live in one push environment per application, named with "-sms", with
		// the gateway set on every environment and the SMSConfig.xml configuration file.
		PushSmsEnvironmentInfo sms = (PushSmsEnvironmentInfo) push.getEnvironment("mxmobile-sms");
		assertEquals("localGateway", sms.getGateway());
		assertEquals("SMSConfig.xml", sms.getGatewayConfigFileName());

		for (Environment environment : Arrays.asList(Environment.IPHONE, Environment.WINDOWSPHONE8, Environment.WINDOWS8, Environment.BLACKBERRY10)) {
			RalsalorApplicationEnvironmentRuntime deployed = service().getApplicationEnvironment(new ApplicationEnvironmentId("mxmobile", environment, "1.0"));
			// The environment id is the failure message, so a failure names the environment.
			assertTrue(environment.getId(), new File(new ApplicationResource(deployed).getFile(), "www/default/index.html").isFile());
			// Only iPhone and Windows Phone 8 must have a direct-update zip for the default skin;
			// Windows 8 and BlackBerry 10 must have none.
			boolean directUpdate = environment == Environment.IPHONE || environment == Environment.WINDOWSPHONE8;
			assertEquals(environment.getId(), directUpdate, new ApplicationDirectUpdateResource(deployed, "default").getFile().isFile());
		}
		// Deleting the application also removes its push environments and its SMS environment.
		TestApplications.assertSuccess(mxbean.deleteApplication("mxmobile", TestApplications.nextTransaction()));
		assertFalse(push.environmentExists(pushEnvironment(Environment.IPHONE)));
		assertFalse(push.environmentExists("mxmobile-sms"));
	}

	/** Mobile web, desktop browser, common and AIR: the web and desktop paths, published at the web application servlet. */
	@Test
	public void deploysTheWebAndDesktopEnvironmentsWithTheirPublishUrl() throws Exception {
		ProjectManagementMXBean mxbean = TestApplications.mxbean();
		TestApplications.assertSuccess(mxbean.deployApplication(TestApplications.application("mxweb",
				TestApplications.environment("mxweb", Environment.MOBILEWEBAPP, "default"),
				TestApplications.environment("mxweb", Environment.EMBEDDED, "default"),
				TestApplications.environment("mxweb", Environment.COMMON, "default"),
				TestApplications.environment("mxweb", Environment.AIR, "default")), TestApplications.nextTransaction()));

		ApplicationEnvironmentId web = new ApplicationEnvironmentId("mxweb", Environment.MOBILEWEBAPP, "1.0");
		// The mobile web publish URL points at the application's folder under the web application
		// servlet; the URL is also the failure message.
		assertTrue(mxbean.getPublishUrl(web), mxbean.getPublishUrl(web).endsWith("/apps/services/www/mxweb/mobilewebapp/"));
		// AIR has no publish URL.
		assertNull(mxbean.getPublishUrl(new ApplicationEnvironmentId("mxweb", Environment.AIR, "1.0")));
		assertEquals(4, mxbean.getApplication("mxweb").getEnvironments().length);
		TestProject.enter();
		RalsalorApplicationEnvironmentRuntime deployed = service().getApplicationEnvironment(web);
		assertTrue(new File(new ApplicationResource(deployed).getFile(), "www/default/index.html").isFile());
		// Mobile web gets no direct-update zip.
		assertFalse(new ApplicationDirectUpdateResource(deployed, "default").getFile().exists());
		// Leaving puts the thread back as it was for the earlier MXBean calls in this test.
		TestProject.leave();
		TestApplications.assertSuccess(mxbean.deleteApplication("mxweb", TestApplications.nextTransaction()));
	}

	/** A prepare that fails leaves the runtime as it was: a deployable that is no archive, rules of an application that is not deployed. */
	@Test
	public void rejectsADeployableThatIsNoArchiveAndRulesOfNoApplication() throws Exception {
		ProjectManagementMXBean mxbean = TestApplications.mxbean();
		RalsalorApplication broken = TestApplications.androidApplication("mxbroken", "default");
		// The deployable is replaced by bytes that are not a zip, so preparing the deployment
		// fails.
		broken.getEnvironments()[0].setDeployable(new ByteArrayWrapper("no archive".getBytes()));
		OperationResult result = mxbean.deployApplication(broken, TestApplications.nextTransaction());
		// The status message text is the failure message, so an unexpected success shows what it
		// said.
		assertFalse(result.getStatusMessage().getMessage(), result.getStatusMessage().successful());
		// Nothing of the failed deployment remains.
		assertNull(mxbean.getApplication("mxbroken"));
		ApplicationEnvironmentId none = new ApplicationEnvironmentId("mxbroken", Environment.ANDROID, "1.0");
		// Rules for an id that was never deployed are refused, both the access rule and, below,
		// the authenticity rule.
		assertFalse(mxbean.setAccessRule(none, new ApplicationEnvironmentAccessRule("m", RemoteDisableAction.BLOCK, null, null, 0),
				TestApplications.nextTransaction()).getStatusMessage().successful());
		assertFalse(mxbean.setAuthenticityCheckRule(none, AuthenticityCheckRule.BASIC, TestApplications.nextTransaction()).getStatusMessage().successful());
	}

	private static ApplicationManagementService service() {
		// Looked up by BEAN_ID from the current project's bean factory, so callers enter the
		// project first.
		return (ApplicationManagementService) RssBrokerUtils.getBeanFactory().getBean(ApplicationManagementService.BEAN_ID);
	}

	private static String pushEnvironment(Environment environment) {
		return GeneralUtil.getDeployableName("mxmobile", environment, "1.0", false);
	}

	/** The zip's comment is the base64 SHA256withRSA signature of the bytes before it, made with the CA key. */
	private static void assertSignedWithTheCAKey(File zip) throws Exception {
		byte[] bytes = FileUtils.readFileToByteArray(zip);
		// The zip ends with a 2-byte comment length and a 344-byte comment; a 10,000-byte file,
		// for example, is signed over its first 9,654 bytes, with the length field at 9,654 and
		// 9,655 and the comment from 9,656 on.
		int signedLength = bytes.length - 344 - 2;
		// The comment length is little-endian, low byte first and high byte shifted by 8; << binds
		// tighter than |, so no parentheses are needed.
		assertEquals(344, (bytes[signedLength] & 0xff) | (bytes[signedLength + 1] & 0xff) << 8);
		// The certificate under alias "ca" in the CA keystore verifies the signature.
		KeyStore keyStore = ((WLKeyStoreManager) RssBrokerUtils.getBeanFactory().getBean("keyStoreManager")).getKeyStore(WLKeyStoreManager.WLKeystoreType.CA_KEYSTORE);
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(keyStore.getCertificate("ca"));
		signature.update(bytes, 0, signedLength);
		// The comment is decoded from base64 before verification.
		assertTrue(signature.verify(Base64.decodeBase64(Arrays.copyOfRange(bytes, signedLength + 2, bytes.length))));
	}
}
