package com.ralsalor.gadgets.bean.dao;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.DeviceStatus;
import com.ralsalor.core.Messages;
import com.ralsalor.database.CloudantBulkUpdateHelper;
import com.ralsalor.database.CloudantConnector;
import com.ralsalor.database.CloudantConnector.CloudantQueryIndexOperation;
import com.ralsalor.database.CloudantConnector.CloudantSearchResult;
import com.ralsalor.database.CloudantConnector.IndexOperator;
import com.ralsalor.database.CloudantConnector.StatsViewOps;
import com.ralsalor.database.CloudantConnectorFactory;
import com.ralsalor.database.GadgetDeviceAssocCloudantConnector;
import com.ralsalor.database.InitializableDAO;
import com.ralsalor.gadgets.bean.Device;
import com.ralsalor.gadgets.bean.Device.DeviceSearchResult;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lightcouch.DocumentConflictException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cloudant-backed device store. init() must run before any other method, because it builds both
 * connectors and the views that the count methods read.
 */
public class DeviceDAOCloudant implements IDeviceDAO, InitializableDAO {
    public static final String BEAN_ID = "deviceDAOCloudant";
    private static final String STATUS_ACTIVE_OPERATION = "statusActiveOperation";
    private static final String STATUS_NOT_ACTIVE_OPERATION = "statusNotActiveOperation";
    private static final String DEVICE_SEARCH_BEGIN_MARKER = "__firstPageMarker__";
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(DeviceDAOCloudant.class,
            RalsalorLogger.MessagesBundles.CORE);
    @Autowired
    private CloudantConnectorFactory factory;
    private CloudantConnector<Device> deviceCloudantDao;
    private GadgetDeviceAssocCloudantConnector gdaCloudantDao;

    /*
     * Generate the map function for the count of documents (Devices) whose
     * status is (or is not) active.
     */
    private String generateStatusCountMapFunctionString(boolean isActive){
        // Builds a JavaScript map function. The "%s=" placeholder becomes "==" for active devices
        // and "!=" otherwise. Only documents whose mfpEntityType is Device's simple name are
        // emitted, so other entity types in the same database stay out of the count.
        return String.format("function(doc) {if((doc.%s == \"%s\") && (doc.status %s= %s)){emit(doc.%s, doc.%s);}}",
                "mfpEntityType", Device.class.getSimpleName(), isActive ? "=" : "!",
                DeviceStatus.ACTIVE.value, "deviceId", "status");
    }
    
    @Override
    public void init() {
        // The connectors are built here rather than in the constructor because the factory field
        // is filled in by Spring after construction.
        deviceCloudantDao = factory.createCloudantConnector(Device.class);
        gdaCloudantDao = new GadgetDeviceAssocCloudantConnector();

        // Create the _count view to calculate the number of active devices
        deviceCloudantDao.createCustomValueOperationView(generateStatusCountMapFunctionString(true),
                "_count", STATUS_ACTIVE_OPERATION);
        // Create the _count view to calculate the number of not active devices
        deviceCloudantDao.createCustomValueOperationView(generateStatusCountMapFunctionString(false),
                "_count", STATUS_NOT_ACTIVE_OPERATION);
        // Create the stats view for the last_accessed_time field
        deviceCloudantDao.createStatsOperationView(Device.IndexFields.LAST_ACCESSED_TIME.toString());
    }

    @Override
    public Device getDevice(String deviceId) {
        // Documents are keyed by the id that Device.buildId derives from deviceId, not by the raw
        // deviceId.
        return deviceCloudantDao.queryId(Device.buildId(deviceId));
    }

    @Override
    public void store(Device device) {
        // Validation runs outside the try block, so anything it throws reaches the caller instead
        // of being taken for a conflict.
        device.validate();
        try {
            this.deviceCloudantDao.store(device);
        } catch (DocumentConflictException ex) {
            // On a conflict the write is dropped with only a warning, and the caller sees no
            // exception.
            logger.warn("store", Messages.logger.deviceStoreConflict);
        }
    }
    
