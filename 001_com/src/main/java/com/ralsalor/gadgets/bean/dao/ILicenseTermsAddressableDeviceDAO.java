/*
 * Declares storage of per-app addressable-device counts stamped with a report time, plus queries
 * for the highest count after a start date, the maximum per app within a period, and age-based
 * deletion.
 */
package com.ralsalor.gadgets.bean.dao;

import com.ralsalor.gadgets.bean.LicenseTermsAddressableDevice;
import com.ralsalor.gadgets.utils.AddressableDeviceRecord;

import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.List;
import java.util.Vector;

public interface ILicenseTermsAddressableDeviceDAO {
    final static String BEAN_ID = "licenseTermsAddressableDeviceDAO";

    /**
     * Every device in the list is stored under the same given report time.
     */
    void store(List<LicenseTermsAddressableDevice> licenseTermsAddressableDevices, Timestamp timeStamp);

    AbstractMap.SimpleEntry<Timestamp, Long> getMaxAddressableDeviceSince(Timestamp startDate);

    Vector<AddressableDeviceRecord> getMaxAddressableDevicePerApp(Timestamp startDate, Timestamp endDate);

    void deleteOldRecords(Timestamp olderThan);
    
}
