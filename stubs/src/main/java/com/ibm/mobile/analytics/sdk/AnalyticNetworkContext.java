/*
 * Stand-in for the analytics SDK (client of an analytics server): what the SDK noted of an inbound request,
 * kept until its response is reported.
 */
package com.ibm.mobile.analytics.sdk;

import java.util.Date;

public class AnalyticNetworkContext {

	final Date start = new Date();
	final String requestURL;
	final String trackingId;
	final String userAgent;
	final String remoteAddress;

	AnalyticNetworkContext(String requestURL, String trackingId, String userAgent, String remoteAddress) {
		this.requestURL = requestURL;
		this.trackingId = trackingId;
		this.userAgent = userAgent;
		this.remoteAddress = remoteAddress;
	}
}
