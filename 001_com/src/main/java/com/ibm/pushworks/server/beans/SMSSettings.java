package com.ibm.pushworks.server.beans;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;

/**
 * SMS Settings class
 */
public class SMSSettings extends AlertSettings {
	private String from;
	
	public SMSSettings(){}
	
	/**
	 * Custom constructor to set properties on class.
	 * 
	 * @param properties
	 */
	@JsonCreator
	public SMSSettings(Map<String,Object> properties){
		super(properties);
		// A missing or null "from" becomes "", so getFrom is never null after this constructor. A
		// non-string value throws ClassCastException.
		this.from = properties.get("from") == null ? "" : (String)properties.get("from");
	}

	public String getFrom() {
		return from;
	}	
		
	@Override
	public String toString(){
		return "{\"from\":\""+from+"\"}";
	}
}
