/*
 * Read-only view of one device's subscription: its user, device and event source ids.
 */
package com.ralsalor.adapters.rest.api.push;

public interface IDeviceSubscription {
	public String getUserId();
	public String getDeviceId();
	public String getEventSourceId();
}
