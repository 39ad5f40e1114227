package com.ralsalor.server.integration.api;

import com.ibm.json.java.JSONArray;

/**
 * Invokes adapter procedures for the runtime's clients and keeps their push subscriptions.
 */
public interface DataAccessService {

	/**
	 * The parameters are the JSON text of an array; null stands for none.
	 */
	InvocationResult invokeProcedure(ProcedureQName procedureQName, String parameters);

	InvocationResult invokeProcedure(ProcedureQName procedureQName, JSONArray procedureParameters, long requestId);

	InvocationResult subscribeNotifications(EventSourceQName qName, String alias, String applicationId, String options, String phoneNumber, String userId);

	InvocationResult unsubscribeNotifications(EventSourceQName qName, String applicationId, String transport, String phoneNumber, String userId);

	InvocationResult subscribeTagNotifications(String tagName, String applicationId);

	InvocationResult unsubscribeTagNotifications(String tagName, String applicationId);

	InvocationResult updateDeviceToken(String applicationId, String token, String appUserId, String platformVersion, String envId);

	InvocationResult getTags(String applicationId);

	InvocationResult unregisterDevice(String applicationId, String deviceId);
}
