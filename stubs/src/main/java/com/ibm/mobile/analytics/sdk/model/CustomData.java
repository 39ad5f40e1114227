/*
 * Stand-in for the analytics SDK (client of an analytics server): an event of the application's own
 * name-value pairs, kept under "customData".
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

public class CustomData extends EventReport {

	private final JSONObject customData = new JSONObject();

	@SuppressWarnings("unchecked")
	public void addCustomData(String name, String value) throws AnalyticArgumentException {
		customData.put(name, value);
		set("customData", customData);
	}
}
