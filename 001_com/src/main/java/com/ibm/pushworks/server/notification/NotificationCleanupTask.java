package com.ibm.pushworks.server.notification;

import com.ibm.pushworks.server.core.api.PushService;

/**
 * Task that runs the push service's periodic maintenance.
 *
 */
public class NotificationCleanupTask implements Runnable {

	private PushService pushService = null;

	/**
	 * pushService must be non-null, since run calls it without a check.
	 */
	public NotificationCleanupTask(PushService pushService) {
		this.pushService = pushService;
	}

	@Override
	public void run() {
		pushService.maintain();
	}
}
