package com.ralsalor.integration.notification;

import com.ibm.pushworks.server.entities.PushSubscription;
import com.ralsalor.adapters.rest.api.push.IDeviceSubscription;
import com.ralsalor.server.integration.api.EventSourceQName;

/**
 * Ralsalor Server internal implementation for {@link IDeviceSubscription}: a view of one device's
 * subscription to an event source, as the push service stores it (the event source's qualified
 * name is the subscription's tag).
 */
public class DeviceSubscription implements IDeviceSubscription {

	private final PushSubscription subscription;

	public DeviceSubscription(PushSubscription subscription) {
		this.subscription = subscription;
	}

	@Override
	public String getUserId() {
		return subscription.getUserId();
	}

	@Override
	public String getDeviceId() {
		return subscription.getDeviceId();
	}

	/**
	 * The same as getDeviceId.
	 */
	public String getDevice() {
		return getDeviceId();
	}

	@Override
	public String getEventSourceId() {
		return subscription.getTagName();
	}

	/**
	 * The environment of the application that the device registered from.
	 */
	public String getApplicationId() {
		return subscription.getDevice().getEnvironmentId();
	}

	public String getToken() {
		return subscription.getDevice().getToken();
	}

	public String getAlias() {
		return subscription.getAlias();
	}

	/**
	 * The name of the device's mediator: Apple, Google, SMS, Microsoft or Windows.
	 */
	public String getPlatform() {
		return subscription.getDevice().getPlatform().getType();
	}

	/**
	 * The user's subscription to the event source, with the state that this subscription holds.
	 */
	public UserSubscription getParent() {
		return new UserSubscription(getUserId(), EventSourceQName.parse(getEventSourceId()), subscription.getState());
	}
}
