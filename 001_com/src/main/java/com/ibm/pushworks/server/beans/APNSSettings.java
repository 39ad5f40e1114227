/*
 * Holds the APNS notification options, built by Jackson from a raw property map. The parent
 * constructor reads the alert text first. Badge, sound, action key and payload are then copied
 * only when their values have the expected type, so a wrong-typed entry leaves its field null
 * without any error.
 */
package com.ibm.pushworks.server.beans;

import com.ibm.json.java.JSONObject;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;

/**
 * APNS Settings bean
 */
public class APNSSettings extends AlertSettings {
	private Integer badge;
	private String sound;
	private String iosActionKey;
	private String payload;
	
	public APNSSettings(){}
	
	/**
	 * Custom constructor used to populate class with JSON
	 * @param properties
	 */
	@JsonCreator
	public APNSSettings(Map<String,Object> properties){
		super(properties);
		Object temp = properties.get("badge");
		if(temp != null && temp instanceof Number){
			// Any Number is accepted and truncated, so a badge of 3.7 becomes 3.
			this.badge = ((Number) temp).intValue();
		}
		temp = properties.get("sound");
		if(temp != null && temp instanceof String){
			this.sound = (String)temp;
		}
		temp = properties.get("iosActionKey");
		if(temp != null && temp instanceof String){
			this.iosActionKey = (String)temp;
		}
		
		//Allow users to pass a map into the payload field for APNS
		temp = properties.get("payload");
		if(temp != null && temp instanceof String){
			this.payload = (String)temp;
		}
		if(temp != null && temp instanceof Map){
			// A map payload is rebuilt as a JSONObject and stored as its JSON string; an empty map
			// leaves payload null, which getPayload later turns into {}.
			Map<String, String> payloadMap = (Map)temp;
			if(payloadMap != null && !payloadMap.isEmpty()){
				JSONObject payloadJson = new JSONObject();
				for(String key : payloadMap.keySet()){
					payloadJson.put(key, payloadMap.get(key));
				}
				this.payload = payloadJson.toString();
			}
		}
	}
	
	public Integer getBadge() {
		return badge;
	}
	public String getSound() {
		return sound;
	}
	public String getIosActionKey() {
		return iosActionKey;
	}	
	public String getPayload() {
		// Writes the default into the field, so toString prints {} for the payload only after this
		// getter has run and null before.
		if(this.payload == null){
			this.payload = "{}";
		}
		return payload;
	}

	@Override
	public String toString(){
		return "{\"badge\":"+badge+", \"sound\":\""+sound+"\", \"iosActionKey\":\""+iosActionKey+"\", \"payload\":"+payload+"}";
	}

}
