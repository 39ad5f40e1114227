/*
 * Holds the fields that every platform notification shares. They are taken either from a message
 * and one target device, or copied from another notification built for a different platform.
 * Optional parts of the message are guarded: missing text leaves url and alert null, a missing or
 * empty tag list leaves the tag null, and missing settings keep the default type. submit hands the
 * object to the mediator the dispatcher returns for the stored platform and returns that
 * mediator's result.
 */
package com.ibm.pushworks.server.notification;

import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.beans.Message.MessageText;
import com.ibm.pushworks.server.beans.Message.Settings;
import com.ibm.pushworks.server.beans.Message.Target;
import com.ibm.pushworks.server.beans.Message.Typed.Type;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.common.Platform;

import java.util.List;

public abstract class Notification {

	private String applicationId;
	private String environmentId;
	private String url;
	private String alert;
	private Type type = Type.DEFAULT;
	private String tagId;
	private Platform platform;
	private String messageId;
	private int batchNumber;

	protected Notification(Message message, NotificationDevice notificationDevice, Platform platform) {

		this.applicationId = notificationDevice.getApplicationId();
		this.environmentId = notificationDevice.getEnvironmentId();
		this.platform = platform;
		this.messageId = message.getMessageId();
		this.batchNumber = message.getBatchNumber();

		MessageText messageText = message.getMessage();
		if (messageText != null) {
			this.url = messageText.getUrl();
			this.alert = messageText.getAlert();
		}

		// The target is dereferenced without a check, so a message must carry one; only the first
		// tag name is kept, e.g. tags ["news","sport"] give tagId "news".
		Target target = message.getTarget();
		List<String> tagNames = target.getTagNames();
		if (tagNames != null && !tagNames.isEmpty()) {
			this.tagId = tagNames.get(0);
		}
		Settings settings = message.getSettings();
		if (settings != null) {
			setType(settings.getType());
		}
	}

	protected Notification(Notification notification, Platform platform) {

		this.platform = platform;
		this.applicationId = notification.applicationId;
		this.environmentId = notification.environmentId;
		this.url = notification.url;
		this.alert = notification.alert;
		this.tagId = notification.tagId;
		this.batchNumber = notification.batchNumber;
		this.messageId = notification.messageId;
	}

	public int getBatchNumber() {
		return batchNumber;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getEnvironmentId() {
		return environmentId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getURL() {
		return url;
	}

	/**
	 * A null alert is ignored, so the value read from the message text stays in place.
	 */
	public void setAlert(String alert) {
		if (alert != null) {
			this.alert = alert;
		}
	}

	/**
	 * A null type is ignored, keeping DEFAULT or the last non-null type set.
	 */
	public void setType(Type type) {
		if (type != null) {
			this.type = type;
		}
	}

	public String getAlert() {
		return alert;
	}

	public Type getType() {
		return type;
	}

	public String getTagId() {
		return tagId;
	}

	/**
	 * The mediator receives the passed-in message id and batch number, not the ones stored in this
	 * object.
	 */
	public long submit(Dispatcher dispatcher, final String messageId, final int batchNumber) {

		Mediator mediator = dispatcher.getMediator(platform);
		return mediator.submitNotification(this, messageId, batchNumber);

	}

	/**
	 * The base notification counts as addressing one device.
	 */
	public int getNumDevices() {
		return 1;
	}
}
