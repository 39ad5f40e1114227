/*
 * Queries and changes the devices on the runtime. getDevicesBy takes one criteria object and
 * returns a wrapper, the model and OS lists are keyed by environment, and the summary comes back
 * as a String. Changes address a device by its id, or by its id and an application name. Each
 * change takes TransactionDetails and can throw OutOfSyncException, while the two boolean queries
 * declare IOException.
 */
package com.ralsalor.common.server.jmx.api;

import com.ralsalor.common.type.DeviceApplicationStatus;
import com.ralsalor.common.type.DeviceModelWrapper;
import com.ralsalor.common.type.DeviceSearchCriteria;
import com.ralsalor.common.type.DeviceStatus;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.twopc.exceptions.OutOfSyncException;

import java.io.IOException;
import java.util.List;

/**
 * The devices known to the runtime: listing and searching them, their models and OS, and
 * changing or removing them.
 */
public interface DeviceManagement {

    DeviceModelWrapper getDevicesBy(DeviceSearchCriteria searchInput) throws IOException;

    List<String> getDeviceModelsForEnvironment(String environment);

    List<String> getOSListForEnvironment(String environment);

    String getDevicesSummary() throws IOException;

    OperationResult changeDeviceStatus(String deviceId, DeviceStatus newStatus, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult changeDeviceApplicationStatus(String deviceId, String appName, DeviceApplicationStatus newStatus, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult removeDevice(String deviceId, TransactionDetails txDetails) throws OutOfSyncException;

    boolean isAccessManagementEnabled() throws IOException;

    boolean isDeviceTabEnabled() throws IOException;
}
