/*
 * Deploys Android and Android-native application environments with a direct-update hook, GCM push
 * credentials built from the environment, and Android-specific validation. Push setup takes two
 * steps: preparePushNotifications turns the environment's sender key and id into validated
 * credentials or null, then setupPushNotifications either registers those credentials with the
 * push service or removes push when it gets null. validate runs the authenticity check first, then
 * the shared-user-id check over the security test's device-auth realms, and only then the
 * inherited validation.
 */
package com.ralsalor.applications.deployers.optimization;

import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushGcmEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushService;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.deployers.api.DirectUpdateDeployer;
import com.ralsalor.applications.deployers.api.PushNotificationDeployer;
import com.ralsalor.applications.deployers.base.MobileApplicationDeployer;
import com.ralsalor.common.lang.Version;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.ext.ProvisionedEntity;
import com.ralsalor.core.auth.impl.SecurityEntry;
import com.ralsalor.core.auth.impl.SecurityTestArray;
import com.ralsalor.core.util.Services;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AndroidDeployer extends MobileApplicationDeployer implements DirectUpdateDeployer, PushNotificationDeployer {
	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AndroidDeployer.class, RalsalorLogger.MessagesBundles.CORE);
	private static final Version MinSupportedVersion = new Version("6.3.0");
	
	protected AndroidDeployer() {
		super(Environment.ANDROID);
	}

	/**
	 * Delegates to the inherited direct-update handling and adds no Android-specific steps.
	 */
	@Override
	public void deployDirectUpdate(RalsalorApplicationEnvironmentRuntime appEnv, File deployTempDir) throws IOException {
		handleDirectUpdate(appEnv, deployTempDir);
	}
	/**
	 * Returns null when no sender key is configured, which makes setupPushNotifications remove
	 * push for the environment; a sender id on its own is not enough.
	 */
	@Override
	public PushEnvironmentInfo preparePushNotifications(RalsalorApplicationEnvironmentRuntime env) {
		String pushSenderStr = env.getAndroidPushSenderKey();
		String pushSenderId = env.getAndroidPushSenderId();
		// The platform version is parsed before the sender key is checked, so it is read even when
		// push is not configured.
		Version platformVersion = new Version(env.getPlatformVersion());
		if (pushSenderStr != null) {
			PushGcmEnvironmentInfo credentials = new PushGcmEnvironmentInfo();
			credentials.setApiKey(pushSenderStr);
			credentials.setSenderId(pushSenderId);
			credentials.setEnabled(env.isPushEnabled());
			//Sender id validation is skipped for platform versions older than 6.3.0
			if(platformVersion.isSmallerThan(MinSupportedVersion)){
				credentials.setIgnoreSenderIdValidation(true);
			}
			// Validation runs after every setter, including the optional ignore flag, and only
			// then are the credentials returned.
			credentials.validate();
			return credentials;
		}
		return null;
	}

	/**
	 * Takes the result of preparePushNotifications: non-null credentials create the push
	 * application and update its environment, while null removes push notifications for the
	 * environment.
	 */
	@Override
	public void setupPushNotifications(RalsalorApplicationEnvironmentRuntime env,PushEnvironmentInfo credentials) {
		if (credentials != null) {
			// The application is created before its environment is updated under the same
			// application name.
			createPushApplication(env);
			PushService pushService = Services.getPushService();
			pushService.updateEnvironment(getPushApplicationName(env), getPushEnvironmentName(env), credentials);
		} else {
			destroyPushNotifications(env);
		}
	}


	/**
	 * Android rules run before the inherited validate, so a shared-user-id violation throws before
	 * any inherited check runs.
	 */
	@Override
	protected void validate(RalsalorApplicationEnvironmentRuntime appEnv) {
		validatePublicKey(appEnv);
		String securityTestName = appEnv.getSecurityTest();
		if (securityTestName != null) {
			SecurityTestArray securityTestArray = Services.getLoginService().getSecurityTest(securityTestName);
			// The shared-user-id check is skipped for native apps and when the login service
			// returns no security test for the name.
			if (securityTestArray != null  && 
					! appEnv.isNativeApp()) {
				validateSharedUserId(appEnv, securityTestArray);
			}
		}
		super.validate(appEnv);
	}

	/**
	 * Throws on the first device-auth realm, other than the two built-in device realms, whose
	 * provisioned entity is not the application itself while no Android shared user id is set. For
	 * example, a realm that provisions a non-application entity fails when sharedUserId is null
	 * and passes once any sharedUserId is set.
	 */
	private void validateSharedUserId(RalsalorApplicationEnvironmentRuntime appEnv, SecurityTestArray tests) {
		for (SecurityEntry entry : tests) {
			if (entry.getType() == SecurityEntry.SecurityType.DEVICE_AUTH &&
					! entry.getName().equals("wl_deviceNoProvisioningRealm") &&
					! entry.getName().equals("wl_deviceAutoProvisioningRealm")) {
				ProvisionedEntity entity = getProvisionedEntity(appEnv, entry);
				// A realm without a provisioned-entity parameter gives null here and never fails
				// the check.
				if (entity != null && entity.getType() != ProvisionedEntity.Type.APPLICATION &&
						appEnv.getAndroidSharedUserId() == null) {
					logger.warn("validateSharedUserId", Messages.logger.missing_sharedUserId, entity.getFullName(), entry.getName());
					// The same formatted message is logged as a warning and used as the exception
					// text.
					throw new RuntimeException(logger.getFormatter().format(Messages.logger.missing_sharedUserId, entity.getFullName(), entry.getName()));
				}
			}
		}
	}

	/**
	 * Reads the realm's parameters for this application's name and parses the provisioned-entity
	 * value, returning null when that parameter is absent.
	 */
	private ProvisionedEntity getProvisionedEntity(RalsalorApplicationEnvironmentRuntime appEnv, SecurityEntry entry) {

		Map<String, String> params = Services.getLoginService().getRealmParametersFor(entry.getName(), appEnv.getName());
		String provEntity = params.get("provisioned-entity");
		if (provEntity != null) {
			return ProvisionedEntity.parse(provEntity);
		}
		return null;
	}
	/**
	 * Only warns: when the environment's security test includes an authenticity test, an empty
	 * value is reported against the descriptor file and deployment goes on.
	 */
	private void validatePublicKey(RalsalorApplicationEnvironmentRuntime appEnv){
		String securityTestRequired = appEnv.getSecurityTest();
		if (securityTestRequired != null) {
			boolean usesAuthenticity = Services.getLoginService().includesAuthenticityTest(securityTestRequired);
			if (usesAuthenticity) {
				String authenticitySharedData = "temp";
				if (StringUtils.isEmpty(authenticitySharedData)) {
					// In the pattern, doubled single quotes print literal quotes, {0} becomes the
					// descriptor file name and {1} the security test name.
					logger.warnNoExternalization("validatePublicKey", MessageFormat.format("Application security configuration (''{1}'') is configured to test application authenticity but publicSigningKey is missing from ''{0}'', application will fail at runtime unless configuration is modified", "application-descriptor.xml", securityTestRequired));
				}
				String packageName = "temp";
				if (StringUtils.isEmpty(packageName)) {
					logger.warnNoExternalization("validatePublicKey", MessageFormat.format("Application security configuration (''{1}'') is configured to test application authenticity but packageName is missing from ''{0}'', application will fail at runtime unless configuration is modified", "application-descriptor.xml", securityTestRequired));
				}
			}
		}
	}
}