    /**
     * Read-modify-write: a null argument leaves that field as stored. A conflict is raised if
     * another writer changes the document between the read and the update.
     */
    private void updateOnce(String deviceId, DeviceStatus status, Timestamp lastAccessedTimestamp, String userID, String friendlyName){
        Device current = getDevice(deviceId);
        // as in DeviceDAOJpa, an unknown device changes nothing
        if (current == null){
            return;
        }
        if (status != null){
            current.setStatus(status);
        }
        
        if (lastAccessedTimestamp != null){
            current.setLastAccessedTime(lastAccessedTimestamp);
        }
        
        if(userID != null){
            current.setUID(userID);
        }
        
        if(friendlyName != null){
            current.setFriendlyName(friendlyName);
        }
        
        this.deviceCloudantDao.update(current);
    }
    
    @Override
    public void update(String deviceId, DeviceStatus status, Timestamp lastAccessedTimestamp) {
    	// Null userID and friendlyName keep their stored values.
    	update(deviceId, status, lastAccessedTimestamp, null, null);
    }
    
    /**
     * Retries exactly once on a conflict. Each attempt re-reads the document, so the second one
     * starts from the latest stored state. After two conflicts the change is lost with a warning.
     * Other exceptions propagate.
     */
    public void update(String deviceId, DeviceStatus status, Timestamp lastAccessedTimestamp, String userID, String friendlyName){
    	try {
            updateOnce(deviceId, status, lastAccessedTimestamp, userID, friendlyName);
        } catch (DocumentConflictException ex) {
            // one more try only, if it fails give up
            try {
                updateOnce(deviceId, status, lastAccessedTimestamp, userID, friendlyName);
            }
            catch (DocumentConflictException e) {
                // give up
                logger.warn("update", Messages.logger.deviceUpdateStatusConflict);
            }
        }
    }

    @Override
    public void update(String deviceId, Timestamp lastAccessedTimestamp) {
        // A null status keeps the stored status and changes only the timestamp.
        update(deviceId, null, lastAccessedTimestamp);
    }

    @Override
    public void delete(Device device) {
        // remove gadget-device assoc and device in bulk
        this.gdaCloudantDao.deleteDeviceAndAssocs(device.getDeviceId());
    }

    @Override
    public long getActiveDevicesCount() {
        // Reads the _count view built in init() for documents whose status equals ACTIVE.
        return this.deviceCloudantDao.queryCustomValueOperationView(STATUS_ACTIVE_OPERATION);
    }

    @Override
    public long getDecommissionedDevicesCount() {
        // Counts every device whose status is not ACTIVE, whatever that status is.
        return this.deviceCloudantDao.queryCustomValueOperationView(STATUS_NOT_ACTIVE_OPERATION);
    }

    @Override
    public void decommissionDevices(final Timestamp timestamp) {
        // find devices to update
        List<CloudantQueryIndexOperation> queryVals = new ArrayList<>();
        // The bound is exclusive and compares epoch milliseconds passed as a string.
        queryVals.add(new CloudantQueryIndexOperation(Device.IndexFields.LAST_ACCESSED_TIME.toString(),
                IndexOperator.LESS_THAN, Long.toString(timestamp.getTime())));
        queryVals.add(new CloudantQueryIndexOperation(Device.IndexFields.STATUS.toString(),
                IndexOperator.EQUAL_NUMBER_BOOLEAN, Integer.toString(DeviceStatus.ACTIVE.value)));
        List<Device> devicesToUpdate = this.deviceCloudantDao.queryIndex(queryVals);

        for (Device deviceToUpdate : devicesToUpdate) {
            deviceToUpdate.setStatus(DeviceStatus.EXPIRED);
        }
        
        // Change state to expired
        this.deviceCloudantDao.updateBulk(queryVals, new CloudantBulkUpdateHelper<Device>() {
            @Override
            public List<Device> update(List<Device> docs) {
                // Only documents matching queryVals reach this helper. Because the status clause
                // keeps only ACTIVE devices, rerunning with the same timestamp changes nothing
                // new.
                for (Device deviceToUpdate : docs) {
                    deviceToUpdate.setStatus(DeviceStatus.EXPIRED);
                }
                
                return docs;
            }
        });
    }

