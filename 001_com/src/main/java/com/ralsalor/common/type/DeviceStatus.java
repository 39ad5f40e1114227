package com.ralsalor.common.type;

/**
 * The state of a device as stored: value is the number kept in the database.
 */
public enum DeviceStatus {
    ACTIVE(0), EXPIRED(1), DISABLED(2);

    public final int value;

    private DeviceStatus(int value) {
        this.value = value;
    }

    /**
     * The status stored as value; IllegalArgumentException for a number that is none.
     */
    public static DeviceStatus valueOf(int value) {
        for (DeviceStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        throw new IllegalArgumentException("No device status " + value);
    }
}
