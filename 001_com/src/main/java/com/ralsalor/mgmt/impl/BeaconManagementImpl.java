/*
 * Applies beacon, trigger and beacon-to-trigger association changes on this node through the
 * beacon service obtained from Services. Every method runs the runtime transaction handler's sync
 * check with true and calls the matching beacon service method. It then reports a fixed info
 * message wrapped with the transaction details and this node's information. No value from the
 * service call is used, so a reported success only means that no exception was thrown. Any
 * exception propagates to the caller instead of becoming a result.
 */
package com.ralsalor.mgmt.impl;

import com.ralsalor.common.server.jmx.api.BeaconManagement;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.BeaconModel;
import com.ralsalor.common.type.BeaconTriggerAssociationModel;
import com.ralsalor.common.type.BeaconTriggerModel;
import com.ralsalor.common.type.NodeInformation;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.core.jmx.NodeInfoBean;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.twopc.exceptions.OutOfSyncException;
import com.ralsalor.twopc.runtime.RuntimeTransactionHandler;

import org.springframework.beans.factory.BeanFactory;

public class BeaconManagementImpl implements BeaconManagement {
    
    /**
     * Held so both lookups share one factory reference; both beans must be present when an
     * instance is built.
     */
    private final BeanFactory bf = RssBrokerUtils.getBeanFactory();
    private final RuntimeTransactionHandler transactionHandler = 
            (RuntimeTransactionHandler) bf.getBean("runtimeTransactionHandler");
    
    private final NodeInformation nodeInformation = ((NodeInfoBean) bf.getBean("nodeInfo")).getNodeInformation();
    
    @Override
    public OperationResult addBeacon(BeaconModel beacon, TransactionDetails txDetails) throws OutOfSyncException {
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot add/update beacon in runtime");
        
        // The reply message is the same whether the beacon was new or already present, so callers
        // cannot tell the two cases apart from the result.
        Services.getBeaconService().addBeacon(beacon);
        
        return new OperationResult(  StatusMessage.createInfoMessage("Beacon added/updated successfully."), txDetails, nodeInformation );
    }
    
    @Override
    public OperationResult deleteBeacon(BeaconModel beacon, TransactionDetails txDetails) throws OutOfSyncException {
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot delete beacon from runtime");
        
        Services.getBeaconService().deleteBeacon(beacon);
        
        return new OperationResult( StatusMessage.createInfoMessage("Beacon deleted successfully."), txDetails, nodeInformation );
    }   
    
    @Override
    public OperationResult addTrigger(BeaconTriggerModel beaconTrigger, TransactionDetails txDetails) throws OutOfSyncException {
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot add/update beacon trigger in runtime");
        
        // Triggers are passed to the service one model at a time, and the success text is fixed
        // regardless of what the service did with it.
        Services.getBeaconService().addTrigger(beaconTrigger);
        
        return new OperationResult( StatusMessage.createInfoMessage("Beacon triggers saved successfully."), txDetails, nodeInformation );
    }
    
    @Override
    public OperationResult deleteTrigger(BeaconTriggerModel beaconTrigger, TransactionDetails txDetails) throws OutOfSyncException {
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot delete beacon triggers from runtime");
        
        Services.getBeaconService().deleteTrigger(beaconTrigger);
        
        return new OperationResult( StatusMessage.createInfoMessage("Beacon trigger deleted successfully."), txDetails, nodeInformation );
    }
    
    @Override
    public OperationResult addAssociations(String appName, BeaconModel[] beacons, BeaconTriggerModel[] triggers,
                                           TransactionDetails txDetails) throws OutOfSyncException {
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot add beacon -> trigger association to runtime");
        
        // Associations are scoped to the given application name, and the beacon and trigger arrays
        // are handed over together in a single service call.
        Services.getBeaconService().addAssociations(appName, beacons, triggers);
        
        return new OperationResult( StatusMessage.createInfoMessage("Beacon -> trigger associations added successfully."), txDetails, nodeInformation );
    }
    
    @Override
    public OperationResult deleteAssociation(String appName, BeaconTriggerAssociationModel associations,
                                             TransactionDetails txDetails) throws OutOfSyncException {
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot delete beacon -> trigger association from runtime");
        
        // Deletion takes one association model, while adding takes the separate beacon and trigger
        // arrays.
        Services.getBeaconService().deleteAssociation(appName, associations);
        
        return new OperationResult( StatusMessage.createInfoMessage("Beacon -> trigger association deleted successfully."), txDetails, nodeInformation );
    }
}
