/*
 * An immutable link that names the trigger and keys the beacon by uuid, major and minor instead of
 * holding a BeaconModel.
 */
package com.ralsalor.common.type;

import java.beans.ConstructorProperties;

/**
 * Links a trigger, by name, to a beacon.
 */
public class BeaconTriggerAssociationModel {

    private final String triggerName;
    private final String uuid;
    private final int major;
    private final int minor;

    /**
     * The names must match the getters so the MXBean mapping can rebuild the link.
     */
    @ConstructorProperties({"triggerName", "uuid", "major", "minor"})
    public BeaconTriggerAssociationModel(String triggerName, String uuid, int major, int minor) {
        this.triggerName = triggerName;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public String getTriggerName() {
        return triggerName;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
