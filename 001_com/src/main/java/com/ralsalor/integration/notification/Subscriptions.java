package com.ralsalor.integration.notification;

/**
 * The numbers of devices and of users subscribed to the push notifications of some applications.
 */
public class Subscriptions extends DeviceRegistrationCounter {

	public Subscriptions(long devicesCount, long usersCount) {
		super(devicesCount, usersCount);
	}
}
