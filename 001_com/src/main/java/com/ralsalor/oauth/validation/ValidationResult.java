package com.ralsalor.oauth.validation;

import com.ralsalor.oauth.tai.CredentialsHolder;
import com.ralsalor.oauth.util.JSONWrapper;

import java.util.HashMap;

/**
 * The outcome of a token validation: its status ("ok", "missing_authorization", "invalid_request",
 * "invalid_access_token", "invalid_id_token" or "insufficient_scope"), the details of an error
 * ("error_description", "scope"), the realm to name in the challenge, and for a token that could
 * be read, its claims; for "ok", the credentials.
 */
public class ValidationResult {

	public static final String DEFAULT_REALM = "imfAuthentication";

	private final String status;
	private final HashMap<String, String> errorDetails;
	private final JSONWrapper accessTokenJson;
	private final CredentialsHolder credentialsHolder;

	ValidationResult(String status, HashMap<String, String> errorDetails, JSONWrapper accessTokenJson, CredentialsHolder credentialsHolder) {
		this.status = status;
		this.errorDetails = errorDetails;
		this.accessTokenJson = accessTokenJson;
		this.credentialsHolder = credentialsHolder;
	}

	public String getStatus() {
		return status;
	}

	public HashMap<String, String> getErrorDetails() {
		return errorDetails;
	}

	public String getRealm() {
		return DEFAULT_REALM;
	}

	/**
	 * The claims of the access token, or null when it could not be read.
	 */
	public JSONWrapper getAccessTokenJson() {
		return accessTokenJson;
	}

	public CredentialsHolder getCredentialsHolder() {
		return credentialsHolder;
	}

	@Override
	public String toString() {
		return "ValidationResult " + status + (errorDetails == null ? "" : " " + errorDetails);
	}
}
