/*
 * Contract for device and license usage tracking. It records device info, status, internal user
 * ids and gadget-device associations, and it decommissions and archives devices. It also keeps
 * license-terms history, counts devices overall and per gadget, and searches devices with result
 * limits. Three string constants hold property-style keys, and BEAN_ID names the bean.
 */
package com.ralsalor.integration.services.api;

import com.ralsalor.common.type.DeviceApplicationStatus;
import com.ralsalor.common.type.DeviceStatus;
import com.ralsalor.gadgets.bean.Device;
import com.ralsalor.gadgets.bean.LicenseTerms;
import com.ralsalor.gadgets.bean.dao.IDeviceDAO;
import com.ralsalor.gadgets.utils.AddressableDeviceRecord;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Platform Usage Management service. 
 * <li>Logging of device related information: </li>
 *            <ul>- device ID</ul>
 *            <ul>- MobileOS environment</ul>
 *            <ul>- device model</ul>
 */
public interface PlatformUsageService {
	
	static public final String BEAN_ID = "platformUsageService";
	
	static public final String DECOMMISSION_TASK_PROCESSING_INTERVAL = "wl.device.decommissionProcessingInterval";
	static public final String DECOMMISSION_WHEN = "wl.device.decommission.when";
	static public final String ARCHIVE_WHEN = "wl.device.archiveDecommissioned.when";
	
	/**
	 * 24 * 60 * 60 is 86,400 seconds, one day. The trailing L makes the final multiplication long.
	 */
	static public final long DEFAULT_INTERVAL= 24 * 60 * 60L; //in seconds
	
	void logDeviceInfo(String deviceID, String environment, String model, String osVersion);

	IDeviceDAO.DeviceStatusWrapper getDeviceStatus(String deviceID);

	/**
	 * processDevices, deleteOlderLicenseTermsEntries and archiveDeviceRecords take int thresholds,
	 * the same type returned by getDecommissionWhen and getArchiveDecommissionedWhen.
	 */
	void processDevices(int decommissionWhen);

	void deleteOlderLicenseTermsEntries(int archiveWhen);

	void logLicenseTerms();

	/**
	 * The active and decommissioned counts are long. The search counts further down return int.
	 */
	long getActiveDevicesCount();

	long getDecommissionedDevicesCount();

	boolean isDeviceDecommissioned(String deviceID);

	boolean isDeviceDisabled(String deviceID);

	void updateDeviceStatus(String deviceId, DeviceStatus status);

	void saveInternalUserId(String deviceID, String internalUserId);

	List<String> getModelsForEnvironment(String environment);


	List<String> getOSListForEnvironment(String environment);

	void archiveDeviceRecords(int archiveWhen);

	void saveGadgetDeviceAssociation(String deviceID, String gadgetId);

	void saveGadgetDeviceSerialNumber(String deviceID, String gadgetId, String sdkVersion);

	void updateGadgetDeviceStatus(String deviceID, String gadgetId, DeviceApplicationStatus status);

	boolean isApplicationDisabledForDevice(String deviceID, String gadgetId);

	void deleteDevice(String deviceID);

	boolean deviceTrackingEnabled();

	Map<String,Long> getDeviceCountByGadgetId();

	/**
	 * Takes a Timestamp start, and getStartOfMonth below also returns a Timestamp.
	 */
	Map<String,Long> getDeviceCountByGadgetIdAfterDate(Timestamp startDate);

	Timestamp getStartOfMonth();

	Vector<AddressableDeviceRecord> getMaxAddressableDevicePerApp(Timestamp beginTime, Timestamp endTime);

	long getDecommissioningTaskInterval();

	int getDecommissionWhen();

	int getArchiveDecommissionedWhen();
	
	LicenseTerms getLatestReportEntry();
	// This method is used to get highest count of active devices
	LicenseTerms getHighestActiveDevicesEntry();
	List<LicenseTerms> getAllLicenseTermsEntries();

	/**
	 * The int limit caps the result. getAllDevicesCount gives the total that the search can be
	 * measured against.
	 */
	Device.DeviceSearchResult getAllDevices(String column, int limit);

	int getAllDevicesCount();

	/**
	 * The matching count method takes only the uid, not the device name.
	 */
	Device.DeviceSearchResult getDevicesByFriendlyNameAndUID(String uid, String deviceName, int limit);

	int getDevicesByFriendlyNameAndUIDCount(String uid);


	void updateFriendlyNameByDeviceId(String deviceID, String friendlyName);
}
