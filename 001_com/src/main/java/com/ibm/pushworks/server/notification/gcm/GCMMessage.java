/*
 * A Builder collects registration ids, data entries and options, build hands the builder's values
 * to a message, and toJson turns the message into the request object, where an option appears only
 * when its builder method was called with a non-null value.
 */
package com.ibm.pushworks.server.notification.gcm;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON request of one GCM send: the registration ids, the data entries and the message
 * options. Options that were not set are left out of the request.
 */
public final class GCMMessage {

	private final List<String> registrationIds;
	private final String collapseKey;
	private final Boolean delayWhileIdle;
	private final Integer timeToLive;
	private final Map<String, String> data;

	public static final class Builder {
		private List<String> registrationIds;
		private String collapseKey;
		private Boolean delayWhileIdle;
		private Integer timeToLive;
		/**
		 * A LinkedHashMap keeps the data entries in the order they were added; adding a key again
		 * replaces its value but keeps its first position.
		 */
		private final Map<String, String> data = new LinkedHashMap<String, String>();

		public Builder setRegistrationIds(List<String> registrationIds) {
			this.registrationIds = registrationIds;
			return this;
		}

		public Builder collapseKey(String value) {
			collapseKey = value;
			return this;
		}

		public Builder addData(String key, String value) {
			data.put(key, value);
			return this;
		}

		public Builder delayWhileIdle(Boolean value) {
			delayWhileIdle = value;
			return this;
		}

		public Builder timeToLive(Integer value) {
			timeToLive = value;
			return this;
		}

		public GCMMessage build() {
			return new GCMMessage(this);
		}
	}

	private GCMMessage(Builder builder) {
		registrationIds = builder.registrationIds;
		collapseKey = builder.collapseKey;
		delayWhileIdle = builder.delayWhileIdle;
		timeToLive = builder.timeToLive;
		data = builder.data;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		JSONArray ids = new JSONArray();
		// registration_ids is always written, as an empty array when no list was set.
		if (registrationIds != null) {
			ids.addAll(registrationIds);
		}
		json.put("registration_ids", ids);
		if (collapseKey != null) {
			json.put("collapse_key", collapseKey);
		}
		// A Boolean false or a time to live of 0 is still written, since only null means unset.
		if (delayWhileIdle != null) {
			json.put("delay_while_idle", delayWhileIdle);
		}
		if (timeToLive != null) {
			json.put("time_to_live", timeToLive);
		}
		// The data object is left out when no entry was added.
		if (!data.isEmpty()) {
			JSONObject dataJson = new JSONObject();
			dataJson.putAll(data);
			json.put("data", dataJson);
		}
		return json;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}
}
