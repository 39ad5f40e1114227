/*
 * Immutable record of one device: the constructor fixes all nine values and the getters only read
 * them back, with no validation, so any field may be null as passed.
 */
package com.ralsalor.common.type;

import java.beans.ConstructorProperties;
import java.util.List;

/**
 * A device known to the runtime, with the applications used on it; lastAccessed is in
 * milliseconds since 1970.
 */
public class DeviceModel {

    private final String id;
    private final long lastAccessed;
    private final DeviceStatus status;
    private final String uid;
    private final String friendlyName;
    private final String deviceOs;
    private final String deviceModel;
    private final String deviceEnvironment;
    /**
     * Holds the caller's list itself rather than a copy, so later changes to that list show
     * through getApplications, and a null list is returned as null.
     */
    private final List<DeviceApplicationModel> applications;

    /**
     * Names each parameter after its getter's property, in parameter order, so an instance can be
     * rebuilt from its property values; adding or reordering a parameter needs the same change
     * here.
     */
    @ConstructorProperties({"id", "lastAccessed", "status", "uid", "friendlyName", "deviceOs", "deviceModel", "deviceEnvironment", "applications"})
    public DeviceModel(String id, long lastAccessed, DeviceStatus status, String uid, String friendlyName, String deviceOs, String deviceModel, String deviceEnvironment, List<DeviceApplicationModel> applications) {
        this.id = id;
        this.lastAccessed = lastAccessed;
        this.status = status;
        this.uid = uid;
        this.friendlyName = friendlyName;
        this.deviceOs = deviceOs;
        this.deviceModel = deviceModel;
        this.deviceEnvironment = deviceEnvironment;
        this.applications = applications;
    }

    public String getId() {
        return id;
    }

    public long getLastAccessed() {
        return lastAccessed;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    public String getUid() {
        return uid;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceEnvironment() {
        return deviceEnvironment;
    }

    public List<DeviceApplicationModel> getApplications() {
        return applications;
    }
}
