/*
 * Immutable application record whose environments array holds one PushApplicationEnvironmentModel
 * per mediator, alongside the application's own totals.
 */
package com.ralsalor.common.type;

import java.beans.ConstructorProperties;

/**
 * An application that uses push notifications, with its totals and its figures per mediator.
 */
public class PushApplicationModel {

    private final String displayName;
    private final String name;
    /**
     * The totals are passed in as given; nothing here sums them from the environments entries or
     * checks that they agree.
     */
    private final long deviceCount;
    private final long userCount;
    private final PushApplicationEnvironmentModel[] environments;

    @ConstructorProperties({"displayName", "name", "deviceCount", "userCount", "environments"})
    public PushApplicationModel(String displayName, String name, long deviceCount, long userCount, PushApplicationEnvironmentModel[] environments) {
        this.displayName = displayName;
        this.name = name;
        this.deviceCount = deviceCount;
        this.userCount = userCount;
        // Stores the caller's array itself, not a copy, so changes to its elements show through
        // getEnvironments; a null array stays null.
        this.environments = environments;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public long getDeviceCount() {
        return deviceCount;
    }

    public long getUserCount() {
        return userCount;
    }

    public PushApplicationEnvironmentModel[] getEnvironments() {
        return environments;
    }
}
