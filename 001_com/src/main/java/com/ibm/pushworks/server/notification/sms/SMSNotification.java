/*
 * Carries one SMS notification. Only the first device in the list is used, both for the superclass
 * and for the token and options copied here, so the list must hold at least one device. The SMS
 * mediator later parses the options text as JSON to find a gateway id.
 */
package com.ibm.pushworks.server.notification.sms;

import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.notification.Notification;

import java.util.List;

public class SMSNotification extends Notification {

	private String token;
	private String options;

	public SMSNotification(List<NotificationDevice> notificationDevices, Message message) {
		super(message, notificationDevices.get(0), Platform.S);
		
		NotificationDevice notificationDevice = notificationDevices.get(0);
		this.token = notificationDevice.getToken();
		this.options = notificationDevice.getOptions();
	}
	
	public String getToken() {
		return token;
	}
	
	public String getOptions() {
		return options;
	}
	
	@Override
	public String toString() {
		return super.toString() + "\n token: " + getToken() +
				"\n mediator: " + Platform.S.getType() +
				"\n alert: " + getAlert() + "\n)";
	}

}
