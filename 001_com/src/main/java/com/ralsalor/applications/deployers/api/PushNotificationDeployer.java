package com.ralsalor.applications.deployers.api;

import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;

/**
 * EnvironmentDeployer detects this interface with instanceof. It calls prepare in deployPrepare
 * and caches the result under the environment id string. It calls setup in deployCommit with that
 * cached value, and destroy first in undeploy.
 */
public interface PushNotificationDeployer {
	
	/**
	 * Prepare push notifications for an application environment
	 * 
	 * @param applicationEnvironment application environment whose push notifications are to be prepared
	 * @return PushEnvironmentInfo which holds information for the application environment
	 */
	PushEnvironmentInfo preparePushNotifications(RalsalorApplicationEnvironmentRuntime applicationEnvironment);
	
	/**
	 * Set up push notifications for an application environment
	 * 
	 * @param applicationEnvironment application environment whose push notifications are to be set up
	 * @param credentialInfo PushEnvironmentInfo which holds information for the application environment
	 */
	void setupPushNotifications(RalsalorApplicationEnvironmentRuntime applicationEnvironment, PushEnvironmentInfo credentialInfo);
	
	/**
	 * Destroy push notifications for an application environment
	 * 
	 * @param applicationEnvironment application environment whose push notifications are to be destroyed
	 */
	void destroyPushNotifications(RalsalorApplicationEnvironmentRuntime applicationEnvironment);
}
