/*
 * Exposes adapter deletion, deployment and lookup to management callers on this node. Deletion and
 * deployment first run the runtime transaction handler's sync check with false. They then delegate
 * to the adapter management service and wrap the returned status, the caller's transaction details
 * and this node's information in an OperationResult. The lookup skips the sync check, asks the
 * adapter manager for one deployed adapter and builds a summary of it.
 */
package com.ralsalor.mgmt.impl;

import com.ralsalor.common.server.jmx.api.AdapterManagement;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.AdapterData;
import com.ralsalor.common.type.NodeInformation;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.common.type.RalsalorAdapterAdditionalInfo;
import com.ralsalor.core.jmx.NodeInfoBean;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.services.api.AdapterManagementService;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.twopc.runtime.RuntimeTransactionHandler;

import org.apache.wink.json4j.JSONArray;

public class AdapterManagementImpl implements AdapterManagement {

    /**
     * The collaborators, the node information included, are fetched from the shared bean factory
     * when an instance is built, so that factory must already hold these beans.
     */
    private final AdapterManagementService adapterManagementService = 
            (AdapterManagementService) RssBrokerUtils.getBeanFactory().getBean("adapterManagementService");
    
    private final RuntimeTransactionHandler transactionHandler = 
            (RuntimeTransactionHandler) RssBrokerUtils.getBeanFactory().getBean("runtimeTransactionHandler");
    
    private final AdapterManager adapterManager = 
        (AdapterManager) RssBrokerUtils.getBeanFactory().getBean("adapterManager");
    
    private final NodeInformation nodeInformation =
        ((NodeInfoBean)RssBrokerUtils.getBeanFactory().getBean("nodeInfo")).getNodeInformation();
    
    @Override
    public OperationResult deleteAdapter(String adapterName, TransactionDetails txDetails) {
        transactionHandler.ensureSyncStatusIsOk(false, "Cannot delete adapter from runtime");
        
        StatusMessage sm = adapterManagementService.deleteAdapter(adapterName);
        return new OperationResult(sm, txDetails, nodeInformation);
    }

    @Override
    public OperationResult deployAdapter(AdapterData adapter, TransactionDetails txDetails) {
        transactionHandler.ensureSyncStatusIsOk(false, "Cannot deploy adapter to runtime");
        
        // save adapter
        StatusMessage sm = adapterManagementService.deployAdapter(adapter);
        return new OperationResult(sm, txDetails, nodeInformation);
    }

    @Override
    public RalsalorAdapterAdditionalInfo getAdapterAdditionalInfo(String adapterName) {
        // A missing adapter yields null rather than an exception, so callers must test the result
        // before reading it.
        Adapter adapter = adapterManager.getAdapter(adapterName);
        if (adapter == null) {
            return null;
        }
        
        JSONArray apiDoc = adapter.getJAXRSSandbox().getApiDocJSON();
        boolean isJavaAdapter = adapter.isJavaAdapter();
        
        // The API documentation array is stored as its JSON text, and the adapter name is taken
        // from the argument rather than read back from the adapter.
        RalsalorAdapterAdditionalInfo info = new RalsalorAdapterAdditionalInfo();
        info.setUrlsInfoJSON(apiDoc.toString());
        info.setAdapterName(adapterName);
        info.setJava(isJavaAdapter);
        
        return info;
    }
}
