package com.ibm.pushworks.server.notification.gcm;

/**
 * The result of a GCM send for one registration id: an error code, or on success, when GCM knows the
 * device under a newer id, that canonical registration id.
 */
public final class GCMResult {

	private final String canonicalRegistrationId;
	private final String error;

	GCMResult(String canonicalRegistrationId, String error) {
		this.canonicalRegistrationId = canonicalRegistrationId;
		this.error = error;
	}

	public String getCanonicalRegistrationId() {
		return canonicalRegistrationId;
	}

	/**
	 * Null when the send succeeded. An error that GCMErrorMessage does not name counts as an
	 * InternalServerError.
	 */
	public GCMErrorMessage getErrorCode() {
		if (error == null) {
			return null;
		}
		try {
			return GCMErrorMessage.valueOf(error);
		} catch (IllegalArgumentException e) {
			return GCMErrorMessage.InternalServerError;
		}
	}
}
