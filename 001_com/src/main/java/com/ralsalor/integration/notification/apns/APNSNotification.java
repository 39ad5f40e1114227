/*
 * Holds an Apple push notification read from a script object: the device token, the alert, badge,
 * sound and action key of its nested "APNS" object, and that object's "payload" rendered as
 * formatted JSON. One constructor takes the token from the script object. The other takes it from
 * a device subscription and also writes the subscription alias into the payload before it is
 * serialised. submit hands the instance to the Apple mediator.
 */
package com.ralsalor.integration.notification.apns;

import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.integration.notification.DeviceSubscription;
import com.ralsalor.integration.notification.Mediator;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.integration.notification.Notification;

import java.util.Map;

import org.mozilla.javascript.Scriptable;

/**
 * This is a data structure to keep notification message that will be sent to
 * Devices via the Apple Push Notification Service (APNS).
 * 
 */
public class APNSNotification extends Notification {

	private static final String APNS_NAME = "APNS";

	private final String token;
	private String alert;
	private int badge;
	private String sound;
	private String payload;
	private String actionKey;

	public APNSNotification(Scriptable jsNotification) {
		super(jsNotification);
		token = (String) JSUtils.getValue(jsNotification, "token", true);
		Scriptable apnsJS = (Scriptable) JSUtils.getValue(jsNotification, APNS_NAME, false);
		setPropertiesFromJS(apnsJS);

		Scriptable payloadJS = (Scriptable) JSUtils.getValue(apnsJS, "payload", true);
		payload = JSObjectConverter.toFormattedJSONString(payloadJS);
	}

	public APNSNotification(DeviceSubscription subscription, Scriptable jsNotification) {
		super(subscription, jsNotification);
		token = subscription.getToken();
		Scriptable apnsJS = (Scriptable) JSUtils.getValue(jsNotification, APNS_NAME, false);
		setPropertiesFromJS(apnsJS);

		Scriptable payloadJS = (Scriptable) JSUtils.getValue(apnsJS, "payload", true);
		// The alias is written into the script payload object itself, so it appears in the JSON
		// string built on the next line.
		payloadJS.put("alias", payloadJS, subscription.getAlias());
		payload = JSObjectConverter.toFormattedJSONString(payloadJS);
	}

	private void setPropertiesFromJS(Scriptable apnsJS) {
		alert = (String) JSUtils.getValue(apnsJS, "alert", false);
		// The badge is narrowed with intValue, so a fractional value such as 2.7 becomes 2.
		badge = ((Number) JSUtils.getValue(apnsJS, "badge", true)).intValue();
		sound = (String) JSUtils.getValue(apnsJS, "sound", false);
		actionKey = (String) JSUtils.getValue(apnsJS, "actionKey", false);
	}

	public String getToken() {
		return token;
	}

	public String getAlert() {
		return alert;
	}

	public int getBadge() {
		return badge;
	}

	public String getSound() {
		return sound;
	}

	public String getPayload() {
		return payload;
	}

	public String getActionKey() {
		return actionKey;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralsalor.integration.notification.Notification#submit(java.util.Map
	 * )
	 */
	@Override
	public long submit(Map<MediatorType, Mediator> mediators) {
		// The map must contain an entry for MediatorType.Apple; without one, mediator is null and
		// the next call throws NullPointerException.
		Mediator mediator = mediators.get(MediatorType.Apple);
		return mediator.submitNotification(this);
	}

	@Override
	public String toString() {
		return super.toString() + "\n token: " + getToken() + "\n mediator: " + MediatorType.Apple.toString() + "\n badge: " + getBadge()
				+ "\n sound: " + getSound() + "\n alert: " + getAlert() + "\n actionKey: " + getActionKey() + "\n payload: " + getPayload()
				+ "\n)";
	}
}
