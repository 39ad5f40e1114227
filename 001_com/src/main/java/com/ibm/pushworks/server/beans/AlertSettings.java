package com.ibm.pushworks.server.beans;

import java.util.Map;

/**
 * Base Alert Settings bean that includes an alert
 */
public class AlertSettings {
	private String alert;
	
	public AlertSettings(){}
	
	/**
	 * Custom constructor that can be used to populate members via JSON.
	 * 
	 * @param properties
	 */
	public AlertSettings(Map<String,Object> properties){
		// A missing or non-string alert is ignored and leaves alert null.
		Object temp = properties.get("alert");
		if(temp != null && temp instanceof String){
			this.alert = (String)temp;
		}
	}
	
	/**
	 * Returns the message that will be displayed to the end user.
	 * 
	 * @return The message that will be displayed to the end user.
	 */
	public String getAlert() {
		return alert;
	}
}
