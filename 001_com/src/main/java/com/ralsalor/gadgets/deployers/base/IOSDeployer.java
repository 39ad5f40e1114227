/*
 * Adds iOS direct update and Apple push registration on top of the mobile deployer. Push setup
 * picks exactly one APNS certificate from the application's meta folder and registers it together
 * with the sender password. If no password is configured, push is torn down instead.
 */
package com.ralsalor.gadgets.deployers.base;

import com.ralsalor.common.lang.Pair;
import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.deployers.api.DirectUpdateDeployer;
import com.ralsalor.gadgets.deployers.api.PushNotificationDeployer;
import com.ralsalor.gadgets.resource.ApplicationMetaResource;
import com.ralsalor.integration.notification.Dispatcher;
import com.ralsalor.integration.notification.MediatorType;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public abstract class IOSDeployer extends MobileApplicationDeployer implements DirectUpdateDeployer, PushNotificationDeployer {

	protected IOSDeployer(Environment environment) {
		super(environment);
	}

	/**
	 * deploy calls this only for non-native apps, passing the deployed folder even though the
	 * parameter is named deployTempDir.
	 */
	@Override
	public void deployDirectUpdate(GadgetApplication gadgetApplication, File deployTempDir) throws IOException {
		handleDirectUpdate(gadgetApplication, deployTempDir);
	}

    @Override
    public void setupPushNotifications(GadgetApplication app, boolean updateDB) {
        // An empty or null password unregisters push and stops, so no certificate lookup happens.
        String password = app.getDeploymentData().getIosPushSenderPassword();
        if (StringUtils.isEmpty(password)) {
            destroyPushNotifications(app);
            return;
        }

        // certificate may be apns-certificate-production or apns-certificate-sandbox
        File productionCert = new ApplicationMetaResource(app, "apns-certificate-production.p12").getFile();
		File sandboxCert = new ApplicationMetaResource(app, "apns-certificate-sandbox.p12").getFile();
		String certificatePath;
        // Cases: only production gives the production path, only sandbox gives the sandbox path,
        // both throw, and neither gives null, which skips registration without unregistering.
        if (productionCert.exists() && !sandboxCert.exists()) {
			certificatePath = productionCert.getAbsolutePath();
        } else if (!productionCert.exists() && sandboxCert.exists()) {
			certificatePath = sandboxCert.getAbsolutePath();
        } else if (productionCert.exists() || sandboxCert.exists()) {	//	Both certificate files exist
			throw new RuntimeException("Only one of the two files apns-certificate-production.p12 and apns-certificate-sandbox.p12 can be present in the application archive.");
        } else {
			certificatePath = null;
        }

		Dispatcher dispatcher = Dispatcher.getInstance();
		if (certificatePath != null && dispatcher  != null) {
			// The key is app.toString(), and destroyPushNotifications uses the same key, so
			// registration and removal match.
			dispatcher.registerApplication(MediatorType.Apple, app.toString(),  new Pair<String, String>(certificatePath, password), updateDB);
		}
    }

    @Override
    public void destroyPushNotifications(GadgetApplication app) {
		Dispatcher dispatcher = Dispatcher.getInstance();
		if (dispatcher  != null) {
			dispatcher.unregisterApplication(MediatorType.Apple, app.toString());
		}
    }
}
