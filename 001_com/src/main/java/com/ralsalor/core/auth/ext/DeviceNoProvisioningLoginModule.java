/*
 * Logs a device in from the JSON that DeviceNoProvisioningAuthenticator stores under "ID".
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;

import java.util.Map;

/**
 * Login module for devices authenticated without provisioning.
 */
public class DeviceNoProvisioningLoginModule extends DeviceAuthenticationLoginModule {
    private static final long serialVersionUID = -7512148248708517085L;

    @Override
    public boolean login(Map<String, Object> authenticationData) {
        // null is passed as the attributes because this flow carries no certificate.
        return loginFrom((JSONObject) authenticationData.get("ID"),null);
    }

    @Override
    public DeviceNoProvisioningLoginModule clone() throws CloneNotSupportedException {
        return (DeviceNoProvisioningLoginModule) super.clone();
    }
}
