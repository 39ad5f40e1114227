/*
 * A mediator whose sendNotification hands every notification to the inherited
 * sendSimulatorNotification; all other behavior comes unchanged from WNSMediator.
 */
package com.ibm.pushworks.server.notification.wns;

import com.ibm.pushworks.server.core.PushServiceImpl;
import com.ibm.pushworks.server.notification.Notification;

public class WNSSimulator extends WNSMediator {

	public WNSSimulator(PushServiceImpl pushService) {
		super(pushService);
	}
	
	@Override
	public void sendNotification(Notification notification) {
		this.sendSimulatorNotification(notification);
	}	
}
