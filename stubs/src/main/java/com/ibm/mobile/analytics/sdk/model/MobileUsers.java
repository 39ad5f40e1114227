/*
 * Stand-in for the analytics SDK (client of an analytics server): the event of a mobile user's access.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

import java.util.Date;

public class MobileUsers extends EventReport {

	public void setFirstAccessTimestamp(Date firstAccessTimestamp) throws AnalyticArgumentException {
		set("firstAccessTimestamp", firstAccessTimestamp);
	}

	public void setClientID(String clientID) throws AnalyticArgumentException {
		set("clientID", clientID);
	}

	public void setUserAuthBy(String userAuthBy) throws AnalyticArgumentException {
		set("userAuthBy", userAuthBy);
	}

	public void setUserDisplayName(String userDisplayName) throws AnalyticArgumentException {
		set("userDisplayName", userDisplayName);
	}

	public void setUserID(String userID) throws AnalyticArgumentException {
		set("userID", userID);
	}
}
