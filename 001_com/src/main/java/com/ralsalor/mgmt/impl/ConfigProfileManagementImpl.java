/*
 * Lets management callers list, read, add, update and delete configuration profiles on this node.
 * Reads pass true to the runtime transaction handler's sync check and return the config profile
 * service's result directly. Writes pass false and wrap the service's StatusMessage with the
 * transaction details and this node's information in an OperationResult. The service is looked up
 * by name on every call rather than held in a field.
 */
package com.ralsalor.mgmt.impl;

import com.ralsalor.common.server.jmx.api.ConfigProfileManagement;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.ConfigProfile;
import com.ralsalor.common.type.NodeInformation;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.core.jmx.NodeInfoBean;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.services.api.ConfigProfileService;
import com.ralsalor.twopc.runtime.RuntimeTransactionHandler;

import java.util.List;

public class ConfigProfileManagementImpl implements ConfigProfileManagement {

    /**
     * Resolved once per instance at construction, so unlike the profile service these beans must
     * exist when the object is built.
     */
    private final NodeInformation nodeInformation =
            ((NodeInfoBean)RssBrokerUtils.getBeanFactory().getBean("nodeInfo")).getNodeInformation();

    private final RuntimeTransactionHandler transactionHandler =
            (RuntimeTransactionHandler) RssBrokerUtils.getBeanFactory().getBean("runtimeTransactionHandler");
    
    @Override
    public List<ConfigProfile> getAllConfigProfiles() {
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot get all config profiles from runtime");
        return getConfigProfileService().getAllConfigProfiles();
    }

    @Override
    public ConfigProfile getConfigProfileById(long id) {
        transactionHandler.ensureSyncStatusIsOk(true, "Cannot get config profile from runtime");
        // Profiles are addressed by their numeric id, and the service's answer is returned without
        // any change.
        return getConfigProfileService().getConfigProfileById(id);
    }

    @Override
    public OperationResult deleteConfigProfile(long id, TransactionDetails txDetails) {
        transactionHandler.ensureSyncStatusIsOk(false, "Cannot delete config profile from runtime");
        
        StatusMessage sm = getConfigProfileService().deleteConfigProfile(id);
        return new OperationResult(sm, txDetails, nodeInformation);
    }

    @Override
    public OperationResult addConfigProfile(ConfigProfile profile, TransactionDetails txDetails) {
        transactionHandler.ensureSyncStatusIsOk(false, "Cannot add config profile to runtime");
        
        StatusMessage sm = getConfigProfileService().addConfigProfile(profile);
        return new OperationResult(sm, txDetails, nodeInformation);
    }

    @Override
    public OperationResult updateConfigProfile(ConfigProfile cfgProfile, TransactionDetails txDetails) {
        transactionHandler.ensureSyncStatusIsOk(false, "Cannot update config profile in runtime");

        StatusMessage sm = getConfigProfileService().updateConfigProfile(cfgProfile);
        return new OperationResult(sm, txDetails, nodeInformation);
    }

    /**
     * Looks the bean up each time, so a missing configProfileService bean surfaces only when a
     * method is called, after its sync check has already run.
     */
    private ConfigProfileService getConfigProfileService() {
        return (ConfigProfileService)RssBrokerUtils.getBeanFactory().getBean("configProfileService");
    }
}
