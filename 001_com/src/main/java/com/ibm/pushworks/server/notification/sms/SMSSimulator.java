package com.ibm.pushworks.server.notification.sms;

import com.ibm.pushworks.server.core.PushServiceImpl;
import com.ibm.pushworks.server.notification.Notification;

/**
 * This class allows simulating Push notifications without actually sending them to the mediators
 * 
 */
public class SMSSimulator extends SMSMediator {
	
	public SMSSimulator(PushServiceImpl pushService) {
		super(pushService);
	}

	/**
	 * Accepts notifications but sends nothing, so no gateway is contacted.
	 */
	@Override
	public void sendNotification(Notification notification) {
		/*
		 * Do nothing. 
		 */
	}
}
