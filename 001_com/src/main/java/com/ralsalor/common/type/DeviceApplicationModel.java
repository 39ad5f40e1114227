/*
 * An immutable record that joins an application's name and certificate serial number with a device
 * id. It holds two separate states: the application's status on that device and the status of the
 * device itself.
 */
package com.ralsalor.common.type;

import java.beans.ConstructorProperties;

/**
 * An application as used on one device, and the state of both.
 */
public class DeviceApplicationModel {

    private final String appName;
    private final String certificateSerialNumber;
    private final String deviceId;
    private final DeviceApplicationStatus status;
    private final DeviceStatus deviceStatus;

    /**
     * The names list the parameters in order and must match the getters; the JMX MXBean mapping
     * relies on them to rebuild the object, so renaming one side alone breaks that.
     */
    @ConstructorProperties({"appName", "certificateSerialNumber", "deviceId", "status", "deviceStatus"})
    public DeviceApplicationModel(String appName, String certificateSerialNumber, String deviceId, DeviceApplicationStatus status, DeviceStatus deviceStatus) {
        this.appName = appName;
        this.certificateSerialNumber = certificateSerialNumber;
        this.deviceId = deviceId;
        this.status = status;
        this.deviceStatus = deviceStatus;
    }

    public String getAppName() {
        return appName;
    }

    public String getCertificateSerialNumber() {
        return certificateSerialNumber;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public DeviceApplicationStatus getStatus() {
        return status;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }
}
