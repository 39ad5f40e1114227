/*
 * Groups one application's name with the runtime models of its environments, in plain fields only.
 */
package com.ralsalor.common.type;

/**
 * What the runtime makes of a deployed application, environment by environment.
 */
public class RalsalorApplicationRuntimeInformationModel {

    private String applicationName;
    /**
     * Null until set; the getter and setter pass the array reference through unchanged, so every
     * caller shares the same array.
     */
    private RalsalorApplicationEnvironmentRuntimeInformationModel[] environments;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public RalsalorApplicationEnvironmentRuntimeInformationModel[] getEnvironments() {
        return environments;
    }

    public void setEnvironments(RalsalorApplicationEnvironmentRuntimeInformationModel[] environments) {
        this.environments = environments;
    }
}
