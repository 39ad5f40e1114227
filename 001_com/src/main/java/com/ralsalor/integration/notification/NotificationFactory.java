/*
 * Builds the Notification implementation for a mediator platform from a Rhino script object, alone
 * or together with the device subscription it targets. The platform name must match a MediatorType
 * constant exactly, because valueOf throws IllegalArgumentException otherwise. A constant without
 * a case here yields null, so callers have to check the result.
 */
package com.ralsalor.integration.notification;

import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.integration.notification.apns.APNSNotification;
import com.ralsalor.integration.notification.gcm.GCMNotification;
import com.ralsalor.integration.notification.mpns.MPNSNotification;
import com.ralsalor.integration.notification.sms.SMSNotification;

import org.mozilla.javascript.Scriptable;

public class NotificationFactory {

	private NotificationFactory(){
		
	}
	
	public static Notification buildNotification(Scriptable jsNotification) {
		Notification notification = null;
		String mediatorStr = (String) JSUtils.getValue(jsNotification, "platform", true);
		MediatorType mediatorType = MediatorType.valueOf(mediatorStr);
		switch(mediatorType) {
		case Google:
			notification = new GCMNotification(jsNotification);
			break;
		case Apple:
			notification = new APNSNotification(jsNotification);
			break;
		case SMS:
			notification = new SMSNotification(jsNotification);
			break;
		case Microsoft:
			notification = new MPNSNotification(jsNotification);
			break;
		default:
			break;
		}
		return notification;
	}
	
	public static Notification buildNotification(DeviceSubscription subscription, Scriptable jsNotification) {
		Notification notification = null;
		// The platform comes from the stored subscription, and the script object's platform field
		// is not read in this overload.
		MediatorType mediatorType = MediatorType.valueOf(subscription.getPlatform());
		switch(mediatorType) {
		case Google:
			notification = new GCMNotification(subscription, jsNotification);
			break;
		case Apple:
			notification = new APNSNotification(subscription, jsNotification);
			break;
		case SMS:
			notification = new SMSNotification(subscription, jsNotification);
			break;
		case Microsoft:
			notification = new MPNSNotification(subscription, jsNotification);
			break;
		default:
			break;
		} 
		return notification;
	}
}
