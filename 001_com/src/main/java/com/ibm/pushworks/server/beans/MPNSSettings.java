/*
 * Holds the raw, tile and toast message bodies as JSON text, taken either from a property map or
 * set directly through the setters.
 */
package com.ibm.pushworks.server.beans;

import com.ibm.json.java.JSONObject;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;

/**
 * MPNS Settings
 */
public class MPNSSettings{
	
	private String raw;
	private String tile;
	private String toast;
	
	public MPNSSettings(){}
	
	/**
	 * Constructor that takes a map and sets the defaults according to what was found in the map
	 * @param properties
	 */
	@JsonCreator
	public MPNSSettings(Map<String,Object> properties){
		// Each value must be a JSONObject or absent. Any other type, including a plain Map, throws
		// ClassCastException at this cast, and a missing key leaves the field null.
		JSONObject temp = (JSONObject)properties.get("raw");
		if(temp != null){
			this.raw = temp.toString();
		}
		temp = (JSONObject)properties.get("tile");
		if(temp != null){
			this.tile = temp.toString();
		}
		temp = (JSONObject)properties.get("toast");
		if(temp != null){
			this.toast = temp.toString();
		}
	}
	
	public String getRaw() {
		return raw;
	}
	public void setRaw(String raw) {
		this.raw = raw;
	} 
	public String getTile() {
		return tile;
	}
	public void setTile(String tile) {
		this.tile = tile;
	}
	public String getToast() {
		return toast;
	}
	public void setToast(String toast) {
		this.toast = toast;
	}
	@Override
	public String toString(){
		return "{\"raw\":\""+raw+"\", tile\":\""+tile+"\", toast\":\""+toast+"}\n"; 
	}
	
	
}
