/*
 * A mutable pair that holds the whole beacon and the whole trigger, where
 * BeaconTriggerAssociationModel holds only their keys.
 */
package com.ralsalor.common.type;

/**
 * Links a trigger to a beacon, with both in full.
 */
public class BeaconTriggerAssociationDetailModel {

    private BeaconModel beacon;
    private BeaconTriggerModel beaconTrigger;

    public BeaconModel getBeacon() {
        return beacon;
    }

    public void setBeacon(BeaconModel beacon) {
        this.beacon = beacon;
    }

    public BeaconTriggerModel getBeaconTrigger() {
        return beaconTrigger;
    }

    public void setBeaconTrigger(BeaconTriggerModel beaconTrigger) {
        this.beaconTrigger = beaconTrigger;
    }
}
