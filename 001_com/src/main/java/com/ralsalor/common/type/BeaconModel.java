/*
 * A mutable bean for one beacon. The three-argument constructor sets the identity and leaves the
 * place and custom data unset; the empty constructor and the setters serve bean mapping.
 */
package com.ralsalor.common.type;

import java.math.BigDecimal;

/**
 * A beacon, by uuid, major and minor (-1: any), with its place and custom data (JSON text).
 */
public class BeaconModel {

    private String uuid;
    /**
     * Plain ints, so the empty constructor leaves major and minor at 0, not -1.
     */
    private int major;
    private int minor;
    /**
     * BigDecimal holds the coordinates as exact decimals; both stay null until set.
     */
    private BigDecimal latitude;
    private BigDecimal longitude;
    private String customData;

    public BeaconModel() {
    }

    /**
     * Latitude, longitude and customData remain null here.
     */
    public BeaconModel(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public void setLatitude(BigDecimal latitude) {
        this.latitude = latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }

    public void setLongitude(BigDecimal longitude) {
        this.longitude = longitude;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }
}
