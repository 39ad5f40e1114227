/*
 * Turns the stored Message and application id into a PushMessage or a PushMessageStatus, both
 * filled the same way: the alert capped at 256 chars, the full message JSON as text, and the
 * application id. setMessage must run before either build method, since msg is dereferenced
 * directly.
 */
package com.ibm.pushworks.server.notification.persistence;

import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.entities.PushMessage;
import com.ibm.pushworks.server.entities.PushMessageStatus;

public class PushMessageBuilder {
	private Message msg;
	private String applicationId;
	
	public void setMessage(Message msg) {
		this.msg = msg;
	}
	
	public Message getMessage() {
		return msg;
	}
	
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	
	public String getApplicationId() {
		return applicationId;
	}
	
	public PushMessage buildMessage() {
		PushMessage pm = new PushMessage();
		
		String alertText = msg.getMessage().getAlert();
		
		// Keeps only the first 256 chars, so a 300-char alert is cut to 256.
		if (alertText.length() > 256) {
			alertText = alertText.substring(0, 256);
		}
		
		pm.setAlert(alertText);
		
		pm.setMessage(msg.getFullMessageJson().toString());
		pm.setApplicationId(applicationId);
		
		return pm;
	}
	
	public PushMessageStatus buildMessageStatus() {
		PushMessageStatus pm = new PushMessageStatus();
		
		String alertText = msg.getMessage().getAlert();
		
		if (alertText.length() > 256) {
			alertText = alertText.substring(0, 256);
		}
		
		pm.setAlert(alertText);
		
		pm.setMessage(msg.getFullMessageJson().toString());
		pm.setApplicationId(applicationId);
		
		return pm;
	}
}
