/*
 * Mutable page holder filled step by step: devices is appended to or replaced, and the count and
 * both bookmarks are set separately, with nothing checking that they agree.
 */
package com.ralsalor.common.type;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of devices, the count of all devices that match, and the bookmarks of the pages before
 * and after it.
 */
public class DeviceModelWrapper {

    /**
     * Starts as an empty list so appendDevice works at once; after setDevices it appends to the
     * list passed in, and after setDevices(null) appendDevice throws NullPointerException.
     */
    private List<DeviceModel> devices = new ArrayList<DeviceModel>();
    /**
     * Stays 0 until set, and both bookmarks stay null until set.
     */
    private int totalDeviceCount;
    private String prevPageBookmark;
    private String nextPageBookmark;

    public void appendDevice(DeviceModel device) {
        devices.add(device);
    }

    public List<DeviceModel> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceModel> devices) {
        this.devices = devices;
    }

    public int getTotalDeviceCount() {
        return totalDeviceCount;
    }

    public void setTotalDeviceCount(int totalDeviceCount) {
        this.totalDeviceCount = totalDeviceCount;
    }

    public String getPrevPageBookmark() {
        return prevPageBookmark;
    }

    public void setPrevPageBookmark(String prevPageBookmark) {
        this.prevPageBookmark = prevPageBookmark;
    }

    public String getNextPageBookmark() {
        return nextPageBookmark;
    }

    public void setNextPageBookmark(String nextPageBookmark) {
        this.nextPageBookmark = nextPageBookmark;
    }
}
