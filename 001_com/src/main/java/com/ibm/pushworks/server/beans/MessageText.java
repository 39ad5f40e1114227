/*
 * Carries a notification's alert text and URL, taken from a map where only String values are kept.
 * The alert can be replaced later, while the url is read-only after construction and is exposed
 * through getURL.
 */
package com.ibm.pushworks.server.beans;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;

/**
 * Message Text
 */
public class MessageText {
	private String alert;
	private String url;
	
	public MessageText(){}
	
	@JsonCreator
	public MessageText(Map<String,Object> properties){
		Object temp = properties.get("alert");
		if(temp != null && temp instanceof String){
			this.alert = (String)temp;
		}	
		temp = properties.get("url");
		if(temp != null && temp instanceof String){
			this.url = (String)temp;
		}			
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public String getURL() {
		return url;
	}


	
}
