package com.ralsalor.integration.services.impl;

import com.ibm.pushworks.server.core.api.PushService;
import com.ralsalor.applications.bean.RalsalorApplicationRuntime;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.DeviceApplicationStatus;
import com.ralsalor.common.type.DeviceStatus;
import com.ralsalor.common.type.TargetCategory;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.bean.Device;
import com.ralsalor.gadgets.bean.GadgetDeviceAssociation;
import com.ralsalor.gadgets.bean.LicenseTerms;
import com.ralsalor.gadgets.bean.LicenseTermsAddressableDevice;
import com.ralsalor.gadgets.bean.dao.IDeviceDAO;
import com.ralsalor.gadgets.bean.dao.IGadgetDAO;
import com.ralsalor.gadgets.bean.dao.ILicenseTermsAddressableDeviceDAO;
import com.ralsalor.gadgets.bean.dao.ILicenseTermsDAO;
import com.ralsalor.gadgets.utils.AddressableDeviceRecord;
import com.ralsalor.integration.services.api.PlatformUsageService;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PlatformUsageServiceImpl implements PlatformUsageService
{

    //loggers

    private static final RalsalorServerLogger logger = new RalsalorServerLogger(PlatformUsageServiceImpl.class, RalsalorLogger.MessagesBundles.CORE);

    //device tracking properties

    private final String DEVICE_TRACKING = "wl.device.tracking.enabled";

    private final String DECOMMISSIONED_DEVICE_REENTRY = "wl.device.decommission.reentry";

    private static final String ACCESS_MANAGEMENT = "wl.device.enableAccessManagement";

    private final String DEFAULT_DAYS = "90";


    //DAOs
    private IDeviceDAO deviceDAO = null;

    private ILicenseTermsDAO licenseTermsDAO = null;

    private IGadgetDAO gadgetDAO = null;

    private ILicenseTermsAddressableDeviceDAO licenseTermsAddressableDeviceDAO = null;


    //device tracking flag
    private boolean deviceTrackingEnabled = false;

    public PlatformUsageServiceImpl()
    {
        // Holds the negation of development mode, so device tracking defaults to on outside
        // development mode and off inside it when the property is absent.
        String isDevelopmentMode = String.valueOf(!RalsalorConfiguration.getInstance().isDevelopementMode());
        // Read once at construction; later changes to the property are not seen unless
        // setDeviceTrackingEnabled is called. Only "true" in any letter case enables tracking, and
        // any other text disables it.
        this.deviceTrackingEnabled = new Boolean(this.getProperty(DEVICE_TRACKING, isDevelopmentMode));
        
    }

    /**
     * Set the device dao
     * @param deviceDAO
     */
    public void setDeviceDAO(IDeviceDAO deviceDAO) {
        this.deviceDAO = deviceDAO;
    }
    
    /**
     * Get the device dao
     */
    public IDeviceDAO getDeviceDAO() {
        return deviceDAO;
    }


    /**
     * Set the gadget dao
     * @param gadgetDAO
     */
    public void setGadgetDAO(IGadgetDAO gadgetDAO) {
        this.gadgetDAO = gadgetDAO;
    }
    
    /**
     * Get the gadget dao
     */
    public IGadgetDAO getGadgetDAO() {
        return gadgetDAO;
    }
    
    public ILicenseTermsAddressableDeviceDAO getLicenseTermsAddressableDeviceDAO() {
    	return licenseTermsAddressableDeviceDAO;
    }
    
    public void setLicenseTermsAddressableDeviceDAO (ILicenseTermsAddressableDeviceDAO licenseTermsAddressableDeviceDAO) {
    	this.licenseTermsAddressableDeviceDAO = licenseTermsAddressableDeviceDAO;
    }
    
    /**
     * Set the license terms dao
     * @param licenseTermsDAO
     */
    public void setLicenseTermsDAO(ILicenseTermsDAO licenseTermsDAO) {
        this.licenseTermsDAO = licenseTermsDAO;
    }

    /**
     * Store device information
     * @param deviceId
     * @param deviceOs
     * @param deviceModel
     * @param environment
     */
    @Override
    public void logDeviceInfo(String deviceId, String deviceOs, String deviceModel, String environment)
    {
        Timestamp lastAccessedTimestamp = new Timestamp(System.currentTimeMillis());

        logDeviceInfo(deviceId, deviceOs, deviceModel, environment, lastAccessedTimestamp);
    }

    /**
     * Stores device information into the database. 
     * Logs first access time stamp for new devices
     * Logs last accessed time if devices already exists
     * Reactivates expired decommissioned devices when re-entry is allowed.
     * @param deviceId
     * @param deviceOs
     * @param deviceModel
     * @param environment
     * @param lastAccessedTimestamp
     */
    public void logDeviceInfo(final String deviceId, final String deviceOs, final String deviceModel, final String environment,
        final Timestamp lastAccessedTimestamp)
    {

    	final String methodName = "logDeviceInfo";
        
    	// With tracking off nothing is read or written for the device.
    	boolean deviceTrackingEnabled = deviceTrackingEnabled();
    	
    	logger.debug(methodName, "Device Metrics Capture Status : " + deviceTrackingEnabled);

    	if(deviceTrackingEnabled){

    		//get existing device
    		final Device device = deviceDAO.getDevice(deviceId);

    		// The device was read before this transaction began, so the new-or-existing decision
    		// rests on that earlier read.
    		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {

    			@Override
    			public Object run() {


    				// No stored row means a first contact; the device is stored as ACTIVE with its
    				// OS, model and environment.
    				if(device == null){

    					logger.debug(methodName, "new device : " + deviceId);

    					//create a new device
    					Device device = new Device();

    					device.setDeviceId(deviceId);
    					device.setStatus(DeviceStatus.ACTIVE);
    					device.setDeviceOs(deviceOs);
    					device.setDeviceModel(deviceModel);
    					device.setDeviceEnvironment(environment);
    					device.setLastAccessedTime(lastAccessedTimestamp);

    					logger.debug(methodName, "Storing device into database : " + deviceId);
    					//store it to database
    					deviceDAO.store(device);

    				}else{

    					logger.debug(methodName, "device update : " + deviceId);

    					//check if the incoming device is decommissioned
    					if(device.isDecommissioned()){

    						logger.debug(methodName, "device decommissioned : " + deviceId);

    						//check if the device is eligible for re-entry
    						boolean deviceReentry = deviceReentry();
    						
    						// Only a decommissioned device whose status is EXPIRED can return, and
    						// only when re-entry is allowed. Any other decommissioned device is
    						// left untouched and its last access time is not updated.
    						if(deviceReentry && device.getStatus() == DeviceStatus.EXPIRED ){

    							logger.debug(methodName, "device reentry allowed : " + deviceId);
    							logger.debug(methodName, "Updating device in database : " + deviceId);

    							//this device is allowed re-entry

    							//update it's last accessed time and re-set status to active
    							deviceDAO.update(deviceId, DeviceStatus.ACTIVE, lastAccessedTimestamp);

    						}

    						else{
    							
    							logger.debug(methodName, "device reentry not allowed : " + deviceId);
    							//do nothing

    						}

    					}else{

    						//update last accessed of device
    						deviceDAO.update(deviceId, lastAccessedTimestamp);

    					}

    				}

    				return null;
    			}


    		});   
    	}
    }

    /**
     * Returns the number of active devices in the database
     */
    @Override
    public long getActiveDevicesCount()
    {
        return deviceDAO.getActiveDevicesCount();
    }

    /**
     * Returns the number of decommissioned devices in the database
     */
    @Override
    public long getDecommissionedDevicesCount()
    {
        return deviceDAO.getDecommissionedDevicesCount();
    }

    /**
     * Checks if the incoming device with the incoming id is decommissioned
     * @param deviceId
     */
    @Override
    public boolean isDeviceDecommissioned(String deviceId)
    {

    	// With tracking off this always reports false, whatever the database holds.
    	if(deviceTrackingEnabled()){
    		//get device from database
    		Device device =  deviceDAO.getDevice(deviceId);
            if(device != null){
                if(device.isDecommissioned()){
                    //device is decommissioned
                    return true;
                }           
            }
        }

        return false;

    }
    
    @Override
    public boolean isDeviceDisabled(String deviceId)
    {
        // Unlike the tracking flag, this property is read again on every call. A device counts as
        // disabled only when access management and tracking are both on.
        boolean accessManagementEnabled = new Boolean(this.getProperty(ACCESS_MANAGEMENT, "false"));
        if(accessManagementEnabled){
            if (deviceTrackingEnabled())
            {
                // get device from database
                    Device device = deviceDAO.getDevice(deviceId);
                    if (device != null)
                    {
                        if (device.isDisabled()) {

                            return true;
                        }
                    }
            }
        }
        return false;
    }

    @Override
    public void updateDeviceStatus(final String deviceId, final DeviceStatus status) {

        // With tracking off neither the database nor the push service is updated.
        if(deviceTrackingEnabled()){
            
            RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {

                @Override
                public Object run() {

                    deviceDAO.updateStatus(deviceId, status);

                    return null;
                }
            });

            // The push service is updated after the database transaction has finished and outside
            // it, so a failure here leaves the new database status in place.
            PushService pushService = Services.getPushService();
            logger.debug("updateDeviceStatus()", "Update the push service device status for deviceId " + deviceId + " and value " + status.value);
            pushService.updateDeviceStatus(null, deviceId, status.value );
        }

    }

    @Override
    public void saveInternalUserId(final String deviceId, final String uid){

        // Runs whatever the tracking flag, unlike the status update.
        RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {

            @Override
            public Object run() {

                deviceDAO.updateUserID(deviceId,uid);

                return null;
            }
        });   


    }
    /**
     * Writes the device records returned for the given number of days to an archive file
     * under the working directory, then deletes those records from the database.
     * @param numberOfDays
     */
    @Override
    public synchronized void archiveDeviceRecords(int numberOfDays)
    {

    	final String methodName = "archiveDeviceRecords";

        // The same cutoff is used for the delete below, so the records deleted are those selected
        // here for the archive.
        Timestamp cutoff = getTimestamp(numberOfDays);
        List<Device> allDevicesList = deviceDAO.getLastAccessedDevices(cutoff);

        // With an empty list no archive file is created, but the delete below still runs.
        if (!allDevicesList.isEmpty()) {
        	
        	FileWriter writer = null;
        	
        	try {
				
        	//getArchiveFile as writer to store device information
        	writer = getArchiveFileWriter();
        
            for (Device device : allDevicesList)
            {
            	// One line per device, for example "DEVICE ID :: abc  |  LAST ACCESSED ::
            	// <timestamp>".
            	writer.append("DEVICE ID :: " + device.getDeviceId() + "  |  " + "LAST ACCESSED :: " + device.getLastAccessedTime() + "\n");
           
            	logger.debug(methodName, "DEVICE ID :: " + device.getDeviceId() + "  |  " + "LAST ACCESSED :: " + device.getLastAccessedTime() + "\n");
            }	
            
            if(writer != null){
            	
            	writer.flush();
            	writer.close();
            }
            
            
        	} catch (IOException e) {
        		e.printStackTrace();
        		// An IOException is logged here and the records are kept in the database.
        		logger.errorNoExternalization(methodName, "Exception in archiving decommissioed devices information: " + e.getMessage());
        		return;
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException closeException) {
						logger.errorNoExternalization(methodName, "Exception in closing device archive: " + closeException.getMessage());
					}
				}
			}
        }

        //delete device information from database.
        deviceDAO.deleteLastAccessedDevices(cutoff);

    }

    /**
     * Get file handle for the archive to store device information to.
     * @throws IOException
     */
    
    private FileWriter getArchiveFileWriter() throws IOException{
    	
    	final String methodName = "getArchiveFile";
    	
    	logger.debug(methodName, "ralsalor home where device archives are stored :" +  System.getProperty("user.dir"));
    	
    	//get date
    	Date date = new Date();
    	
    	// One archive file per calendar day in the server's default time zone, so repeated runs on
    	// the same day append to one file.
    	SimpleDateFormat dateFormatter = new SimpleDateFormat ("yyyy-MM-dd");
    	
    	//file name is of the form archive_yyyy-MM-dd
    	String fileSuffix = dateFormatter.format(date);

    	
    	File folder = new File(System.getProperty("user.dir") + "/device_archive/");
        
    	//check if archive for this date exists
    	File file = new File( System.getProperty("user.dir") + "/device_archive/" +"archive_"+fileSuffix);
    	
    	//if the archive exists, open the existing archive to append archive content to the existing one
    	if(file.exists()){
    		
    		// The second argument opens the file in append mode, keeping entries from earlier runs
    		// that day.
    		return new FileWriter(file,true);
    	}
    	
    	//create the new archive
    	else{
    		
    		// Creates device_archive under the working directory the first time a file is written
    		// there.
    		folder.mkdirs();
    		return new FileWriter(file);
    	}
    }
    
    
    /**
     * Saves the given friendlyName for the given device Id 
     * @param deviceId
     * @param friendlyName
     */
    @Override
    public void updateFriendlyNameByDeviceId(final String deviceId, final String friendlyName) {

        RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {

            @Override
            public Object run() {

                deviceDAO.updateFriendlyName(deviceId, friendlyName);

                return null;
            }
        });	

    }

    /**
     * Synchronized on this instance, as archiveDeviceRecords is, so decommissioning and archiving
     * never run at the same time on the same service.
     */
    @Override
    public synchronized void processDevices(int numberOfDays) {
        //Decommission devices that have not been active in last numberOfDays days
        deviceDAO.decommissionDevices(getTimestamp(numberOfDays));
    }

    @Override
    public void deleteOlderLicenseTermsEntries(int numberOfDays) {
        /**
         * Overall outline of the deletion
         * <li> Delete LT records older than numberOfDays days</li>
         * <li> Find the date before which Addressable Devices can be deleted: This will be the earlier of
         * <ul> the date before which LT records can be deleted and </ul>
         * <ul> the last day of the month fourteen months before the current month</ul>
         *
         * </li>
         */
        Timestamp numberOfDaysAgo = getTimestamp(numberOfDays);
        licenseTermsDAO.deleteOlderLicenseTermsEntries(numberOfDaysAgo);

        // NB: Months in the Gregorian calendar start with January = 0; day 0 is the last day of the previous month
        GregorianCalendar cal = new GregorianCalendar();
        // Month index minus 13 with day 0 gives the last day of the month fourteen months back,
        // because the lenient calendar rolls both values over. In March, index 2 becomes -11,
        // which is February of the previous year, and day 0 is then the last day of January of
        // that year, at midnight.
        GregorianCalendar dontDeleteBefore = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) - 13, 0);
        // Uses the earlier of the two cutoffs, so addressable-device rows are kept at least until
        // the fourteen-month boundary even when license terms rows are purged sooner.
        Timestamp addressableDeviceCleanDate = numberOfDaysAgo.getTime() > dontDeleteBefore.getTimeInMillis() ?
             new Timestamp(dontDeleteBefore.getTimeInMillis()) : numberOfDaysAgo;
        licenseTermsAddressableDeviceDAO.deleteOldRecords(addressableDeviceCleanDate);
    }

    /**
     * returns true if device tracking is enabled on the server
     */
    @Override
    public boolean deviceTrackingEnabled()
    {

        return deviceTrackingEnabled;
    }

    /**
     * Returns the Task interval for device Decommissioning
     */
    @Override
    public long getDecommissioningTaskInterval()
    {

        //read from configuration property
      
        return new Long(getProperty("wl.device.decommissionProcessingInterval", String.valueOf(60L * 60 * 24)));
    }

    /**
     * Re-entry defaults to allowed when the property is absent.
     */
    private boolean deviceReentry(){

        return new Boolean(getProperty(DECOMMISSIONED_DEVICE_REENTRY, "true"));
    }

    private String getProperty(String propertyName, String defaultVal) {
        // Returns the default only when the property is absent; the configuration is looked up
        // again on every call.
        return RalsalorConfiguration.getInstance().getAllProperties().getProperty(propertyName, defaultVal);
    }


    /**
     * Get the number of days before which, device records are to be decommissioned
     */
    @Override
    public int getDecommissionWhen()
    {

        // read from configuration property
        return new Integer(getProperty("wl.device.decommission.when", DEFAULT_DAYS));

    }

    @Override
    public int getArchiveDecommissionedWhen()
    {
        // Both thresholds default to 90 days. A value that is not an integer makes this throw
        // NumberFormatException.
        return new Integer(getProperty("wl.device.archiveDecommissioned.when", DEFAULT_DAYS));
    }

    @Override
    public List<String> getModelsForEnvironment(String environment) {
 
        return deviceDAO.getModelsForEnviroment(environment);
    }

    @Override
    public List<String> getOSListForEnvironment(String environment) {

        return deviceDAO.getOSListForEnvironment(environment);
    }

	@Override
	public void deleteDevice(final String deviceId) {

		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {

			@Override
			public Object run() {

				Device device = deviceDAO.getDevice(deviceId);
				deviceDAO.delete(device);
       
				return null;
			}
		});
		
	    // The push service deletion runs after the database transaction and outside it.
	    PushService pushService = Services.getPushService();
	    pushService.deleteDevice(deviceId);
    
	}

    /**
     * Save a new gadget device association, or update the last access time of an existing one
     * @param deviceId
     * @param appName
     */
    @Override
    public void saveGadgetDeviceAssociation(final String deviceId, final String appName) {
        RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {

            @Override
            public Object run() {
                IGadgetDAO gadgetDao = (IGadgetDAO) RssBrokerUtils.getBeanFactory().getBean("gadgetDAO");
                GadgetDeviceAssociation gda = gadgetDao.getGadgetAssociationByDeviceAndAppName(deviceId, appName);
                // The association is stored on first access; afterwards only its last access time
                // changes.
                if (gda == null) {
                    gda = new GadgetDeviceAssociation(deviceId, appName, new Timestamp(System.currentTimeMillis()));
                    gadgetDao.store(gda);
                }
                else
                    gadgetDao.updateLastAccessTime(appName, deviceId, new Timestamp(System.currentTimeMillis()));
                    
                return null;
            }
        });
    }

    /**
     * save/update Device Serial Number in gadget device association table
     * @param deviceId
     * @param appName
     * @param certificateSerialNumber
     */
    @Override
    public void saveGadgetDeviceSerialNumber(final String deviceId, final String appName, final String certificateSerialNumber) {
        RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {

            @Override
            public Object run() {
                
                IGadgetDAO gadgetDao = (IGadgetDAO) RssBrokerUtils.getBeanFactory().getBean("gadgetDAO");
                GadgetDeviceAssociation gda = gadgetDao.getGadgetAssociationByDeviceAndAppName(deviceId, appName);
                // Without an existing association the serial number is dropped and nothing is
                // stored.
                if (gda != null) {
                    gda.setCertificatSerialNumber(certificateSerialNumber);
                    IGadgetDAO gadgetDao2 = (IGadgetDAO) RssBrokerUtils.getBeanFactory().getBean("gadgetDAO");
                    gadgetDao2.store(gda);
                }
                return null;
            }
        });
    }

    @Override
    public void updateGadgetDeviceStatus(final String deviceId, final String appName, final DeviceApplicationStatus status) {
        RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {

            @Override
            public Object run() {
                
                IGadgetDAO gadgetDao = (IGadgetDAO) RssBrokerUtils.getBeanFactory().getBean("gadgetDAO");
                    gadgetDao.updateAssociationStatus(appName,deviceId,status);
                return null;
            }
        });
        
        PushService pushService = Services.getPushService();
        logger.debug("updateGadgetDeviceStatus()", "Update the push service device status for deviceId " + deviceId + " and value " + status.value + " and appName " + appName);
        pushService.updateDeviceStatus(appName, deviceId, status.value );
    }

    @Override
    public boolean isApplicationDisabledForDevice(String deviceId, String appName) {
        boolean accessManagementEnabled = new Boolean(this.getProperty(ACCESS_MANAGEMENT, "false"));
        
        
        if (accessManagementEnabled) {
            if (deviceTrackingEnabled()) {
                IGadgetDAO gadgetDao = (IGadgetDAO) RssBrokerUtils.getBeanFactory().getBean("gadgetDAO");
                GadgetDeviceAssociation gda = gadgetDao.getGadgetAssociationByDeviceAndAppName(deviceId, appName);
                if (gda != null) {
                    return gda.isDisabled();
                }
            }
        }
        return false;
    }

    @Override
    public void logLicenseTerms() {
        // Both counts are read before the transaction. The same reportTime stamps the license
        // terms row and the addressable-device rows, so the two can be matched later.
        final long activeDevicesCount = deviceDAO.getActiveDevicesCount();
        final long inActiveDevicesCount = deviceDAO.getDecommissionedDevicesCount();
        final Timestamp reportTime = new Timestamp(System.currentTimeMillis());
                
        
        RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
            
            @Override
            public Object run() {

                long appCount = Services.getApplicationManagementService().getApplications().size();
                LicenseTerms licenseTerms = new LicenseTerms();
                licenseTerms.setApplications(appCount);
                licenseTerms.setActiveDevices(activeDevicesCount);
                licenseTerms.setInactiveDevices(inActiveDevicesCount);
                licenseTerms.setReportTime(reportTime);
                
                licenseTermsDAO.store(licenseTerms);
                
                return null;
            }
        });

        RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
        	
        	@Override
        	public Object run() {
        		// Each row is expected to be an Object[] holding the application name as a String
        		// and the device count as a Long. Other shapes fail the casts below.
        		List<Object> result = gadgetDAO.getConnectedDeviceCountAfter(getStartOfMonth());
        		List<LicenseTermsAddressableDevice> list = new ArrayList<LicenseTermsAddressableDevice>();

        		for (Object object : result)
                {
        			Object[] entry = (Object[]) object;
                    String appName = (String)entry[0];
                    long deviceCount = (Long)entry[1];
                    RalsalorApplicationRuntime appRT = Services.getApplicationManagementService().getApplication(appName);
                    // Falls back to UNDEFINED when the application is no longer known to the
                    // server.
                    TargetCategory targetCategory = TargetCategory.UNDEFINED;
                    if(appRT != null){
                    	targetCategory = appRT.getTargetCategory();
                    }
                    LicenseTermsAddressableDevice ltAddr = new LicenseTermsAddressableDevice(reportTime, appName, targetCategory, deviceCount);
                    list.add(ltAddr);
                }
        		licenseTermsAddressableDeviceDAO.store(list, reportTime);
        		
        		return null;
        	}
        });
    }

    @Override
    public LicenseTerms getLatestReportEntry() {
        return licenseTermsDAO.getLatestReportEntry();
    }

    @Override
    public LicenseTerms getHighestActiveDevicesEntry() {
        return licenseTermsDAO.getHighestActiveDevicesEntry();
    }

    @Override
    public List<LicenseTerms> getAllLicenseTermsEntries() {
        return licenseTermsDAO.getAllLicenseTermsEntries();
    }
    
    /**
     * Replaces the value derived from configuration at construction.
     */
    public void setDeviceTrackingEnabled (boolean enableDeviceTracking) {
      this.deviceTrackingEnabled = enableDeviceTracking;
    }


    /**
     * Steps back whole calendar days from now and keeps the time of day. With 90 the result is 90
     * days ago at this same time; with 0 it is now.
     */
    private Timestamp getTimestamp(int beforeDays) {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        // Calendar arithmetic handles month and year boundaries and daylight saving shifts.
        calendar.add(Calendar.DATE, 0-beforeDays);

        Timestamp timestamp = new java.sql.Timestamp(calendar.getTimeInMillis());
        return timestamp;
    }

    /**
     * Get all devices
     */
    @Override
    public Device.DeviceSearchResult getAllDevices(String bookmark, int limit) {
        return deviceDAO.getAllDevices(bookmark, limit);
    }
    
    /**
     * Gets the device count
     * 
     * @return int the number of devices
     */
    @Override
    public int getAllDevicesCount(){
    	return deviceDAO.getDeviceCountAllDevices();
    }

    /**
     * Get all devices matching uid or friendly name
     * 
     * @param query pattern to match against uid or friendly name
     * @param bookmark
     * @param limit
     */
    @Override
    public Device.DeviceSearchResult getDevicesByFriendlyNameAndUID(String query, String bookmark, int limit) {
        return deviceDAO.getDevicesByFriendlyNameAndUID(query, bookmark, limit);
    }
    
    /**
     * Gets the devices by friendly name or uid count
     * 
     * @param query
     * @return int the number of devices
     */
    @Override
    public int getDevicesByFriendlyNameAndUIDCount(String query){
    	return deviceDAO.getDevicesByFriendlyNameAndUIDCount(query);
    }
    
    /**
     * Get the device counts for all gadgets
     */
    @Override
    public Map<String, Long> getDeviceCountByGadgetId() {
        Map<String, Long> resultMap = new HashMap<String, Long>();
        List<Object> resultList = ((IGadgetDAO)RssBrokerUtils.getBeanFactory().getBean("gadgetDAO")).getConnectedDeviceCount();
        for (Object resultElement : resultList)
        {
            Object[] result = (Object[]) resultElement;
            // If an application name appears twice, the later count replaces the earlier one.
            resultMap.put((String)result[0], (Long)result[1]);
        }
        return resultMap;
    }
    
    /**
     * Get the device counts for gadgets after given timestamp.
     * @param date
     */
    @Override
    public Map<String, Long> getDeviceCountByGadgetIdAfterDate(Timestamp date) {
        Map<String, Long> resultMap = new HashMap<String, Long>();
        List<Object> resultList = ((IGadgetDAO)RssBrokerUtils.getBeanFactory().getBean("gadgetDAO")).getConnectedDeviceCountAfter(date);
        for (Object resultElement : resultList)
        {
            Object[] result = (Object[]) resultElement;
            resultMap.put((String)result[0], (Long)result[1]);
        }
        return resultMap;
    }

    /**
     * returns the timestamp of the first day of the current month at midnight
     */
    @Override
    public Timestamp getStartOfMonth() {

      // NB: Months in the Gregorian Calendar start with January = 0
      GregorianCalendar cal = new GregorianCalendar();
      // Midnight on the first day of the current month in the server's default time zone.
      GregorianCalendar startOfMonth = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0);
      return new Timestamp(startOfMonth.getTimeInMillis());
    }

    @Override
    public Vector<AddressableDeviceRecord> getMaxAddressableDevicePerApp(Timestamp startDate, Timestamp endDate) {
        return licenseTermsAddressableDeviceDAO.getMaxAddressableDevicePerApp(startDate, endDate);
    }

	@Override
	public IDeviceDAO.DeviceStatusWrapper getDeviceStatus(String deviceId) {
		Device device = deviceDAO.getDevice(deviceId);
		// An unknown device gives a wrapper with a null status and both flags false rather than a
		// null result.
		if (device == null)
			return new IDeviceDAO.DeviceStatusWrapper(null, false, false);
		return new IDeviceDAO.DeviceStatusWrapper(device.getStatus(), device.isDisabled(), device.isDecommissioned());
	}
    
}
