/*
 * Stand-in for the analytics SDK (client of an analytics server): one reported event on its way to a data
 * store.
 */
package com.ibm.mobile.analytics.sdk.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.model.EventReport;

public class EventReportContext {

	private final EventReport event;

	public EventReportContext(EventReport event) {
		this.event = event;
	}

	public EventReport getEvent() {
		return event;
	}

	public JSONObject toJSON() {
		return event.toJSON();
	}
}
