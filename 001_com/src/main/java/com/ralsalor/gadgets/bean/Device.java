/*
 * JPA entity for a device that also serves as a Cloudant document. The JPA columns hold the
 * device's data, while transient fields carry the document id, revision, type and the lower-case
 * copies that the setters keep in step for case-insensitive searches. The named queries cover
 * lookup, counts, status updates, expiry by last access time and searches. Status is held as an
 * int and converted to DeviceStatus in its getter and setter, IndexFields names the indexed
 * document fields, and DeviceSearchResult carries one page of results.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.DeviceStatus;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A device that has accessed the server: its OS, model and environment, its friendly name and
 * user id, when it last accessed the server, and its status (stored as DeviceStatus.value). Stored
 * by JPA or as a Cloudant document.
 */
@Entity
@Table(name = "DEVICES")
@NamedQueries({
    // Queries that apply LOWER to a column compare it with ?1 unchanged, so callers pass a
    // lower-case value, with % wildcards for the LIKE forms; the count and expiry queries treat
    // status 0 as active.
    @NamedQuery(name = "Device.getByDeviceId", query = "SELECT d FROM Device d WHERE d.deviceId = ?1"),
    @NamedQuery(name = "Device.updateDevice", query = "UPDATE Device d SET d.status = ?1, d.lastAccessedTime = ?2 WHERE d.deviceId = ?3"),
    @NamedQuery(name = "Device.updateLastAccessedTime", query = "UPDATE Device d SET d.lastAccessedTime = ?1 WHERE d.deviceId = ?2"),
    @NamedQuery(name = "Device.updateUserID", query = "UPDATE Device d SET d.userID = ?1 WHERE d.deviceId = ?2"),
    @NamedQuery(name = "Device.updateFriendlyName", query = "UPDATE Device d SET d.friendlyName = ?1 WHERE d.deviceId = ?2"),
    @NamedQuery(name = "Device.updateStatus", query = "UPDATE Device d SET d.status = ?1 WHERE d.deviceId = ?2"),
    @NamedQuery(name = "Device.getActiveDevicesCount", query = "SELECT COUNT(d) FROM Device d WHERE d.status = 0"),
    @NamedQuery(name = "Device.getDecommissionedDevicesCount", query = "SELECT COUNT(d) FROM Device d WHERE d.status <> 0"),
    // Active devices not seen since ?1 become EXPIRED (1).
    @NamedQuery(name = "Device.decommissionDevices", query = "UPDATE Device d SET d.status = 1 WHERE d.status = 0 AND d.lastAccessedTime < ?1"),
    @NamedQuery(name = "Device.getDevicesLastAccessed", query = "SELECT d FROM Device d WHERE d.lastAccessedTime < ?1"),
    @NamedQuery(name = "Device.deleteDevicesLastAccessed", query = "DELETE FROM Device d WHERE d.lastAccessedTime < ?1"),
    @NamedQuery(name = "Device.getAllDevices", query = "SELECT d FROM Device d ORDER BY d.deviceId"),
    @NamedQuery(name = "Device.getCountAllDevices", query = "SELECT COUNT(d) FROM Device d"),
    @NamedQuery(name = "Device.getDevicesByFriendlyNameAndUID",
            query = "SELECT d FROM Device d WHERE LOWER(d.friendlyName) LIKE ?1 OR LOWER(d.userID) LIKE ?1 ORDER BY d.deviceId"),
    @NamedQuery(name = "Device.getDevicesByFriendlyNameAndUIDCount",
            query = "SELECT COUNT(d) FROM Device d WHERE LOWER(d.friendlyName) LIKE ?1 OR LOWER(d.userID) LIKE ?1"),
    @NamedQuery(name = "Device.getDeviceModels", query = "SELECT DISTINCT d.deviceModel FROM Device d WHERE LOWER(d.deviceEnvironment) = ?1"),
    @NamedQuery(name = "Device.getDeviceOS", query = "SELECT DISTINCT d.deviceOs FROM Device d WHERE LOWER(d.deviceEnvironment) = ?1"),
    @NamedQuery(name = "Device.getByUIDMatch", query = "SELECT d FROM Device d WHERE LOWER(d.userID) = ?1 ORDER BY d.deviceId"),
    @NamedQuery(name = "Device.getCountByUIDMatch", query = "SELECT COUNT(d) FROM Device d WHERE LOWER(d.userID) = ?1"),
    @NamedQuery(name = "Device.getDevicesMatchingUserID", query = "SELECT d FROM Device d WHERE LOWER(d.userID) LIKE ?1 ORDER BY d.deviceId"),
    @NamedQuery(name = "Device.getByFriendlyNameMatch", query = "SELECT d FROM Device d WHERE LOWER(d.friendlyName) = ?1 ORDER BY d.deviceId"),
    @NamedQuery(name = "Device.getUIDsByUIDSearch", query = "SELECT DISTINCT d.userID FROM Device d WHERE LOWER(d.userID) LIKE ?1"),
    @NamedQuery(name = "Device.getDistinctUIDCountByUIDSearch", query = "SELECT COUNT(DISTINCT d.userID) FROM Device d WHERE LOWER(d.userID) LIKE ?1"),
    @NamedQuery(name = "Device.getFriendlyNamesByFriendlyNameSearch",
            query = "SELECT DISTINCT d.friendlyName FROM Device d WHERE LOWER(d.friendlyName) LIKE ?1"),
    @NamedQuery(name = "Device.getDistrinctFriendlyNameCountByFriendlyNameSearch",
            query = "SELECT COUNT(DISTINCT d.friendlyName) FROM Device d WHERE LOWER(d.friendlyName) LIKE ?1")
})
public class Device implements ValidatableEntity {

