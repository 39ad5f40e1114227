package com.ralsalor.integration.notification.gcm;

import com.ibm.pushworks.server.notification.gcm.GCMErrorMessage;

/**
 * The GCM service's answer for one registration id: an error code, or a message id with, when the
 * device is known under a newer registration id, that canonical id.
 */
public final class GCMResult {

	private final String messageId;
	private final String canonicalRegistrationId;
	private final GCMErrorMessage errorCode;

	GCMResult(String messageId, String canonicalRegistrationId, GCMErrorMessage errorCode) {
		this.messageId = messageId;
		this.canonicalRegistrationId = canonicalRegistrationId;
		this.errorCode = errorCode;
	}

	/**
	 * Null when the message was accepted.
	 */
	public GCMErrorMessage getErrorCode() {
		return errorCode;
	}

	/**
	 * Null unless GCM reports a newer registration id for the device.
	 */
	public String getCanonicalRegistrationId() {
		return canonicalRegistrationId;
	}

	@Override
	public String toString() {
		return "GCMResult(messageId=" + messageId + ", canonicalRegistrationId=" + canonicalRegistrationId + ", error=" + errorCode + ")";
	}
}
