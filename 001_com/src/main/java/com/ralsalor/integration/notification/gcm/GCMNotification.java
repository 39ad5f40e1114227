/*
 * Holds a GCM notification read from a script object: the registration token, plus the alert,
 * sound, badge, idle and time-to-live options of its nested "GCM" object, and that object's
 * "payload" as formatted JSON. The collapse key comes from the payload's "alias" in one
 * constructor. In the other it comes from the device subscription's alias, which is also written
 * into the payload. getMessage turns the fields into a GCMMessage once and caches it, and submit
 * hands the instance to the Google mediator.
 */
package com.ralsalor.integration.notification.gcm;

import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.integration.notification.DeviceSubscription;
import com.ralsalor.integration.notification.Mediator;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.integration.notification.Notification;

import java.util.Map;

import org.mozilla.javascript.Scriptable;

/**
 * This is a data structure to keep notification message that will be sent
 * to Devices via GCM.
 * 
 */
public class GCMNotification extends Notification {

	private static final String GCM_NAME = "GCM";

	/**
	 * Taken from the "token" property or from the subscription's token.
	 */
	private final String registrationId;
	/**
	 * When built from a subscription, the same value is also sent as "alias" inside the payload.
	 */
	private final String collapseKey;
	private String alert;
	private String sound;
	/**
	 * Stays 0 when the script object has no badge.
	 */
	private int badge;
	private String payload;
	private Boolean delayWhileIdle;
	private Integer timeToLive;
	/**
	 * Built lazily by getMessage; the fields do not change after construction, so the cached
	 * message keeps matching them.
	 */
	private GCMMessage message;

	public GCMNotification(Scriptable jsNotification) {
		super(jsNotification);

		registrationId = (String) JSUtils.getValue(jsNotification, "token", true);

		Scriptable gcmJS = (Scriptable) JSUtils.getValue(jsNotification, GCM_NAME, false);
		setPropertiesFromJS(gcmJS);

		Scriptable payloadJS = (Scriptable) JSUtils.getValue(gcmJS, "payload", true);
		payload = JSObjectConverter.toFormattedJSONString(payloadJS);
		// Read after the payload has been serialised, so the JSON keeps the alias exactly as
		// given.
		collapseKey = (String) JSUtils.getValue(payloadJS, "alias", true);
	}

	public GCMNotification(DeviceSubscription subscription, Scriptable jsNotification) {
		super(subscription, jsNotification);
		registrationId = subscription.getToken();

		Scriptable gcmJS = (Scriptable) JSUtils.getValue(jsNotification, GCM_NAME, false);
		setPropertiesFromJS(gcmJS);
		collapseKey = subscription.getAlias();

		Scriptable payloadJS = (Scriptable) JSUtils.getValue(gcmJS, "payload", true);
		// Written before serialisation, so the JSON payload carries the same alias that is used as
		// the collapse key.
		payloadJS.put("alias", payloadJS, collapseKey);
		payload = JSObjectConverter.toFormattedJSONString(payloadJS);

	}

	private void setPropertiesFromJS(Scriptable gcmJS) {
		alert = (String) JSUtils.getValue(gcmJS, "alert", false);
		sound = (String) JSUtils.getValue(gcmJS, "sound", false);
		
		Number badgeNumber = (Number)JSUtils.getValue(gcmJS, "badge", true);
		if(badgeNumber!=null) { // badge may be missing
			badge = badgeNumber.intValue();
		}
		
		delayWhileIdle = (Boolean) JSUtils.getValue(gcmJS, "delayWhileIdle", false);
		timeToLive = (Integer) JSUtils.getValue(gcmJS, "timeToLive", false);
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public String getCollapseKey() {
		return collapseKey;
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

	public Boolean getDelayWhileIdle() {
		return delayWhileIdle;
	}

	public Integer getTimeToLive() {
		return timeToLive;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralsalor.integration.notification.Notification#submit(java.util.Map)
	 */
	@Override
	public long submit(Map<MediatorType, Mediator> mediators) {
		// The map must contain an entry for MediatorType.Google; without one, mediator is null and
		// the next call throws NullPointerException.
		Mediator mediator = mediators.get(MediatorType.Google);
		return mediator.submitNotification(this);
	}

	public GCMMessage getMessage() {
		// The message is built on the first call only; later calls return the same object.
		if (message == null) {
			GCMMessage.Builder messageBuilder = new GCMMessage.Builder();
			messageBuilder.collapseKey(collapseKey);
			// The badge is always sent as a decimal string: 3 becomes "3", and a missing badge
			// becomes "0".
			messageBuilder.addData("badge", Integer.toString(badge, 10));
			messageBuilder.addData("payload", payload);
			// Alert, sound, delayWhileIdle and timeToLive are left out of the message when null,
			// while badge and payload are always added.
			if (alert != null) {
				messageBuilder.addData("alert", alert);
			}
			if (sound != null) {
				messageBuilder.addData("sound", sound);
			}
			if (delayWhileIdle != null) {
				messageBuilder.delayWhileIdle(delayWhileIdle);
			}
			if (timeToLive != null) {
				messageBuilder.timeToLive(timeToLive);
			}

			message = messageBuilder.build();
		}
		return message;
	}

	@Override
	public String toString() {
		return super.toString() + "\n registrationId: " + getRegistrationId() + "\n mediator: " + MediatorType.Google.toString() + "\n badge: "
				+ getBadge() + "\n sound: " + getSound() + "\n alert: " + getAlert() + "\n payload: " + getPayload() + "\n delayWhileIdle: "
				+ getDelayWhileIdle() + "\n timeToLive: " + getTimeToLive() + "\n)";
	}

}
