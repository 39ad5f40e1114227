/*
 * Stand-in for the analytics SDK (client of an analytics server): the base of its events. An event keeps its
 * fields by name; toJSON gives them, dates as milliseconds, with the event's type under "eventType". The
 * setters declare AnalyticArgumentException as the SDK's do; this stand-in accepts every value, and null
 * leaves a field out.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;

public abstract class EventReport {

	private final JSONObject fields = new JSONObject();

	@SuppressWarnings("unchecked")
	protected void set(String name, Object value) throws AnalyticArgumentException {
		if (value == null) {
			fields.remove(name);
		} else {
			fields.put(name, value instanceof Date ? ((Date) value).getTime() : value instanceof Enum ? ((Enum<?>) value).name() : value);
		}
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.putAll(fields);
		json.put("eventType", getClass().getSimpleName());
		return json;
	}

	public void setTimestamp(Date timestamp) throws AnalyticArgumentException {
		set("timestamp", timestamp);
	}

	public void setTrackingID(String trackingID) throws AnalyticArgumentException {
		set("trackingID", trackingID);
	}

	public void setServerIpAddress(String serverIpAddress) throws AnalyticArgumentException {
		set("serverIpAddress", serverIpAddress);
	}

	public void setMfpAppName(String mfpAppName) throws AnalyticArgumentException {
		set("mfpAppName", mfpAppName);
	}

	public void setMfpAppVersion(String mfpAppVersion) throws AnalyticArgumentException {
		set("mfpAppVersion", mfpAppVersion);
	}

	public void setDeviceID(String deviceID) throws AnalyticArgumentException {
		set("deviceID", deviceID);
	}

	public void setDeviceOS(String deviceOS) throws AnalyticArgumentException {
		set("deviceOS", deviceOS);
	}

	public void setDeviceOSversion(String deviceOSversion) throws AnalyticArgumentException {
		set("deviceOSversion", deviceOSversion);
	}

	public void setDeviceModel(String deviceModel) throws AnalyticArgumentException {
		set("deviceModel", deviceModel);
	}
}
