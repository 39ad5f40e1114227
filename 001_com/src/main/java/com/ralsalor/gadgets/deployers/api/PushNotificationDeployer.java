package com.ralsalor.gadgets.deployers.api;

import com.ralsalor.gadgets.bean.GadgetApplication;

/**
 * A deployer that registers the applications it deploys with a push notification mediator.
 */
public interface PushNotificationDeployer {

	void setupPushNotifications(GadgetApplication app, boolean updateDB);

	void destroyPushNotifications(GadgetApplication app);
}
