/*
 * Acts as the APNS mediator but hands each notification to sendSimulatorNotification instead of an
 * APNS connection; registration and maintenance are inherited unchanged.
 */
package com.ibm.pushworks.server.notification.apns;

import com.ibm.pushworks.server.core.PushServiceImpl;
import com.ibm.pushworks.server.notification.Notification;

/**
 * APNS simulator
 */
public class APNSSimulator extends APNSMediator {

	public APNSSimulator(PushServiceImpl pushService) {
		super(pushService);
	}

	@Override
	public void sendNotification(Notification notification)
	{
		sendSimulatorNotification(notification);
	}
	

}
