/*
 * Immutable summary built in one of two ways: the full constructor takes every figure of a report,
 * while the short one takes only the three decommission settings and zeroes the rest. The getters
 * read the values back unchanged; nothing is computed or checked here.
 */
package com.ralsalor.common.type;

import java.beans.ConstructorProperties;

/**
 * The summary of the licence terms: the latest report (its id, time, servers, applications,
 * active and inactive devices), the most active devices recorded and when, this month's addressable
 * devices per target category, and the decommission settings. Times are in milliseconds since
 * 1970.
 */
public class LicenseTermsModel {

    private final long id;
    private final long reportTime;
    private final long servers;
    private final long applications;
    private final long activeDevices;
    private final long inactiveDevices;
    /**
     * Pairs with maxDevicesRecordedOnDate: this one is the count of devices, the next one the time
     * it was recorded.
     */
    private final long maxDevicesRecorded;
    private final long maxDevicesRecordedOnDate;
    /**
     * The addressable counts are kept apart per target category (undefined, B2E, B2C); no total of
     * them is stored.
     */
    private final long undefinedAddressableDevices;
    private final long b2eAddressableDevices;
    private final long b2cAddressableDevices;
    /**
     * The three decommission values are the only ones the short constructor fills; both
     * constructors pass them through unchanged.
     */
    private final long decommissionTaskInterval;
    private final long decommissionWhen;
    private final long archiveDecommissionWhen;

    /**
     * Lists the fourteen property names in the same order as the parameters, so an instance can be
     * rebuilt from its getters' values; the name list and the parameter list must change together.
     */
    @ConstructorProperties({"id", "reportTime", "servers", "applications", "activeDevices", "inactiveDevices", "maxDevicesRecorded", "maxDevicesRecordedOnDate", "undefinedAddressableDevices", "b2eAddressableDevices", "b2cAddressableDevices", "decommissionTaskInterval", "decommissionWhen", "archiveDecommissionWhen"})
    public LicenseTermsModel(long id, long reportTime, long servers, long applications, long activeDevices, long inactiveDevices, long maxDevicesRecorded, long maxDevicesRecordedOnDate, long undefinedAddressableDevices, long b2eAddressableDevices, long b2cAddressableDevices, long decommissionTaskInterval, long decommissionWhen, long archiveDecommissionWhen) {
        this.id = id;
        this.reportTime = reportTime;
        this.servers = servers;
        this.applications = applications;
        this.activeDevices = activeDevices;
        this.inactiveDevices = inactiveDevices;
        this.maxDevicesRecorded = maxDevicesRecorded;
        this.maxDevicesRecordedOnDate = maxDevicesRecordedOnDate;
        this.undefinedAddressableDevices = undefinedAddressableDevices;
        this.b2eAddressableDevices = b2eAddressableDevices;
        this.b2cAddressableDevices = b2cAddressableDevices;
        this.decommissionTaskInterval = decommissionTaskInterval;
        this.decommissionWhen = decommissionWhen;
        this.archiveDecommissionWhen = archiveDecommissionWhen;
    }

    public long getId() {
        return id;
    }

    public long getReportTime() {
        return reportTime;
    }

    public long getServers() {
        return servers;
    }

    public long getApplications() {
        return applications;
    }

    public long getActiveDevices() {
        return activeDevices;
    }

    public long getInactiveDevices() {
        return inactiveDevices;
    }

    public long getMaxDevicesRecorded() {
        return maxDevicesRecorded;
    }

    public long getMaxDevicesRecordedOnDate() {
        return maxDevicesRecordedOnDate;
    }

    public long getUndefinedAddressableDevices() {
        return undefinedAddressableDevices;
    }

    public long getB2eAddressableDevices() {
        return b2eAddressableDevices;
    }

    public long getB2cAddressableDevices() {
        return b2cAddressableDevices;
    }

    public long getDecommissionTaskInterval() {
        return decommissionTaskInterval;
    }

    public long getDecommissionWhen() {
        return decommissionWhen;
    }

    public long getArchiveDecommissionWhen() {
        return archiveDecommissionWhen;
    }

    /**
     * The summary before any report was made: the decommission settings only.
     */
    public LicenseTermsModel(long decommissionTaskInterval, long decommissionWhen, long archiveDecommissionWhen) {
        // Passes zero for the eleven report values, so getId, getReportTime and every device count
        // read 0; for example new LicenseTermsModel(5, 30, 90) gives getDecommissionTaskInterval
        // 5, getDecommissionWhen 30, getArchiveDecommissionWhen 90 and getReportTime 0.
        this(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, decommissionTaskInterval, decommissionWhen, archiveDecommissionWhen);
    }
}
