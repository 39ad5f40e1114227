/*
 * Registers Windows Phone 8 applications with the Microsoft push mediator when MPNS is enabled in
 * the deployment data, and unregisters them otherwise. A configured key alias makes registration
 * carry authentication properties.
 */
package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.type.DeploymentData;
import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.deployers.api.PushNotificationDeployer;
import com.ralsalor.gadgets.deployers.base.MobileApplicationDeployer;
import com.ralsalor.integration.notification.Dispatcher;
import com.ralsalor.integration.notification.MediatorType;

import java.util.HashMap;
import java.util.Map;

public class WindowsPhone8Deployer extends MobileApplicationDeployer implements PushNotificationDeployer {

    protected WindowsPhone8Deployer() {
        super(Environment.WINDOWSPHONE8);
    }

    @Override
    public void setupPushNotifications(GadgetApplication app, boolean updateDB) {
        DeploymentData deploymentData = app.getDeploymentData();
        // When MPNS is off, any earlier registration is removed so a redeploy clears it.
        if (deploymentData.isMPNS()) {
            Dispatcher dispatcher = Dispatcher.getInstance();
            String mpnsKeyAlias = deploymentData.getMPNSKeyAlias();
            Map<String, String> authenticatedPushProperties = null;
            // Without a key alias, the properties stay null and registration proceeds with no
            // authentication settings. With one, the map holds keyAlias, keyAliasPassword and
            // serviceName.
            if (mpnsKeyAlias != null) {
                authenticatedPushProperties = new HashMap<String, String>();
                authenticatedPushProperties.put("keyAlias", mpnsKeyAlias);
                authenticatedPushProperties.put("keyAliasPassword", deploymentData.getMPNSKeyAliasPassword());
                authenticatedPushProperties.put("serviceName", deploymentData.getMPNSServiceName());
            }
            // The registration properties are built before this check, but nothing is registered
            // without a Dispatcher instance.
            if (dispatcher != null) {
                dispatcher.registerApplication(MediatorType.Microsoft, app.getUniqueName(), authenticatedPushProperties, updateDB);
            }
        } else {
            destroyPushNotifications(app);
        }
    }

    @Override
    public void destroyPushNotifications(GadgetApplication app) {
        Dispatcher dispatcher = Dispatcher.getInstance();
        if (dispatcher  != null) {
            dispatcher.unregisterApplication(MediatorType.Microsoft, app.getUniqueName());
        }
    }
}
