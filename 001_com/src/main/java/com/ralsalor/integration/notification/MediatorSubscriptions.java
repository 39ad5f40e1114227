package com.ralsalor.integration.notification;

/**
 * The numbers of devices and of users subscribed through one mediator.
 */
public class MediatorSubscriptions extends MediatorDeviceRegistrationCounter {

	public MediatorSubscriptions(long devicesCount, long usersCount, String mediator) {
		super(devicesCount, usersCount, mediator);
	}
}
