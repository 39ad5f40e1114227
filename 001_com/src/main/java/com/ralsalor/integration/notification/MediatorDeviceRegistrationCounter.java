/*
 * Adds a type string to the parent's device and user counts; the counts stay fixed, and the type
 * is stored as given.
 */
package com.ralsalor.integration.notification;

public class MediatorDeviceRegistrationCounter extends DeviceRegistrationCounter {
	private String type;

	public MediatorDeviceRegistrationCounter(long devicesCount, long usersCount, String type) {
		super(devicesCount, usersCount);
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
}
