package com.ralsalor.oauth.util;

import com.ibm.json.java.JSONObject;

/**
 * Typed reads of a JSON object: a missing key, or one of another type, reads as null.
 */
public class JSONWrapper {

	private final JSONObject json;

	public JSONWrapper(JSONObject json) {
		this.json = json;
	}

	public JSONObject get() {
		return json;
	}

	/**
	 * A number or boolean reads as its text.
	 */
	public String getString(String key) {
		Object value = json.get(key);
		return value == null || value instanceof JSONObject ? null : value.toString();
	}

	public JSONObject getJSONObject(String key) {
		Object value = json.get(key);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
