package com.ibm.pushworks.server.notification.gcm;

import com.ibm.pushworks.server.core.PushServiceImpl;
import com.ibm.pushworks.server.notification.Notification;

/**
 * GCM simulator, for testing with the simulator, always call the GCMMediator's sendSimulatorNotification method
 * 
 */
public class GCMSimulator extends GCMMediator {
	public GCMSimulator(PushServiceImpl pushService) {
		super(pushService);
	}

	@Override
	public void sendNotification(Notification notification) {
		// Every notification goes to the simulator path, never to GCM itself.
		this.sendSimulatorNotification(notification);
	}

	/**
	 * Google is not called in simulation mode: a device gets no notification key, and its notifications go to
	 * its token.
	 */
	@Override
	public String addTokenToAndroidKey(String applicationId, String token, String userId, String androidKey) {
		return null;
	}

	@Override
	public String deleteTokenFromAndroidKey(String applicationId, String token, String userId, String androidKey) {
		return null;
	}
}
