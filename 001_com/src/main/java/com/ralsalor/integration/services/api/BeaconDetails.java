/*
 * Holds the three collections given to the constructor, stored as passed, and renders them as one
 * JSON object with beaconTriggerAssociations, beaconTriggers and beacons arrays. Each association
 * contributes its trigger name, uuid, major and minor. Each trigger contributes its type and
 * proximity-state names, a dwelling time for dwell types, and its action payload parsed as JSON.
 * Each beacon adds latitude, longitude and parsed custom data only when they are non-null.
 */
package com.ralsalor.integration.services.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.type.BeaconModel;
import com.ralsalor.common.type.BeaconTriggerAssociationModel;
import com.ralsalor.common.type.BeaconTriggerModel;
import com.ralsalor.common.type.TriggerType;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;

public class BeaconDetails implements Cloneable{

	private Collection<BeaconTriggerAssociationModel> beaconTriggerAssociations;
	private Collection<BeaconTriggerModel> beaconTriggers;
	private Collection<BeaconModel> beacons;



	public BeaconDetails (Collection<BeaconTriggerAssociationModel> beaconTriggerAssociations, Collection<BeaconTriggerModel> beaconTriggers, Collection<BeaconModel> beacons){
		this.beaconTriggerAssociations = beaconTriggerAssociations;
		this.beaconTriggers = beaconTriggers;
		this.beacons = beacons;
	}

	public JSONObject toJson() {

		JSONObject asJson = new JSONObject();

		JSONArray associationsArray = new JSONArray();
		// The array is attached before it is filled. The object holds a reference to it, so the
		// later adds appear in the output.
		asJson.put("beaconTriggerAssociations", associationsArray);

		// A null collection throws NullPointerException here, and an empty one yields an empty
		// array.
		for (BeaconTriggerAssociationModel beaconTriggerAssociation : beaconTriggerAssociations) {
			JSONObject associationJson = new JSONObject();
			associationJson.put("triggerName", beaconTriggerAssociation.getTriggerName());
			associationJson.put("uuid", beaconTriggerAssociation.getUuid());
			associationJson.put("major", beaconTriggerAssociation.getMajor());
			associationJson.put("minor", beaconTriggerAssociation.getMinor());
			associationsArray.add(associationJson);
		}

		// An IOException from parsing actionPayload or customData is rethrown as an
		// IllegalArgumentException.
		try {
			JSONArray triggersArray = new JSONArray();
			asJson.put("beaconTriggers", triggersArray);

			for (BeaconTriggerModel beaconTrigger : beaconTriggers) {

				JSONObject triggerJson = new JSONObject();

				TriggerType triggerType = beaconTrigger.getTriggerType();

				triggerJson.put("triggerName", beaconTrigger.getTriggerName());
				// getTriggerType and getProximityState must be non-null, because name() is called
				// on both.
				triggerJson.put("triggerType", triggerType.name());
				triggerJson.put("proximityState", beaconTrigger.getProximityState().name());
				// Only DwellInside and DwellOutside triggers carry dwellingTime. For any other
				// type the key is omitted.
				if (triggerType  == TriggerType.DwellInside || triggerType  == TriggerType.DwellOutside){
					triggerJson.put("dwellingTime", beaconTrigger.getDwellingTime());
				}

				String actionPayload = beaconTrigger.getActionPayload();
				// The payload is parsed with no null check, unlike customData below. An
				// IOException here abandons the whole conversion, including the beacons.
				triggerJson.put("actionPayload", JSONObject.parse(actionPayload));
				triggersArray.add(triggerJson);
			}

			JSONArray beaconsArray = new JSONArray();
			asJson.put("beacons", beaconsArray);
			for (BeaconModel beacon : beacons) {

				JSONObject beaconJson = new JSONObject();
				beaconJson.put("uuid", beacon.getUuid());
				beaconJson.put("major", beacon.getMajor());
				beaconJson.put("minor", beacon.getMinor());

				BigDecimal latitude = beacon.getLatitude();
				if (latitude != null){
					beaconJson.put("latitude", latitude);
				}

				BigDecimal longitude = beacon.getLongitude();
				if (longitude != null){
					beaconJson.put("longitude", longitude);
				}

				String customData = beacon.getCustomData();
				if (customData != null){
					beaconJson.put("customData", JSONObject.parse(customData));
				}

				beaconsArray.add(beaconJson);
			}

		} catch (IOException e) {
			// The partly built object is discarded. The caller gets the IOException as the cause
			// but is not told which field failed.
			throw new IllegalArgumentException("actionPayload or customData is not valid JSON", e);
		}

		return asJson;
	}
}
