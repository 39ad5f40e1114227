/*
 * Deploys Windows 8 and Windows universal environments with WNS push support, and every instance
 * passes WINDOWS8 to the base class. preparePushNotifications turns the package SID and client
 * secret into validated credentials, and setupPushNotifications registers them or removes push
 * when none were prepared.
 */
package com.ralsalor.applications.deployers.optimization;

import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.core.api.PushWnsEnvironmentInfo;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.deployers.api.PushNotificationDeployer;
import com.ralsalor.applications.deployers.base.MobileApplicationDeployer;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.util.Services;

public class Windows8Deployer extends MobileApplicationDeployer implements PushNotificationDeployer {

	protected Windows8Deployer() {
		super(Environment.WINDOWS8);
	}

	/**
	 * Both values must be non-null; if either is missing the method returns null and setup removes
	 * push for the environment. Empty strings still pass this check.
	 */
	@Override
	public PushEnvironmentInfo preparePushNotifications(RalsalorApplicationEnvironmentRuntime env) {
		String packageSID = env.getWNSPackageSID();
		String clientSecret = env.getWNSClientSecret();
		if (packageSID != null && clientSecret != null) {
			PushWnsEnvironmentInfo credentials = new PushWnsEnvironmentInfo();
			credentials.setPackageSID(packageSID);
			credentials.setClientSecret(clientSecret);
			credentials.setEnabled(env.isPushEnabled());
			credentials.validate();
			return credentials;

		}
		return null;
	}

	@Override
	public void setupPushNotifications(RalsalorApplicationEnvironmentRuntime env, PushEnvironmentInfo credentials) {
		// Same order as the other push deployers: create the push application, then update its
		// environment with the prepared credentials.
		if (credentials != null) {
			createPushApplication(env);
			PushService pushService = Services.getPushService();
			pushService.updateEnvironment(getPushApplicationName(env), getPushEnvironmentName(env), credentials);

		} else {
			destroyPushNotifications(env);
		}
	}

}