    @Override
    public List<Device> getLastAccessedDevices(Timestamp timestamp) {
        List<CloudantQueryIndexOperation> queryVals = new ArrayList<>();
        // Returns devices of any status that were last accessed strictly before the timestamp.
        queryVals.add(new CloudantQueryIndexOperation(Device.IndexFields.LAST_ACCESSED_TIME.toString(),
                IndexOperator.LESS_THAN, Long.toString(timestamp.getTime())));
        return this.deviceCloudantDao.queryIndex(queryVals);
    }

    @Override
    public void deleteLastAccessedDevices(Timestamp timestamp) {
        List<CloudantQueryIndexOperation> queryVals = new ArrayList<>();
        queryVals.add(new CloudantQueryIndexOperation(Device.IndexFields.LAST_ACCESSED_TIME.toString(),
                IndexOperator.LESS_THAN, Long.toString(timestamp.getTime())));
        this.deviceCloudantDao.deleteBulkByIndex(queryVals);
    }

    /*
     * Common implementation to return search results based on a query string.
     * The result will be transformed into a object of class com.ralsalor.gadgets.bean.Device.DeviceSearchResult.
     * The query itself will be made using pagination (it uses bookmarks, limits and loops).
     * @param queryString: The query string to execute
     * @param bookmark: Start making the query from this bookmark
     * @param limit: Limit the result to this number of documents
     * Method algorithm: 
     *          For each search on Cloudant:
     *          1. Prepare and execute the search
     *          2. Add the result to the result list
     *          3. If the page returned fewer documents than requested, stop;
     *             otherwise continue from the returned bookmark until the limit is reached.
     */
    private DeviceSearchResult queryDevices(String queryString, String bookmark, int limit){
        List<Device> resList = new ArrayList<>();
        String currentBookmark = bookmark;
        
        // An empty bookmark is the end-of-list value that an earlier call returned, so no request
        // is made.
        if((bookmark != null) && bookmark.isEmpty()){
            // We have arrived to the end of the list
            return new DeviceSearchResult(resList, "", "");
        }
        
        // The begin marker and null both start from the first page. The marker is what this method
        // hands back as the previous-page bookmark.
        if(DEVICE_SEARCH_BEGIN_MARKER.equals(bookmark)){
            // We need to start searching from the start of the list
            bookmark = null;
            currentBookmark = null;
        }
        
        // A limit of 0 means no limit: the loop keeps fetching pages until a short one arrives.
        if(limit == 0){
            // Get as many elements as possible
            limit = Integer.MAX_VALUE;
        }
        
        // Determine how many devices we want to get (at most 200 documents per request)
        for(int currentSize = 0; 0 < limit; limit -= currentSize){

            // Each request is capped at 200 documents. Example: a limit of 450 fetches 200, 200,
            // then 50.
            int currentLimit = 200 < limit ? 200 : limit;
            CloudantSearchResult<Device> searchRes = this.deviceCloudantDao.queryIndexWithBookmarkAndLimit(queryString, currentBookmark, currentLimit);
            resList.addAll(searchRes.getResList());
            currentSize = searchRes.getResList().size();
            
            // A short page means no more matches. Returning "" as the next bookmark makes the
            // following call stop without a request.
            if(currentSize < currentLimit){
                // We have arrived to the end of the list
                currentBookmark = "";
                break;
            }
                                    
            currentBookmark = searchRes.getBookmark();
        }
        
        // The previous bookmark is always the begin marker, so paging backwards always returns to
        // the first page.
        return new DeviceSearchResult(resList, DEVICE_SEARCH_BEGIN_MARKER, currentBookmark);
    }
    
    private DeviceSearchResult getDevices(List<CloudantQueryIndexOperation> queryVals, String bookmark, int limit){
        // Add the type to the query operation (we only want Devices)
        queryVals.add(this.deviceCloudantDao.getTypeQuery());
        String queryString = this.deviceCloudantDao.buildQueryString(queryVals);
        return queryDevices(queryString, bookmark, limit);
    }
    
    @Override
    public DeviceSearchResult getAllDevices(String bookmark, int limit) {
        return getDevices(new ArrayList<CloudantQueryIndexOperation>(), bookmark, limit);
    }

