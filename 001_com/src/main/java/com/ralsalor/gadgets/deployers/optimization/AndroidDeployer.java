/*
 * Deploys Android apps with direct update and Google push registration. Before the base
 * validation, it adds two checks driven by the application's security test. The first only logs
 * warnings when authenticity testing is on but the public signing key is empty or still the
 * placeholder text. The second rejects the deployment when a device-auth realm provisions a
 * non-application entity and no Android sharedUserId is set. Push registration uses the trimmed
 * sender key, and a missing key unregisters instead.
 */
package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.DeploymentData;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.util.Services;
import com.ralsalor.core.auth.ext.ProvisionedEntity;
import com.ralsalor.core.auth.impl.SecurityEntry;
import com.ralsalor.core.auth.impl.SecurityTestArray;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.deployers.api.DirectUpdateDeployer;
import com.ralsalor.gadgets.deployers.api.PushNotificationDeployer;
import com.ralsalor.gadgets.deployers.base.MobileApplicationDeployer;
import com.ralsalor.integration.notification.Dispatcher;
import com.ralsalor.integration.notification.MediatorType;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AndroidDeployer extends MobileApplicationDeployer implements DirectUpdateDeployer, PushNotificationDeployer {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AndroidDeployer.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Protected, so it is created through EnvironmentDeployerFactory in the same package.
	 */
	protected AndroidDeployer() {
		super(Environment.ANDROID);
	}

	@Override
	public void deployDirectUpdate(GadgetApplication gadgetApplication, File deployTempDir) throws IOException {
		handleDirectUpdate(gadgetApplication, deployTempDir);
	}

	@Override
	public void setupPushNotifications(GadgetApplication app, boolean updateDB) {
		// A null key unregisters. A key made only of spaces trims to "" and is still registered.
		String pushSenderStr = getPushSenderStr(app);
		if (pushSenderStr != null) {
			Dispatcher dispatcher = Dispatcher.getInstance();
			if (dispatcher != null) {
				dispatcher.registerApplication(MediatorType.Google, app.getUniqueName(), pushSenderStr, updateDB);
			}
		} else {
			destroyPushNotifications(app);
		}
	}

	private String getPushSenderStr(GadgetApplication app) {
		String pushSenderKey = app.getAndroidPushSenderKey();
		if (pushSenderKey != null) {
			return pushSenderKey.trim();
		}

		return null;
	}

	@Override
	public void destroyPushNotifications(GadgetApplication app) {
		Dispatcher dispatcher = Dispatcher.getInstance();
		if ( dispatcher  != null) {
			dispatcher.unregisterApplication(MediatorType.Google, app.getUniqueName());
		}
	}

	/**
	 * Order: public key warnings, then the sharedUserId check if the named security test exists,
	 * then the base main-file check.
	 */
	@Override
	protected void validate(GadgetApplication gadgetApplication) {
		DeploymentData deploymentData = gadgetApplication.getDeploymentData();
		validatePublicKey(deploymentData);

		String securityTestName = deploymentData.getSecurityTest();
		if (securityTestName != null) {
			SecurityTestArray securityTestArray = Services.getLoginService().getSecurityTest(securityTestName);
			if (securityTestArray != null) {
			    validateSharedUserId(deploymentData, securityTestArray);
			}
		}

		super.validate(gadgetApplication);
	}

    /**
     * Only DEVICE_AUTH entries are examined, and the two named realms are skipped. The first
     * qualifying entry whose provisioned entity is not APPLICATION throws when sharedUserId is
     * null, after logging the same message.
     */
    private void validateSharedUserId(DeploymentData deploymentData, SecurityTestArray tests) {
        for (SecurityEntry entry : tests) {
            if (entry.getType() != SecurityEntry.SecurityType.DEVICE_AUTH)
                continue;

            if (entry.getName().equals("wl_deviceNoProvisioningRealm") || entry.getName().equals("wl_deviceAutoProvisioningRealm"))
                continue;

            ProvisionedEntity entity = getProvisionedEntity(deploymentData, entry);
            if (entity != null && entity.getType() != ProvisionedEntity.Type.APPLICATION && deploymentData.getAndroidSharedUserId() == null) {
                logger.warn("WidgetServiceBean", "logger.missing.sharedUserId", entity.getFullName(), entry.getName());
                throw new RuntimeException(logger.getFormatter().format("logger.missing.sharedUserId", entity.getFullName(), entry.getName()));
            }
        }
    }

    /**
     * Reads the realm's "provisioned-entity" parameter for this application id and returns null
     * when it is absent.
     */
    private ProvisionedEntity getProvisionedEntity(DeploymentData deploymentData, SecurityEntry entry) {
        Map<String, String> params = Services.getLoginService().getRealmParametersFor(entry.getName(), deploymentData.getApplicationId());
        String provEntity = params.get("provisioned-entity");
        if (provEntity != null) {
            return ProvisionedEntity.parse(provEntity);
        }

        return null;
    }

	/**
	 * Never throws. An empty key and the unchanged placeholder text both log the same warning,
	 * which names application-descriptor.xml and the security test.
	 */
	private void validatePublicKey(DeploymentData deploymentData) {
		String securityTestRequired = deploymentData.getSecurityTest();
		if (securityTestRequired != null) {
			boolean usesAuthenticity = Services.getLoginService().includesAuthenticityTest(securityTestRequired);
			if (usesAuthenticity) {
				String authenticitySharedData = deploymentData.getAuthenticitySharedData();
				if (StringUtils.isEmpty(authenticitySharedData)) {
					logger.warnNoExternalization("validatePublicKey",
							MessageFormat.format("Application security configuration (''{1}'') is configured to test application authenticity but publicSigningKey is missing from ''{0}'', application will fail at runtime unless configuration is modified", "application-descriptor.xml", securityTestRequired));
				} else if ("Replace this text with the actual public signing key of the certificate used to sign the APK, available by using the 'Extract public signing key' wizard.".equals(authenticitySharedData)) {
					logger.warnNoExternalization("validatePublicKey",
							MessageFormat.format("Application security configuration (''{1}'') is configured to test application authenticity but publicSigningKey is missing from ''{0}'', application will fail at runtime unless configuration is modified", "application-descriptor.xml", securityTestRequired));
				}
			}
		}
	}

}
