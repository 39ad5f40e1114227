/*
 * Holds the deployment logic shared by the iPhone and iPad deployers: direct update delegates to
 * the base class, push uses APNs credentials, and validation adds an authenticity warning step.
 * preparePushNotifications builds and validates credentials only when a sender password is set,
 * and setupPushNotifications either registers them with the push service or removes push when it
 * gets null. validate finishes with the inherited checks.
 */
package com.ralsalor.applications.deployers.optimization;

import com.ibm.pushworks.server.core.api.PushApnsEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushService;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.deployers.api.DirectUpdateDeployer;
import com.ralsalor.applications.deployers.api.PushNotificationDeployer;
import com.ralsalor.applications.deployers.base.MobileApplicationDeployer;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.core.util.Services;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

public abstract class IOSDeployer extends MobileApplicationDeployer implements DirectUpdateDeployer, PushNotificationDeployer {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(IOSDeployer.class, RalsalorLogger.MessagesBundles.CORE);

	protected IOSDeployer(Environment environment) {
		super(environment);
	}

	@Override
	public void deployDirectUpdate(RalsalorApplicationEnvironmentRuntime appEnv, File deployTempDir) throws IOException {

		handleDirectUpdate(appEnv, deployTempDir);
	}

	/**
	 * A null or empty password returns null, so setupPushNotifications removes push for the
	 * environment; a certificate on its own is not enough.
	 */
	@Override
	public PushEnvironmentInfo preparePushNotifications(RalsalorApplicationEnvironmentRuntime env) {
		String password = env.getIosPushSenderPassword();

		if (!StringUtils.isEmpty(password)) {
			if (GeneralUtil.hasVariableInPassword(password)) {
				// The key drops the first two characters and the last one, so a value of
				// "${apnsPass}" looks up the configuration property apnsPass, and that property's
				// value replaces the password.
				String key = password.substring(2, password.length() - 1);
				password = RalsalorConfiguration.getInstance().getStringProperty(key);
			}

			logger.debug("preparePushNotifications()", "The password for env " + env.getId() + " is not empty");
			String certificateFileName = env.getPushCertificateFileName();
			logger.debug("preparePushNotifications()", "The certificate filename for env " + env.getId() + " is " + certificateFileName);
			// getPushCertificate() must return an object here; a null or zero-length blob is only
			// logged, and building the credentials continues.
			byte[] fileBlob = env.getPushCertificate().getData();
			if (fileBlob == null) {
				logger.debug("preparePushNotifications()", "The file blob for certificate is null");
			} else if (fileBlob.length == 0) {
				logger.debug("preparePushNotifications()", "The file blob for certificate is zero length");
			}

			// Sandbox mode depends only on the file name: a name containing
			// "apns-certificate-sandbox.p12" sets the flag, while any other name, or no name,
			// leaves it false.
			boolean isSandBox = certificateFileName != null && certificateFileName.contains("apns-certificate-sandbox.p12");

			PushApnsEnvironmentInfo credentials = new PushApnsEnvironmentInfo();
			credentials.setPassword(password);
			credentials.setCertificateBlob(fileBlob);
			credentials.setCertificate(certificateFileName);
			credentials.setSandBox(isSandBox);
			credentials.setEnabled(env.isPushEnabled());
			// Validation sees the resolved password, not the raw variable reference.
			credentials.validate();
			return credentials;
		}
		return null;
	}

	/**
	 * Non-null credentials create the push application and then update its environment; null
	 * removes push notifications for the environment.
	 */
	@Override
	public void setupPushNotifications(RalsalorApplicationEnvironmentRuntime env, PushEnvironmentInfo credentials) {
		if (credentials != null) {
			createPushApplication(env);
			PushService pushService = Services.getPushService();
			pushService.updateEnvironment(getPushApplicationName(env), getPushEnvironmentName(env), credentials);

		} else {
			destroyPushNotifications(env);
		}
	}

	/**
	 * Only warns: when the security test includes an authenticity test, an empty bundle or
	 * application id is reported against the descriptor file, and the inherited validation runs
	 * afterwards.
	 */
	@Override
	protected void validate(RalsalorApplicationEnvironmentRuntime appEnv) {
		String securityTestRequired = appEnv.getSecurityTest();
		if (securityTestRequired != null) {
			boolean usesAuthenticity = Services.getLoginService().includesAuthenticityTest(securityTestRequired);
			if (usesAuthenticity) {
				String authenticityBundleID = "temp";
				if (StringUtils.isEmpty(authenticityBundleID)) {
					logger.warnNoExternalization("validate", MessageFormat.format("Application security configuration (''{1}'') is configured to test application authenticity but bundle id is missing from ''{0}'', application will fail at runtime unless configuration is modified", "application-descriptor.xml", securityTestRequired));
				}
				String appid = "temp";
				if (StringUtils.isEmpty(appid)) {
					logger.warnNoExternalization("validate", MessageFormat.format("Application security configuration (''{1}'') is configured to test application authenticity but application id is missing from ''{0}'', application will fail at runtime unless configuration is modified", "application-descriptor.xml", securityTestRequired));
				}
			}

		}

		super.validate(appEnv);
	}
}
