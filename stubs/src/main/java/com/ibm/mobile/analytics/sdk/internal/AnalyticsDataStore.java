/*
 * Stand-in for the analytics SDK (client of an analytics server): where an SDK instance puts the events it
 * reports.
 */
package com.ibm.mobile.analytics.sdk.internal;

import java.util.List;

public interface AnalyticsDataStore {

	void storeEvent(EventReportContext eventReportContext) throws Exception;

	void storeEvents(List<EventReportContext> eventReportContexts) throws Exception;
}
