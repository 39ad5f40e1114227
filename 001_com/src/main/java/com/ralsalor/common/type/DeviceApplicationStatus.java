package com.ralsalor.common.type;

/**
 * Whether an application may be used on a device: value is the number kept in the database.
 */
public enum DeviceApplicationStatus {
    ENABLED(0), DISABLED(1);

    public final int value;

    private DeviceApplicationStatus(int value) {
        this.value = value;
    }

    /**
     * The status stored as value; IllegalArgumentException for a number that is none.
     */
    public static DeviceApplicationStatus valueOf(int value) {
        for (DeviceApplicationStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        throw new IllegalArgumentException("No device application status " + value);
    }
}
