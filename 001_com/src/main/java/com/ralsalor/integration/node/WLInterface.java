/*
 * Names the operations a caller can request through NodeCallbackServlet's operation header. The
 * servlet finds methods here by name, so each must take and return a single JSONObject.
 */
package com.ralsalor.integration.node;

import com.ibm.json.java.JSONObject;

public interface WLInterface {
	
	JSONObject getUserIdentity(JSONObject params);
	
	JSONObject setUserIdentity(JSONObject params);
	
	JSONObject getRalsalorConfiguration(JSONObject params);
	
	JSONObject invokeProcedure(JSONObject params);
	
	JSONObject log(JSONObject params);

	JSONObject debug(JSONObject params);

	JSONObject error(JSONObject params);

	JSONObject writeSessionState(JSONObject params);

	JSONObject readSessionState(JSONObject params);

	JSONObject initEventSources(JSONObject params);

	JSONObject getUserNotificationSubscription(JSONObject params);

	JSONObject notifyAllDevices(JSONObject params);
	

}