    /**
     * The document fields that the Cloudant store indexes.
     */
    public enum IndexFields {
        /**
         * Each constant's string is a field name of the stored document, matching the fields
         * declared below, for example deviceId and lowerFriendlyName.
         */
        DEVICE_ID("deviceId"),
        LAST_ACCESSED_TIME("lastAccessedTime"),
        STATUS("status"),
        LOWER_FRIENDLY_NAME("lowerFriendlyName"),
        LOWER_USER_ID("lowerUserId"),
        LOWER_DEVICE_ENV("lowerDeviceEnvironment");

        private final String str;

        IndexFields(String str) {
            this.str = str;
        }

        /**
         * Returns the document field name rather than the constant name, which getIndexFields
         * relies on.
         */
        public String toString() {
            return str;
        }
    }

    /**
     * One page of devices, with the bookmarks of the pages before and after it ("" when there is
     * none).
     */
    public static class DeviceSearchResult {
        /**
         * The list is kept as handed in, without a copy.
         */
        private final List<Device> devices;
        private final String prevBookmark;
        private final String nextBookmark;

        public DeviceSearchResult(List<Device> devices, String prevBookmark, String nextBookmark) {
            this.devices = devices;
            this.prevBookmark = prevBookmark;
            this.nextBookmark = nextBookmark;
        }

        public List<Device> getDevices() {
            return devices;
        }

        public String getPrevBookmark() {
            return prevBookmark;
        }

        public String getNextBookmark() {
            return nextBookmark;
        }
    }

    // Evaluates to "Device_", the prefix of every document id built by buildId.
    private static final String TYPE_PREFIX = Device.class.getSimpleName() + "_";

    // The device id is the primary key, and with this annotation on a field JPA uses field access,
    // so loaded entities get their fields set directly rather than through the setters.
    @Id
    @Column(name = "DEVICE_ID")
    private String deviceId;

    // A new device starts active; the column keeps DeviceStatus.value, the number the named
    // queries compare.
    @Column(name = "STATUS")
    private int status = DeviceStatus.ACTIVE.value;

    @Column(name = "DEVICE_OS")
    private String deviceOs;

    @Column(name = "DEVICE_MODEL")
    private String deviceModel;

    @Column(name = "DEVICE_ENVIRONMENT")
    private String deviceEnvironment;

    // Compared with ?1 by the queries that expire, list and delete devices not seen since a given
    // time.
    @Column(name = "LAST_ACCESSED_TIME")
    private Timestamp lastAccessedTime;

    @Column(name = "FRIENDLY_NAME")
    private String friendlyName;

    @Column(name = "USER_ID")
    private String userID;

    // The Cloudant document's own fields, and the lower-case copies its searches match.
    @Transient
    private String _id;
    @Transient
    private String _rev;
    // Holds the simple class name Device, the same string that prefixes _id.
    @Transient
    private String mfpEntityType = Device.class.getSimpleName();
    // Transient, so a device loaded through JPA has these copies null until the matching setter
    // runs.
    @Transient
    private String lowerFriendlyName;
    @Transient
    private String lowerUserId;
    @Transient
    private String lowerDeviceEnvironment;

    // Builds the six field names in declaration order, from deviceId to lowerDeviceEnvironment.
    public static List<String> getIndexFields() {
        List<String> indexFields = new ArrayList<String>();
        for (IndexFields field : IndexFields.values()) {
            indexFields.add(field.toString());
        }
        return indexFields;
    }

    /**
     * The Cloudant document id of the device, for example Device_abc.
     */
    public static String buildId(String deviceId) {
        // A null deviceId gives "Device_null" through string concatenation.
        return TYPE_PREFIX + deviceId;
    }

    @Override
    public void validate() {
        // Only the id is required; every other field may be null.
        if (deviceId == null) {
            throw new IllegalArgumentException("Field 'deviceId' cannot be null");
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        // Deriving _id here makes the document id follow the device id; JPA's field access skips
        // this setter, leaving _id null on loaded devices.
        this._id = buildId(deviceId);
    }

    public DeviceStatus getStatus() {
        // Converts the stored number back to the enum through DeviceStatus.valueOf(int).
        return DeviceStatus.valueOf(status);
    }

    public void setStatus(DeviceStatus status) {
        this.status = status.value;
    }

    /**
     * True unless the device is active: expired devices and disabled ones.
     */
    public boolean isDecommissioned() {
        // Any status other than active counts, so every disabled device is also decommissioned.
        return status != DeviceStatus.ACTIVE.value;
    }

    public boolean isDisabled() {
        return status == DeviceStatus.DISABLED.value;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceEnvironment() {
        return deviceEnvironment;
    }

    public void setDeviceEnvironment(String deviceEnvironment) {
        this.deviceEnvironment = deviceEnvironment;
        // A null environment stays null instead of failing on toLowerCase.
        this.lowerDeviceEnvironment = deviceEnvironment == null ? null : deviceEnvironment.toLowerCase();
    }

    public Timestamp getLastAccessedTime() {
        return lastAccessedTime;
    }

    public void setLastAccessedTime(Timestamp lastAccessedTime) {
        this.lastAccessedTime = lastAccessedTime;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
        // Same rule as setDeviceEnvironment: the copy is null for null and otherwise the
        // lower-case form, so "My Phone" becomes "my phone".
        this.lowerFriendlyName = friendlyName == null ? null : friendlyName.toLowerCase();
    }

    public String getUID() {
        return userID;
    }

    // Maps to the userID column and keeps lowerUserId in step for case-insensitive user searches.
    public void setUID(String userID) {
        this.userID = userID;
        this.lowerUserId = userID == null ? null : userID.toLowerCase();
    }
}
