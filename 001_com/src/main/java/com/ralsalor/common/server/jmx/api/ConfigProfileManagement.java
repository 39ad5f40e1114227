/*
 * Lists, fetches by numeric id, adds, updates and deletes configuration profiles. The reads take
 * no transaction, while each change takes TransactionDetails, returns an OperationResult and can
 * throw OutOfSyncException.
 */
package com.ralsalor.common.server.jmx.api;

import com.ralsalor.common.type.ConfigProfile;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.twopc.exceptions.OutOfSyncException;

import java.util.List;

/**
 * The configuration profiles of the runtime.
 */
public interface ConfigProfileManagement {

    List<ConfigProfile> getAllConfigProfiles();

    ConfigProfile getConfigProfileById(long id);

    OperationResult deleteConfigProfile(long id, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult addConfigProfile(ConfigProfile profile, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult updateConfigProfile(ConfigProfile cfgProfile, TransactionDetails txDetails) throws OutOfSyncException;
}
