package com.ralsalor.mgmt.impl;

import com.ralsalor.common.server.jmx.api.ClientLogManagement;
import com.ralsalor.common.type.ConfigProfile;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.services.api.ConfigProfileService;

/**
 * JMX-facing client log operations, on the configuration profiles that the clients' loggers get.
 */
public class ClientLogManagementImpl implements ClientLogManagement {

    /**
     * The configuration of the profile made for the device with this id; null when no profile
     * names the device.
     */
    @Override
    public String getFile(String devid) {
        ConfigProfileService service = (ConfigProfileService) RssBrokerUtils.getBeanFactory().getBean("configProfileService");
        for (ConfigProfile profile : service.getAllConfigProfiles()) {
            if (devid.equals(profile.getDevice())) {
                return profile.getConfig();
            }
        }
        return null;
    }
}
