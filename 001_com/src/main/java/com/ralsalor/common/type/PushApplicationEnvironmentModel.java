/*
 * Immutable set of one mediator's counts, fixed by the constructor and read back through getters.
 */
package com.ralsalor.common.type;

import java.beans.ConstructorProperties;

/**
 * The push figures of one mediator of an application.
 */
public class PushApplicationEnvironmentModel {

    /**
     * mediatorType is a free string, not checked against any list of mediators; the three counts
     * are taken as given, with nothing keeping them non-negative.
     */
    private final String mediatorType;
    private final long deviceCount;
    private final long userCount;
    private final long numberOfMessagesSent;

    /**
     * Property names follow the parameter order, so an instance can be rebuilt from its getters'
     * values.
     */
    @ConstructorProperties({"mediatorType", "deviceCount", "userCount", "numberOfMessagesSent"})
    public PushApplicationEnvironmentModel(String mediatorType, long deviceCount, long userCount, long numberOfMessagesSent) {
        this.mediatorType = mediatorType;
        this.deviceCount = deviceCount;
        this.userCount = userCount;
        this.numberOfMessagesSent = numberOfMessagesSent;
    }

    public String getMediatorType() {
        return mediatorType;
    }

    public long getDeviceCount() {
        return deviceCount;
    }

    public long getUserCount() {
        return userCount;
    }

    public long getNumberOfMessagesSent() {
        return numberOfMessagesSent;
    }
}
