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
}
