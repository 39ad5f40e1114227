package com.ralsalor.integration.notification.gcm;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A GCM message, built once and sent to one registration id at a time. Options left unset (null)
 * are left out of the request, so the GCM service's defaults apply.
 */
public final class GCMMessage {

	private final String collapseKey;
	private final Boolean delayWhileIdle;
	private final Integer timeToLive;
	private final Map<String, String> data;

	public static final class Builder {
		private String collapseKey;
		private Boolean delayWhileIdle;
		private Integer timeToLive;
		private final Map<String, String> data = new LinkedHashMap<String, String>();

		public Builder collapseKey(String value) {
			collapseKey = value;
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

		/**
		 * A later value for the same key replaces the earlier one.
		 */
		public Builder addData(String key, String value) {
			data.put(key, value);
			return this;
		}

		public GCMMessage build() {
			return new GCMMessage(this);
		}
	}

	private GCMMessage(Builder builder) {
		collapseKey = builder.collapseKey;
		delayWhileIdle = builder.delayWhileIdle;
		timeToLive = builder.timeToLive;
		data = new LinkedHashMap<String, String>(builder.data);
	}

	/**
	 * The JSON body of a GCM HTTP request that sends this message to the given registration id.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject toJson(String registrationId) {
		JSONObject json = new JSONObject();
		JSONArray registrationIds = new JSONArray();
		registrationIds.add(registrationId);
		json.put("registration_ids", registrationIds);
		if (collapseKey != null) {
			json.put("collapse_key", collapseKey);
		}
		if (delayWhileIdle != null) {
			json.put("delay_while_idle", delayWhileIdle);
		}
		if (timeToLive != null) {
			json.put("time_to_live", timeToLive);
		}
		if (!data.isEmpty()) {
			JSONObject jsonData = new JSONObject();
			jsonData.putAll(data);
			json.put("data", jsonData);
		}
		return json;
	}
}
