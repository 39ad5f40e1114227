/*
 * Immutable record linking one device and user to one tag, fixed by the constructor.
 */
package com.ralsalor.common.type;

import java.beans.ConstructorProperties;

/**
 * A subscription of a device to a tag.
 */
public class PushSubscriptionModel {

    private final String deviceId;
    private final String userId;
    private final String tagName;

    /**
     * Property names follow the parameter order so an instance can be rebuilt from its getters'
     * values; adding a field needs both lists changed.
     */
    @ConstructorProperties({"deviceId", "userId", "tagName"})
    public PushSubscriptionModel(String deviceId, String userId, String tagName) {
        this.deviceId = deviceId;
        this.userId = userId;
        this.tagName = tagName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public String getTagName() {
        return tagName;
    }
}
