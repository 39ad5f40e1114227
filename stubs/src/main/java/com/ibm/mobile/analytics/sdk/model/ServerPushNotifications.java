/*
 * Stand-in for the analytics SDK (client of an analytics server): the event of notifications sent.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

/**
 * Stores each value under its field name; messageCount is boxed to a Long.
 */
public class ServerPushNotifications extends EventReport {

	public void setDestNumber(String destNumber) throws AnalyticArgumentException {
		set("destNumber", destNumber);
	}

	public void setSenderID(String senderID) throws AnalyticArgumentException {
		set("senderID", senderID);
	}

	public void setEventSource(String eventSource) throws AnalyticArgumentException {
		set("eventSource", eventSource);
	}

	public void setSubscriptionProperties(String subscriptionProperties) throws AnalyticArgumentException {
		set("subscriptionProperties", subscriptionProperties);
	}

	public void setMediator(String mediator) throws AnalyticArgumentException {
		set("mediator", mediator);
	}

	public void setMessageCount(long messageCount) throws AnalyticArgumentException {
		set("messageCount", messageCount);
	}
}
