/*
 * Immutable record of one push registration, set by the constructor and read through getters.
 */
package com.ralsalor.common.type;

import java.beans.ConstructorProperties;

/**
 * A device registered for push notifications.
 */
public class PushDeviceModel {

    private final String deviceId;
    private final String userId;
    private final String platform;
    /**
     * platform and token are plain strings taken as given; no format is checked.
     */
    private final String token;

    /**
     * Property names follow the parameter order so an instance can be rebuilt from its getters'
     * values.
     */
    @ConstructorProperties({"deviceId", "userId", "platform", "token"})
    public PushDeviceModel(String deviceId, String userId, String platform, String token) {
        this.deviceId = deviceId;
        this.userId = userId;
        this.platform = platform;
        this.token = token;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public String getPlatform() {
        return platform;
    }

    public String getToken() {
        return token;
    }
}
