/*
 * Carries one APNS send for a batch of devices: it collects every device token and copies the APNS
 * settings from the message. Message-wide fields come from the first device. The custom JSON
 * payload is rewritten to carry that device's alias or tag, and ApplicationConnection later places
 * it in the push.
 */
package com.ibm.pushworks.server.notification.apns;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.notification.Notification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * APNS notification message.
 */
public class APNSNotification extends Notification {

	/**
	 * Tokens follow the order of the devices passed in; ApplicationConnection pushes to all of
	 * them in one call.
	 */
	private final List<String> tokens = new ArrayList<String>();
	private Integer badge;
	private String sound;
	private String payload;
	private String actionKey;
	private String category;
	
	/**
	 * C'tor
	 * 
	 * @param notificationDevices Target devices
	 * @param message Message to send
	 */
	public APNSNotification(List<NotificationDevice> notificationDevices, Message message) {
		// The device list must be non-empty, because get(0) throws on an empty list.
		super(message, notificationDevices.get(0), Platform.A);

		for(NotificationDevice notificationDevice: notificationDevices) {
			tokens.add(notificationDevice.getToken());
		}
		
		if (message.getSettings() != null) {
			Message.APNSSettings apns = message.getSettings().apns();
			if(apns != null){
				badge = apns.getBadge();	
				sound = apns.getSound();
				category = apns.getCategory();
				payload = apns.getPayload();
				actionKey = apns.getIosActionKey();
				
				// ApplicationConnection uses this type to decide whether alert, sound and action
				// key are sent.
				setType(apns.getType());
			}
			
		}
		
		try {
			JSONObject payloadObj = null;
			if(payload == null){
				payloadObj = new JSONObject();
			} else {
				payloadObj = JSONObject.parse(payload);
			}
			
			String alias = notificationDevices.get(0).getAlias();
			String tag = notificationDevices.get(0).getTagName();
			
			// Alias wins over tag, and only one of them is added. For example, a payload of
			// {"k":1} with alias a1 becomes {"k":1,"alias":"a1"}.
			if(alias != null){
				payloadObj.put("alias",alias);
			} else if(tag != null){
				payloadObj.put("tag",tag);
			}
			
			payload = payloadObj.toString();
		} catch (IOException e) {
		}
	}

	@Override
	public int getNumDevices() {
		// Equals the number of tokens collected in the constructor.
		int numDevices = 1;
		if (tokens != null) {
			numDevices = tokens.size();
		}
		return numDevices;
	}

	public List<String> getTokens() {
		return tokens;
	}

	public Integer getBadge() {
		return badge;
	}

	public String getSound() {
		return sound;
	}

	public String getCategory() {
		return category;
	}
	
	public String getPayload() {
		return payload;
	}
	
	public String getActionKey() {
		return actionKey;
	}
	
	@Override
	public String toString() { 
		return super.toString() + "\n " +
				"tokens: " + getTokens() + "\n " +
				"mediator: " + Platform.A.getType() + "\n " +
				"badge: " + getBadge() + "\n " +
				"category: " + getCategory() + "\n " +
				"sound: " + getSound() + "\n " +
				"alert: " + getAlert() + "\n " +
				"actionKey: " + getActionKey() + "\n " +
				"payload: " + getPayload() + "\n" +
				")";
	}

}
