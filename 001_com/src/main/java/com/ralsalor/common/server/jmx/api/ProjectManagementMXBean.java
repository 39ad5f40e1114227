package com.ralsalor.common.server.jmx.api;

import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.twopc.exceptions.OutOfSyncException;

/**
 * The management interface of one project runtime, registered as an MXBean. Write operations run
 * as the prepared step of a two-phase-commit transaction; commit, reject and sync finish or
 * repair it, and denyService stops the runtime serving until it is synchronized.
 */
public interface ProjectManagementMXBean extends DeviceManagement, PushManagement, ServerInfoManagement, ClientLogManagement,
        ApplicationManagement, AdapterManagement, ConfigProfileManagement, BeaconManagement {

    OperationResult commit(TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult reject(TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult sync(TransactionDetails txDetails);

    void denyService();
}
