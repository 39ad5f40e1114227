/*
 * Pairs a fixed status with a JSON body that can still be replaced. Equality, hash and text form
 * all follow both fields, with a null body treated as a value of its own.
 */
package com.ralsalor.server.auth.api;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

/**
 * A status with the optional JSON that goes to the client: a challenge or a failure description.
 */
public class AuthenticationResult implements Serializable {

	private static final long serialVersionUID = 2717383566052231563L;

	private final AuthenticationStatus status;
	private JSONObject json;

	/**
	 * Private, so instances come only from the two factories.
	 */
	private AuthenticationResult(AuthenticationStatus status) {
		this.status = status;
	}

	public static AuthenticationResult createFrom(AuthenticationStatus status) {
		return new AuthenticationResult(status);
	}

	/**
	 * A failure whose JSON carries the message under "reason".
	 */
	public static AuthenticationResult createFailureResult(JSONObject json, String message) {
		// Writes into the caller's JSON object itself: "reason" is added or overwritten there. A
		// null message leaves the object as it was.
		AuthenticationResult result = new AuthenticationResult(AuthenticationStatus.FAILURE);
		if (message != null) {
			json.put("reason", message);
		}
		result.setJson(json);
		return result;
	}

	public AuthenticationStatus getStatus() {
		return status;
	}

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	@Override
	public int hashCode() {
		// A null body adds 0, which keeps the hash consistent with equals, where two null bodies
		// are equal.
		return 31 * status.hashCode() + (json == null ? 0 : json.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AuthenticationResult))
			return false;
		AuthenticationResult other = (AuthenticationResult) obj;
		// The status is an enum, so identity comparison is enough.
		return status == other.status && (json == null ? other.json == null : json.equals(other.json));
	}

	@Override
	public String toString() {
		// A result without a body prints just its status, for example "FAILURE".
		return status + (json == null ? "" : " " + json);
	}
}
