/*
 * Declares device persistence: single-device lookup and storage, field-level updates, counts,
 * age-based decommissioning and deletion, and paged searches by key or by friendly name and UID.
 * The nested wrapper carries a device status together with disabled and decommissioned flags as
 * one query result. Implementations are looked up under BEAN_ID.
 */
package com.ralsalor.gadgets.bean.dao;

import com.ralsalor.common.type.DeviceStatus;
import com.ralsalor.gadgets.bean.Device;

import java.sql.Timestamp;
import java.util.List;

public interface IDeviceDAO {
    final static String BEAN_ID = "deviceDAO";

    /**
     * An object to wrap the results of the device queries.
     */
    public static class DeviceStatusWrapper {
        /**
         * The fields have no setters, so a wrapper keeps the values passed to its constructor.
         */
        private DeviceStatus status;
        private boolean isDisabled;
        private boolean isDecommissioned;

        public DeviceStatusWrapper(DeviceStatus status, boolean isDisabled, boolean isDecommissioned)
        {
            this.status = status;
            this.isDisabled = isDisabled;
            this.isDecommissioned = isDecommissioned;
        }

        public DeviceStatus getStatus() {
            return status;
        }

        public boolean isDeviceDisabled() {
            return isDisabled;
        }

        public boolean isDeviceDecommissioned() {
            return isDecommissioned;
        }

    }

    Device getDevice(String deviceId);

    void store(Device device);

    /**
     * This overload changes status and last-access time together; the overload below changes only
     * the time.
     */
    void update (String deviceId, final DeviceStatus status, final Timestamp lastAccessTime);

    void update (String deviceId, final Timestamp lastAccessTime);

    void delete (Device device);

    long getActiveDevicesCount();

    long getDecommissionedDevicesCount();

    /**
     * Takes a cutoff time; devices are selected by age relative to it.
     */
    void decommissionDevices(Timestamp olderThan);

    List<Device> getLastAccessedDevices(Timestamp since);

    void deleteLastAccessedDevices(Timestamp olderThan);

    /**
     * The page argument selects one page of the search result rather than the whole set.
     */
    Device.DeviceSearchResult getAllDevices(String searchKey, int page);

    int getDeviceCountAllDevices();

    Device.DeviceSearchResult getDevicesByFriendlyNameAndUID(String freindlyName, String uid, int page);

    int getDevicesByFriendlyNameAndUIDCount(String freindlyName);

    List<String> getModelsForEnviroment(String environment);

    List<String> getOSListForEnvironment(String environmnet);

    /**
     * Takes an entry key rather than a device id.
     */
    void updateUserID(String entryKey, String userId);

    void updateFriendlyName(String deviceId, String freindlyName);

    public void updateStatus(String deviceId, DeviceStatus status);

}