    @Override
    public int getDeviceCountAllDevices() {
        // Just return the number of devices with a non-null value for last accessed time
        // (All devices have this field)
        return Double.valueOf(this.deviceCloudantDao.queryStatsOperationView(StatsViewOps.COUNT, Device.IndexFields.LAST_ACCESSED_TIME.toString())).intValue();
    }
    
    /**
     * Matches devices whose lower-cased friendly name or lower-cased user id contains the query.
     * Each half carries its own type clause, so the OR cannot pull in other entity types. A null
     * query throws NullPointerException here.
     */
    private String buildGetDevicesByFriendlyNameAndUIDQueryString(String query){
        String lowerQuery = query.toLowerCase();
        List<CloudantQueryIndexOperation> queryVals = new ArrayList<>();
        queryVals.add(new CloudantQueryIndexOperation(Device.IndexFields.LOWER_FRIENDLY_NAME.toString(), IndexOperator.SUB_STRING, lowerQuery));
        queryVals.add(this.deviceCloudantDao.getTypeQuery());
        String queryString = this.deviceCloudantDao.buildQueryString(queryVals);
        queryVals = new ArrayList<>();
        queryVals.add(new CloudantQueryIndexOperation(Device.IndexFields.LOWER_USER_ID.toString(), IndexOperator.SUB_STRING, lowerQuery));
        queryVals.add(this.deviceCloudantDao.getTypeQuery());
        queryString = queryString + " OR " + this.deviceCloudantDao.buildQueryString(queryVals);
        return queryString;
    }
    
    @Override
    public DeviceSearchResult getDevicesByFriendlyNameAndUID(String query, String bookmark, int limit) {
        return queryDevices(buildGetDevicesByFriendlyNameAndUIDQueryString(query), bookmark, limit);
    }

    @Override
    public int getDevicesByFriendlyNameAndUIDCount(String query) {
        // The count uses the same query string as the paged search, so both agree on which devices
        // match.
        return (int)this.deviceCloudantDao.queryIndexCount(buildGetDevicesByFriendlyNameAndUIDQueryString(query));
    }
    
    /*
     * Create query for all docs that have the same environment, get the list of "models" or "os"
     * This query does not need pagination because we are interested in the deviceModels and deviceOs *fields*,
     * not in the devices. We get all the devices and get those two fields of the device.
     */
    private List<String> getFieldForEnvironment(String environment, boolean getModelNotOs){
        // Matching is case-insensitive through the lower-cased environment index. A null
        // environment throws NullPointerException.
        String lowerCaseEnv = environment.toLowerCase();
        List<CloudantQueryIndexOperation> queryVals = new ArrayList<>();
        queryVals.add(new CloudantQueryIndexOperation(Device.IndexFields.LOWER_DEVICE_ENV.toString(), IndexOperator.EQUAL_STRING, lowerCaseEnv));
        List<Device> resDevices = this.deviceCloudantDao.queryIndex(queryVals);
        
        // Many devices can have the same model/Os, so store them in a set and prevent duplicates
        Set<String> res = new HashSet<>();
        
        for(Device device : resDevices){
            if(getModelNotOs){
                res.add(device.getDeviceModel());
            }
            else{
                res.add(device.getDeviceOs());
            }
        }
        
        // The order is unspecified because it comes from a HashSet. Devices without a model or OS
        // contribute a single null entry.
        return new ArrayList<>(res);
    }

    @Override
    public List<String> getModelsForEnviroment(String enviroment) {
        return getFieldForEnvironment(enviroment, true);
    }

    @Override
    public List<String> getOSListForEnvironment(String enviroment) {
        return getFieldForEnvironment(enviroment, false);
    }
    
    @Override
    public void updateUserID(String deviceID, String userID) {
        update(deviceID, null, null, userID, null);
    }

    @Override
    public void updateFriendlyName(String deviceID, String friendlyName) {
        update(deviceID, null, null, null, friendlyName);        
    }

    @Override
    public void updateStatus(String deviceID, DeviceStatus status) {
        update(deviceID, status, null, null, null);
    }
}
