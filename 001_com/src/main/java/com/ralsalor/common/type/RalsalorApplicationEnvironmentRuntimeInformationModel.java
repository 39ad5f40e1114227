/*
 * Carries one environment's runtime view as a plain bean: an environment id, two flags, two realm
 * names and a publish URL, each set and read through its own accessor with no checks or derived
 * values.
 */
package com.ralsalor.common.type;

/**
 * What the runtime makes of one environment of a deployed application.
 */
public class RalsalorApplicationEnvironmentRuntimeInformationModel {

    private ApplicationEnvironmentId environmentId;
    /**
     * Like supportRemoteDisable, this stays false until set, so a model that is only partly filled
     * reports neither feature.
     */
    private boolean supportsAuthenticity;
    /**
     * Both realm names are null until set, and nothing here checks their content.
     */
    private String deviceProvisioningRealm;
    private String userAuthenticationRealm;
    private boolean supportRemoteDisable;
    private String publishUrl;

    public ApplicationEnvironmentId getEnvironmentId() {
        return environmentId;
    }

    public void setEnvironmentId(ApplicationEnvironmentId environmentId) {
        this.environmentId = environmentId;
    }

    public boolean isSupportsAuthenticity() {
        return supportsAuthenticity;
    }

    public void setSupportsAuthenticity(boolean supportsAuthenticity) {
        this.supportsAuthenticity = supportsAuthenticity;
    }

    public String getDeviceProvisioningRealm() {
        return deviceProvisioningRealm;
    }

    public void setDeviceProvisioningRealm(String deviceProvisioningRealm) {
        this.deviceProvisioningRealm = deviceProvisioningRealm;
    }

    public String getUserAuthenticationRealm() {
        return userAuthenticationRealm;
    }

    public void setUserAuthenticationRealm(String userAuthenticationRealm) {
        this.userAuthenticationRealm = userAuthenticationRealm;
    }

    public boolean isSupportRemoteDisable() {
        return supportRemoteDisable;
    }

    public void setSupportRemoteDisable(boolean supportRemoteDisable) {
        this.supportRemoteDisable = supportRemoteDisable;
    }

    public String getPublishUrl() {
        return publishUrl;
    }

    public void setPublishUrl(String publishUrl) {
        this.publishUrl = publishUrl;
    }
}
