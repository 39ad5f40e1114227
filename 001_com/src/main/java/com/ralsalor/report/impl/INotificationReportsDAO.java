/*
 * Contract for writing one notification activity record with its time, sender, destination,
 * source, mediator and message count.
 */
package com.ralsalor.report.impl;

import java.util.Calendar;

public interface INotificationReportsDAO {
	
	public static final String BEAN_ID = "notificationReportsDAO";

	void logNotificationActivity(Calendar calendar,
			String destNumber,
			String senderId, String eventSource, String applicationName,
			String subscriptionProperties, String mediator, int messageCount);
	
}
