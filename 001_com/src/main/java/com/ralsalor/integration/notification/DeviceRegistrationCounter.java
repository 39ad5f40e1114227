/*
 * Holds two fixed counts, device registrations and user registrations, which are set once in the
 * constructor and read back unchanged through the getters.
 */
package com.ralsalor.integration.notification;

public class DeviceRegistrationCounter {
	private final long deviceRegistrationsCount;
	private final long userRegistrationsCount;
	
	public DeviceRegistrationCounter(long devicesCount, long usersCount) {
		this.deviceRegistrationsCount = devicesCount;
		this.userRegistrationsCount = usersCount;
	}
	
	public long getDeviceCount() {
		return this.deviceRegistrationsCount;
	}
	public long getUserCount() {
		return this.userRegistrationsCount;
	}	
}
