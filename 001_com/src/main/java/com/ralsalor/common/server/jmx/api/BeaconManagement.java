/*
 * Adds and removes beacons and beacon triggers and links them to an application. Each call takes
 * TransactionDetails, returns an OperationResult and can throw OutOfSyncException. Associations
 * are added in bulk, as arrays of beacons and triggers for one application name, but removed one
 * BeaconTriggerAssociationModel at a time.
 */
package com.ralsalor.common.server.jmx.api;

import com.ralsalor.common.type.BeaconModel;
import com.ralsalor.common.type.BeaconTriggerAssociationModel;
import com.ralsalor.common.type.BeaconTriggerModel;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.twopc.exceptions.OutOfSyncException;

/**
 * The beacons, beacon triggers and their associations with applications.
 */
public interface BeaconManagement {

    OperationResult addBeacon(BeaconModel beacon, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult deleteBeacon(BeaconModel beacon, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult addTrigger(BeaconTriggerModel beaconTrigger, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult deleteTrigger(BeaconTriggerModel beaconTrigger, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult addAssociations(String appName, BeaconModel[] beacons, BeaconTriggerModel[] triggers, TransactionDetails txDetails) throws OutOfSyncException;

    OperationResult deleteAssociation(String appName, BeaconTriggerAssociationModel associations, TransactionDetails txDetails) throws OutOfSyncException;
}
