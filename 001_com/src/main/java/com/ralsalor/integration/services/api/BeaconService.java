/*
 * Contract for managing beacons, triggers and their associations. It adds and deletes beacons and
 * triggers, and deletes an association for a MAC address. addAssociations is keyed either by
 * trigger name with beacon and trigger arrays or by gadget name with detail models. get returns
 * BeaconDetails for a gadget id and beacons.
 */
package com.ralsalor.integration.services.api;

import com.ralsalor.common.type.BeaconModel;
import com.ralsalor.common.type.BeaconTriggerAssociationDetailModel;
import com.ralsalor.common.type.BeaconTriggerAssociationModel;
import com.ralsalor.common.type.BeaconTriggerModel;

public interface BeaconService {

	static public final String BEAN_ID = "beaconService";

	void addBeacon (BeaconModel beacon);

	void deleteBeacon(BeaconModel beacon);

	void addTrigger (BeaconTriggerModel beaconTrigger);

	void deleteTrigger(BeaconTriggerModel beaconTrigger);

	void addAssociations(String triggerName,  BeaconModel[] beaconModels, BeaconTriggerModel[] beaconTrigger);

	void deleteAssociation(String macAddress, BeaconTriggerAssociationModel association);

	void addAssociations(String gadgetName, BeaconTriggerAssociationDetailModel[] associations);

	BeaconDetails get(String gadgetId, BeaconModel[] beacons);


}
