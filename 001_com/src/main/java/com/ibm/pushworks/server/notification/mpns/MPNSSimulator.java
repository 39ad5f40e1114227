/*
 * A mediator that keeps MPNSMediator's environment handling but passes each notification to
 * sendSimulatorNotification instead of to real senders.
 */
package com.ibm.pushworks.server.notification.mpns;

import com.ibm.pushworks.server.core.PushServiceImpl;
import com.ibm.pushworks.server.notification.Notification;

public class MPNSSimulator extends MPNSMediator {
	public MPNSSimulator(PushServiceImpl pushService){
		super(pushService);		
	}
	
	@Override
	public void sendNotification(final Notification notification) {
		sendSimulatorNotification(notification);
    }
}
