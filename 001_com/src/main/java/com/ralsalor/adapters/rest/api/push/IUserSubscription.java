/*
 * Read-only view of a user's event-source subscription and its device subscriptions.
 */
package com.ralsalor.adapters.rest.api.push;

import java.util.List;

public interface IUserSubscription {
	public List<IDeviceSubscription> getAllDeviceSubscriptions();
	public String getUserId();
	public String getEventSourceId();
}
