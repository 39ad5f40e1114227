/*
 * Exposes device management operations for the runtime: paged device listing and search, lookups
 * of device models and OS names per environment, a JSON summary of active and decommissioned
 * counts, status changes and removal, and two configuration flags. Every operation except the two
 * flags first calls ensureSyncStatusIsOk on the runtime transaction handler. Reads pass true and
 * writes pass false. Listing converts each Device into a DeviceModel, adding its application
 * associations read through the gadget DAO. Writes reach the database only on the node whose
 * TransactionDetails marks it as DB master. Every write wraps its outcome in an OperationResult.
 */
package com.ralsalor.mgmt.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.server.jmx.api.DeviceManagement;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.DeviceApplicationModel;
import com.ralsalor.common.type.DeviceApplicationStatus;
import com.ralsalor.common.type.DeviceModel;
import com.ralsalor.common.type.DeviceModelWrapper;
import com.ralsalor.common.type.DeviceSearchCriteria;
import com.ralsalor.common.type.DeviceStatus;
import com.ralsalor.common.type.NodeInformation;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.core.jmx.NodeInfoBean;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.bean.Device;
import com.ralsalor.gadgets.bean.GadgetDeviceAssociation;
import com.ralsalor.gadgets.bean.dao.IGadgetDAO;
import com.ralsalor.integration.services.api.PlatformUsageService;
import com.ralsalor.server.auth.impl.InterfaceAdapter;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.twopc.runtime.RuntimeTransactionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DeviceManagementImpl implements DeviceManagement {

    /**
     * Shared logger; the write methods use it to note skipped updates on nodes that are not the DB
     * master.
     */
    private final static RalsalorServerLogger logger = new RalsalorServerLogger(
            DeviceManagementImpl.class, RalsalorLogger.MessagesBundles.CORE);
    
    /**
     * Configuration key read by isAccessManagementEnabled.
     */
    private static final String ACCESS_MANAGEMENT = "wl.device.enableAccessManagement";
    /**
     * Configuration key read by isDeviceTabEnabled.
     */
    private final String DEVICE_TRACKING = "wl.device.tracking.enabled";

    /**
     * Looked up from the bean factory when the instance is constructed, so the "nodeInfo" bean
     * must already exist; it is attached to every OperationResult.
     */
    private final NodeInformation nodeInformation = ((NodeInfoBean)RssBrokerUtils.getBeanFactory().getBean("nodeInfo")).getNodeInformation();
    /**
     * Also resolved at construction, from the "runtimeTransactionHandler" bean; each operation
     * except the two flags calls it first.
     */
    private final RuntimeTransactionHandler transactionHandler = (RuntimeTransactionHandler) RssBrokerUtils.getBeanFactory().getBean("runtimeTransactionHandler");

    /**
     * Upper bound on the page size, enforced only by the name search path.
     */
    protected final static int LIMIT_MAX = 100;
    
    /**
     * Registers InterfaceAdapter for both model types and serializes nulls, so null fields appear
     * in the JSON instead of being dropped; used by the two private serialization helpers at the
     * end.
     */
    private static final Gson GSON = new GsonBuilder()
    .registerTypeAdapter(DeviceModel.class, new InterfaceAdapter<DeviceModel>())
    .registerTypeAdapter(DeviceModelWrapper.class, new InterfaceAdapter<DeviceModelWrapper>())
    .serializeNulls().create();
    
    @Override
    public DeviceModelWrapper getDevicesBy(DeviceSearchCriteria searchInput) throws IOException {

        // Runs before the criteria are read, so whatever this check throws propagates to the
        // caller.
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot get devices from runtime");

        String name = searchInput.getName();

        // Any non-null name, even an empty one, chooses the search path; that path then rejects an
        // empty name with an IOException.
        if (name != null){//friendly name and user identify search
            return getDevicesByUserIdentifierOrFriendlyName(searchInput);
        }
        return getAllDevices(searchInput);
    }
    
    /**
     * Pages over all devices with no name filter; bookmark and limit go to the service unchanged.
     */
    private DeviceModelWrapper getAllDevices(DeviceSearchCriteria searchInput){
        String bookmark = searchInput.getBookmark();
        int limit = searchInput.getLimit();
        PlatformUsageService service = Services.getPlatformUsageService();

        // The total comes from a call separate from the page query, so it counts all devices, not
        // only those on the returned page.
        int count = service.getAllDevicesCount();
        
        DeviceModelWrapper models = new DeviceModelWrapper();
        Device.DeviceSearchResult dsr = service.getAllDevices(bookmark, limit);
        Collection<Device> devices = dsr.getDevices();
        for (Device device : devices) {
            DeviceModel deviceInstance = createModel(device);
            models.appendDevice(deviceInstance);
        }
        models.setTotalDeviceCount(count);
        // Bookmarks come from the service result, and the caller passes them back as the bookmark
        // of a later search to move between pages.
        models.setPrevPageBookmark(dsr.getPrevBookmark());
        models.setNextPageBookmark(dsr.getNextBookmark());
        return models;
    }
    
    /**
     * Builds the transport model from a Device entity, including its application associations.
     */
    private static DeviceModel createModel(Device device){
        String id = device.getDeviceId();
        // Converted to epoch milliseconds.
        long lastAccessed = device.getLastAccessedTime().getTime();
        DeviceStatus status = device.getStatus();
        String uid = device.getUID();
        String deviceOs = device.getDeviceOs();
        String deviceModel = device.getDeviceModel();
        String deviceEnvironment = device.getDeviceEnvironment();
        String friendlyName = device.getFriendlyName();
        List<DeviceApplicationModel> applicationDeviceAssociations = getApplicationAssociations(device);

        DeviceModel deviceInstance = new DeviceModel(id, lastAccessed, status, uid, friendlyName,
                deviceOs, deviceModel, deviceEnvironment, applicationDeviceAssociations);
        
        return deviceInstance;
    }
    
    /**
     * Looks up the gadget DAO bean on each call and runs one association query per device, so a
     * page of 50 devices issues 50 queries.
     */
    private static List<DeviceApplicationModel> getApplicationAssociations(Device device) {
        List<DeviceApplicationModel> applicationDeviceAssociations = new ArrayList<DeviceApplicationModel>();
        IGadgetDAO gadgetDAO =
                ((IGadgetDAO) RssBrokerUtils.getBeanFactory().getBean("gadgetDAO"));

        List<GadgetDeviceAssociation> associations = gadgetDAO.getGadgetAssociationsByDeviceId(device.getDeviceId());
        for (GadgetDeviceAssociation gda : associations){
            DeviceApplicationModel model = createModel(gda);
            applicationDeviceAssociations.add(model);
        }
        return applicationDeviceAssociations;
    }
    
    /**
     * Flattens one association, copying the owning device's id and status next to the
     * application's own status.
     */
    private static DeviceApplicationModel createModel(GadgetDeviceAssociation gda){
        String gadgetName = gda.getAppName();
        String certSerialNumber = gda.getCertificatSerialNumber();
        DeviceApplicationStatus status = gda.getStatus();
        String deviceId = gda.getDevice().getDeviceId();
        DeviceStatus deviceStatus = gda.getDevice().getStatus();
        
        DeviceApplicationModel model =
                new DeviceApplicationModel(gadgetName, certSerialNumber, deviceId, status, deviceStatus);
        
        return model;
    }
    
    /**
     * Searches by friendly name or user identifier. The limit and name checks below run before any
     * service call.
     */
    private DeviceModelWrapper getDevicesByUserIdentifierOrFriendlyName(DeviceSearchCriteria searchInput) throws IOException{
        String bookmark = searchInput.getBookmark();
        int limit = searchInput.getLimit();
        String query = searchInput.getName();

        // For example, a limit of 101 is rejected, while 100 passes.
        if (limit > LIMIT_MAX){
            throw new IOException("limit query parameter may not exceed 100");
        }
        
        if (query == null || query.isEmpty()){
            throw new IOException("name query parameter must be specified");
        }
        
        PlatformUsageService service = Services.getPlatformUsageService();
        //get result form DB according to name and limit and bookmark
        List<Device> devices = null;
        // As with the full listing, the count covers every match, not just the page.
        int count = service.getDevicesByFriendlyNameAndUIDCount(query);
        Device.DeviceSearchResult dsr = service.getDevicesByFriendlyNameAndUID(query, bookmark, limit);
        devices = dsr.getDevices();

        DeviceModelWrapper models = new DeviceModelWrapper();
        for (Device device : devices) {
            DeviceModel nextItem = createModel(device);
            models.appendDevice(nextItem);
        }
        
        models.setTotalDeviceCount(count);
        models.setPrevPageBookmark(dsr.getPrevBookmark());
        models.setNextPageBookmark(dsr.getNextBookmark());
        return models;
    }
    

    @Override
    public List<String> getDeviceModelsForEnvironment(String environment) {
        // Guarded like every read; the environment goes to the service unchanged.
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot get device models from runtime");
        PlatformUsageService service = Services.getPlatformUsageService();

        return service.getModelsForEnvironment(environment);
    }

    @Override
    public List<String> getOSListForEnvironment(String environment) {
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot get device OS list from runtime");
        PlatformUsageService service = Services.getPlatformUsageService();
        
        return service.getOSListForEnvironment(environment);
    }

    @Override
    public String getDevicesSummary() {
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot get devices summary from runtime");
        PlatformUsageService service = Services.getPlatformUsageService();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("activeDevices", service.getActiveDevicesCount());
        jsonObject.put("decommissionedDevices", service.getDecommissionedDevicesCount());
        return jsonObject.toString();
    }
    
    @Override
    public OperationResult changeDeviceStatus(String deviceId, DeviceStatus newStatus, TransactionDetails txDetails) {
        
        // Placed outside the try, so a failure here propagates as an exception instead of becoming
        // an error StatusMessage.
        transactionHandler.ensureSyncStatusIsOk(false, "Cannot change devices status in runtime");
        
        StatusMessage sm;
        try {

            // Only the DB master node writes the new status. Every other node just logs, and still
            // returns the info message below.
            if (txDetails.isDbMaster()) {

                PlatformUsageService service = Services.getPlatformUsageService();
                service.updateDeviceStatus(deviceId, newStatus);
            } else {
                logger.debug("removeDevice", "this is not master copy. device '" + deviceId
                        + "' will be updated by another node.");

            }

            // Reached on both master and non-master nodes.
            sm = StatusMessage.createInfoMessage("Status for device '" + deviceId + "' was changed to " + newStatus);

        } catch (Exception ex) {
            sm = StatusMessage.createErrorMessage("Change status for device '" + deviceId + "' failed", ex);
        }

        // Packages the outcome with the caller's transaction details and this node's information.
        return new OperationResult(sm, txDetails, nodeInformation);
    }

    /**
     * Follows the same master-only write pattern as changeDeviceStatus, but targets a single
     * application on the device.
     */
    @Override
    public OperationResult changeDeviceApplicationStatus(String deviceId, String appName, DeviceApplicationStatus newStatus,
            TransactionDetails txDetails) {
        
        transactionHandler.ensureSyncStatusIsOk(false, "Cannot change devices application status in runtime");
        
        StatusMessage sm;
        try {

            if (txDetails.isDbMaster()) {

                PlatformUsageService service = Services.getPlatformUsageService();
                service.updateGadgetDeviceStatus(deviceId, appName, newStatus);
            } else {
                logger.debug("removeDevice", "this is not master copy. device " + deviceId
                        + " will be updated by another node.");

            }

            sm = StatusMessage.createInfoMessage("Status for device '" + deviceId + "' for '" + appName
                    + "' application was changed to " + newStatus);

        } catch (Exception ex) {
            sm = StatusMessage.createErrorMessage("Change status for device '" + deviceId + "' for '" + appName
                    + "' application failed", ex);
        }

        return new OperationResult(sm, txDetails, nodeInformation);
    }

    @Override
    public OperationResult removeDevice(String deviceId, TransactionDetails txDetails) {
        transactionHandler.ensureSyncStatusIsOk(false, "Cannot remove device from runtime");
        
        StatusMessage sm;
        try {

            if (txDetails.isDbMaster()) {

                PlatformUsageService service = Services.getPlatformUsageService();
                service.deleteDevice(deviceId);
            } else {
                logger.debug("removeDevice", "this is not master copy. device " + deviceId
                        + " will be removed by another node.");

            }

            sm = StatusMessage.createInfoMessage(deviceId + " device was removed");

        } catch (Exception ex) {
            sm = StatusMessage.createErrorMessage("Remove device '" + deviceId + "' failed", ex);
        }

        return new OperationResult(sm, txDetails, nodeInformation);
    }
    
    @Override
    public boolean isAccessManagementEnabled() {
        boolean isEnabled = false;
        try {
            isEnabled = RalsalorConfiguration.getInstance().getBooleanProperty(ACCESS_MANAGEMENT);
        }
        catch (IllegalArgumentException iax) {
            //ignore, not set
            isEnabled = false;
        }
        return isEnabled;
    }

    @Override
    public boolean isDeviceTabEnabled() {
        boolean isEnabled = false;
        try {
            isEnabled = RalsalorConfiguration.getInstance().getBooleanProperty(DEVICE_TRACKING);
        }
        catch (IllegalArgumentException iax) {
            //ignore, not set
            isEnabled = false;
        }
        return isEnabled;
    }
    
    /**
     * Converts a wrapper to JSON with the shared GSON instance; the deserializer below reads that
     * form back.
     */
    private String serializeDeviceModelWrapper (DeviceModelWrapper model){
        return GSON.toJson(model);
    }
    
    private DeviceModelWrapper deserializeDeviceModelWrapper(String s){
        return GSON.fromJson(s, DeviceModelWrapper.class);
    }
}
