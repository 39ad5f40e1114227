/*
 * Contract for recording analytics: handled adapter events, named activities with JSON data, and
 * gadget activity. One logGadgetActivity overload takes gadget request info, a Long duration and
 * extras; the other takes an OAuth context, a primitive duration, a log level and a category.
 */
package com.ralsalor.integration.services.api;

import com.ibm.json.java.JSONObject;
import com.ralsalor.core.oauth.api.OAuthSecurityContext;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;

public interface AnalyticsService {

	public static final 	String	BEAN_ID = "analyticsService";

	public void logEventHandled(JSONObject data, String adapterName);

	public void logGadgetActivity(GadgetAPIRequestCoder.GadgetRequestInfo securityContext,
			String actionName, String status, String messages, Long duration,
			String extras);

	public void logActivity(String activityName, JSONObject activityData);

	public void logGadgetActivity(OAuthSecurityContext securityContext,
			String actionName, String status, String messages, long duration,
			String logLevel, String category);
}
