package com.ibm.pushworks.server.core;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.notification.sms.jaxb.Gateway;

/**
 * PushServiceListener interface
 */
public interface PushServiceListener {
	
	/**
	 * Return the project local object
	 * @return the project local
	 */
	Object getProjectLocal();

	/**
	 * Returns the object with authentication Context
	 * @return the authentication context
	 */
	Object getAuthenticationContext();

	/**
	 * Set the object as a project local
	 * @param projectLocal
	 * @param authenticationContext
	 */
	void setProjectLocalAndAuthenticationContext(Object projectLocal, Object authenticationContext);

	/**
	 * Clear the context
	 */
	void clearContext();
	
	/**
	 * This method will be called on unsubscribe of a device.
	 * @param sub
	 * @param device
	 * @param delete
	 */
	void onUnsubscribe(JSONObject sub, JSONObject device, boolean delete);

	/** This will be used to report notification activities
	 * @param application_id
	 * @param messageId
	 * @param device_id
	 * @param userId
	 * @param platform
	 * @param activityType
	 * @param statusCode
	 */
	void logNotificationActivity(String application_id, String messageId, String device_id, String userId, String platform, String activityType, int statusCode);
	
	/**
	 * Method to obtain SMS Gateway information.
	 *
	 * @param gatewayId
	 * @return the gateway
	 */
	Gateway get2WaySMSGateway(String gatewayId);

	/**
	 * get the context path
	 * @return the context path
	 */
	String getContextPath();

	/**
	 * get the WL platform version
	 * @return the platform version
	 */
	String getWLPlatformVersion();
}
