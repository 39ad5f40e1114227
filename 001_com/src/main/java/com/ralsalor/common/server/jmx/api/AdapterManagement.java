/*
 * Deploys, deletes and describes adapters on the runtime. The two changing calls take
 * TransactionDetails and can throw OutOfSyncException, while the info lookup takes only the
 * adapter name.
 */
package com.ralsalor.common.server.jmx.api;

import com.ralsalor.common.type.AdapterData;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.RalsalorAdapterAdditionalInfo;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.twopc.exceptions.OutOfSyncException;

/**
 * The adapters deployed to the runtime.
 */
public interface AdapterManagement {

    OperationResult deleteAdapter(String adapterName, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult deployAdapter(AdapterData adapter, TransactionDetails txDetails) throws OutOfSyncException;

    RalsalorAdapterAdditionalInfo getAdapterAdditionalInfo(String adapterName);
}
