/*
 * Holds the GCM notification options, filled from a Jackson property map after the parent
 * constructor reads the alert text. Each option is kept only when its value has the expected type;
 * otherwise it stays null.
 */
package com.ibm.pushworks.server.beans;

import com.ibm.json.java.JSONObject;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;

/**
 * GCM Settings class
 */
public class GCMSettings extends AlertSettings {
	private String sound;
	private String payload;
	private Boolean delayWhileIdle;
	private Integer timeToLive;

	public GCMSettings(){}
	
	/**
	 * Custom constructor used to populate class with JSON
	 * @param properties
	 */
	@JsonCreator
	public GCMSettings(Map<String,Object> properties){
		super(properties);
		Object temp = properties.get("sound");
		if(temp != null && temp instanceof String){
			this.sound = (String)temp;
		}
		
		//Allow users to pass a map into the payload field for GCM
		temp = properties.get("payload");
		if(temp != null && temp instanceof String){
			this.payload = (String)temp;
		}
		if(temp != null && temp instanceof Map){
			// Entries are copied unconverted into a JSONObject whose string form becomes payload;
			// an empty map leaves payload null.
			Map<String, String> payloadMap = (Map)temp;
			if(payloadMap != null && !payloadMap.isEmpty()){
				JSONObject payloadJson = new JSONObject();
				for(String key : payloadMap.keySet()){
					payloadJson.put(key, payloadMap.get(key));
				}
				this.payload = payloadJson.toString();
			}
		}
		
		temp = properties.get("delayWhileIdle");
		if(temp != null && temp instanceof Boolean){
			this.delayWhileIdle = (Boolean)temp;
		}
		temp = properties.get("timeToLive");
		// Only a boxed Integer is accepted, so a timeToLive parsed as a Long or as 60.0 is dropped
		// and the field stays null.
		if(temp != null && temp instanceof Integer){
			this.timeToLive = (Integer)temp;
		}
	}
	
	public String getSound() {
		return sound;
	}
	public String getPayload() {
		// Writes the {} default into the field, so toString prints null for the payload until this
		// getter is first called.
		if(this.payload == null){
			this.payload = "{}";
		}
		return payload;
	}
	public Boolean getDelayWhileIdle() {
		return delayWhileIdle;
	}
	public Integer getTimeToLive() {
		return timeToLive;
	}
	
	@Override
	public String toString(){
		return "{\"sound\":\""+sound+"\", \"payload\":"+payload+", \"delayWhileIdle\":"+delayWhileIdle+", \"timeToLive\":"+timeToLive+"}";
	}
}
