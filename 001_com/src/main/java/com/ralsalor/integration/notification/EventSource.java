package com.ralsalor.integration.notification;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.entities.PushDevice;
import com.ibm.pushworks.server.entities.PushSubscription;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.services.impl.DataAccessServiceImpl;
import com.ralsalor.server.integration.api.EventSourceQName;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.util.JSONUtils;
import com.ralsalor.server.util.ProjectLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.Scriptable;

/**
 * An adapter's event source, created by the adapter's script at initialization. Devices subscribe
 * to it; the push service keeps each device's subscription under a tag named by the event
 * source's qualified name. The options name the adapter's handlers: onDeviceSubscribe and
 * onDeviceUnsubscribe are called with the user subscription and the device subscription, and
 * poll.onPoll every poll.interval seconds while the adapter runs. securityTest protects the
 * subscriptions.
 */
public class EventSource {
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(EventSource.class, RalsalorLogger.MessagesBundles.CORE);

	private static final String TRANSPORT_SMS = "SMS";

	private final Adapter adapter;
	private final String name;
	private final String securityTest;
	private final String onDeviceSubscribe;
	private final String onDeviceUnsubscribe;
	private final String onPoll;
	private final int pollIntervalSec;
	private ScheduledExecutorService poller;

	public EventSource(Adapter adapter, Scriptable options) {
		this.adapter = adapter;
		this.name = (String) JSONUtils.getValue(options, "name", true);
		this.securityTest = (String) JSONUtils.getValue(options, "securityTest", false);
		this.onDeviceSubscribe = (String) JSONUtils.getValue(options, "onDeviceSubscribe", false);
		this.onDeviceUnsubscribe = (String) JSONUtils.getValue(options, "onDeviceUnsubscribe", false);
		Scriptable poll = (Scriptable) JSONUtils.getValue(options, "poll", false);
		this.onPoll = poll == null ? null : (String) JSONUtils.getValue(poll, "onPoll", true);
		this.pollIntervalSec = poll == null ? 0 : ((Number) JSONUtils.getValue(poll, "interval", true)).intValue();
	}

	public String getName() {
		return name;
	}

	public EventSourceQName getQName() {
		return new EventSourceQName(adapter.getName(), name);
	}

	/**
	 * The push service's tag of the subscriptions to this event source.
	 */
	private String getTagName() {
		return getQName().getCanonicalName();
	}

	public ProtectedResource getProtectedResource() {
		return ProtectedResource.createDynamicProtectedResource("eventsource-" + getTagName(), securityTest, null, ProtectedResource.Type.MOBILE);
	}

	public long getNumberOfSubscribedUsers() {
		Long count = Services.getPushService().getSubscribedUserCount(getTagName());
		return count == null ? 0 : count;
	}

	/**
	 * Subscribes a device of a registered application, or, with a phone number, that phone as an
	 * SMS device of the user. An existing subscription takes the new alias and options. The
	 * subscription shares the user's subscription state, and onDeviceSubscribe is called.
	 * 
	 * @param isSMSOnly the phone number is the subscribing device, with no device of an app behind it
	 */
	public InvocationResult subscribe(String deviceId, String userId, String applicationId, String alias, String options, String phoneNumber, boolean isSMSOnly) {
		PushService pushService = Services.getPushService();
		PushDevice device;
		if (phoneNumber != null) {
			device = getOrRegisterSMSDevice(pushService, phoneNumber, userId, applicationId);
		} else {
			device = pushService.getDevice(applicationId, deviceId);
		}
		InvocationResult result = new InvocationResult();
		if (device == null) {
			result.setSuccess(false);
			result.addErrorMessage("Device " + deviceId + " of application " + applicationId + " is not registered for push notifications.");
			return result;
		}
		String state = pushService.getUserSubscriptionState(userId, getTagName());
		PushSubscription subscription = pushService.getSubscriptionOfTagAndDevice(device.getEnvironmentId(), getTagName(), device.getDeviceId());
		if (subscription == null) {
			subscription = new PushSubscription();
			subscription.setDevice(device);
			subscription.setTagName(getTagName());
			subscription.setUserId(userId);
			subscription.setAlias(alias);
			subscription.setOptions(options == null ? "{}" : options);
			subscription.setState(state == null ? "{}" : state);
			pushService.subscribe(subscription);
		} else {
			subscription.setAlias(alias);
			subscription.setOptions(options == null ? "{}" : options);
			subscription = pushService.update(subscription);
		}
		logger.debug("subscribe", "Device " + device.getDeviceId() + " of user " + userId + " subscribed to " + getTagName() + (isSMSOnly ? " by SMS" : ""));
		callHandler(onDeviceSubscribe, subscription.getUserSubscriptionJSON(), subscription.asJSON());
		return result;
	}

	/**
	 * The phone as a device of the application's SMS environment, whose gateway sends to it.
	 */
	private PushDevice getOrRegisterSMSDevice(PushService pushService, String phoneNumber, String userId, String applicationId) {
		String applicationName = applicationId.contains("-") ? applicationId.substring(0, applicationId.indexOf('-')) : applicationId;
		String environmentId = GadgetUtils.getSMSApplicationId(applicationName);
		PushDevice device = pushService.getDevice(environmentId, phoneNumber);
		if (device == null) {
			device = new PushDevice();
			device.setApplicationId(applicationName);
			device.setEnvironmentId(environmentId);
			device.setDeviceId(phoneNumber);
			device.setToken(phoneNumber);
			device.setUserId(userId);
			device.setUserAgent(TRANSPORT_SMS);
			device.setPlatform(Platform.S);
			pushService.registerDevice(environmentId, device, false, true, true);
		}
		return device;
	}

	/**
	 * Ends the user's subscriptions of this device to the event source; with the SMS transport,
	 * those of the user's SMS devices too. onDeviceUnsubscribe is called for each one ended. Fails
	 * when there was none.
	 */
	public InvocationResult unsubscribe(String deviceId, String userId, String applicationId, String transport) {
		boolean sms = TRANSPORT_SMS.equalsIgnoreCase(transport);
		PushService pushService = Services.getPushService();
		List<PushSubscription> subscriptions = pushService.getUserSubscriptions(userId, getTagName());
		int left = subscriptions == null ? 0 : subscriptions.size();
		InvocationResult result = new InvocationResult();
		for (PushSubscription subscription : subscriptions == null ? new ArrayList<PushSubscription>() : subscriptions) {
			PushDevice device = subscription.getDevice();
			boolean matches = sms ? device.getPlatform() == Platform.S || subscription.getDeviceId().equals(deviceId)
					: subscription.getDeviceId().equals(deviceId) && (applicationId == null || applicationId.equals(device.getEnvironmentId()));
			if (matches) {
				JSONObject userJSON = subscription.getUserSubscriptionJSON();
				JSONObject deviceJSON = subscription.asJSON();
				pushService.unsubscribe(subscription);
				onUnsubscribeCallback(userJSON, deviceJSON, --left == 0);
			}
		}
		if (subscriptions == null || left == subscriptions.size()) {
			result.setSuccess(false);
			result.addErrorMessage("Device " + deviceId + " of user " + userId + " is not subscribed to " + getTagName());
		}
		return result;
	}

	public InvocationResult unsubscribe(UserSubscription userSubscription, String deviceId, String applicationId) {
		return unsubscribe(deviceId, userSubscription.getUserId(), applicationId, null);
	}

	/**
	 * Called when a device subscription to this event source has ended; callUserUnsubscribe tells
	 * that the user has no other device subscribed to it.
	 */
	public void onUnsubscribeCallback(JSONObject userJSON, JSONObject deviceJSON, boolean callUserUnsubscribe) {
		logger.debug("onUnsubscribeCallback", "User " + userJSON.get("userId") + " unsubscribed from " + getTagName() + (callUserUnsubscribe ? " with the last device" : ""));
		callHandler(onDeviceUnsubscribe, userJSON, deviceJSON);
	}

	/**
	 * Ends the SMS subscriptions of the given phone numbers to this event source. The result's info
	 * messages are the numbers whose subscriptions, if any, could be ended.
	 */
	public InvocationResult removeSMSSubscription(List<String> phoneNumbers) {
		PushService pushService = Services.getPushService();
		InvocationResult result = new InvocationResult();
		for (String phoneNumber : phoneNumbers) {
			try {
				for (String applicationId : pushService.getAllApplications()) {
					PushSubscription subscription = pushService.getSubscriptionOfTagAndDevice(applicationId, getTagName(), phoneNumber);
					if (subscription != null && subscription.getDevice().getPlatform() == Platform.S) {
						JSONObject userJSON = subscription.getUserSubscriptionJSON();
						JSONObject deviceJSON = subscription.asJSON();
						pushService.unsubscribe(subscription);
						onUnsubscribeCallback(userJSON, deviceJSON, pushService.getUserSubscriptions(subscription.getUserId(), getTagName()).isEmpty());
					}
				}
				result.addInfoMessage(phoneNumber);
			} catch (RuntimeException e) {
				logger.errorNoExternalization(e, "removeSMSSubscription", "Unsubscribing " + phoneNumber + " from " + getTagName() + " failed: " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Starts polling when the options name a poll handler.
	 */
	public synchronized void startNotifications() {
		if (onPoll == null || poller != null) {
			return;
		}
		poller = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(ProjectLocal.get().createProjectLocalRunnable(r), "Event source " + getTagName() + " poll");
				thread.setDaemon(true);
				return thread;
			}
		});
		poller.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				// the handler's call is checked against a security test: a context without session, bound on this
				// thread as the EventRouter binds its session's context for events
				AuthenticationContext.setThreadContext(AuthenticationContext.getOrCreateAuthenticationContext(null));
				try {
					invokeHandler(onPoll, JSObjectConverter.jsonToScriptable(new JSONArray()));
				} catch (RuntimeException e) {
					logger.errorNoExternalization(e, "startNotifications", "Polling " + getTagName() + " failed: " + e.getMessage());
				} finally {
					AuthenticationContext.clearThreadContext();
				}
			}
		}, pollIntervalSec, pollIntervalSec, TimeUnit.SECONDS);
	}

	public synchronized void stopNotifications() {
		if (poller != null) {
			poller.shutdownNow();
			poller = null;
		}
	}

	/**
	 * Calls the handler, when one is named, with the user subscription and the device
	 * subscription.
	 */
	@SuppressWarnings("unchecked")
	private void callHandler(String handler, JSONObject userJSON, JSONObject deviceJSON) {
		if (handler == null) {
			return;
		}
		String state = (String) userJSON.get("state");
		UserSubscription userSubscription = new UserSubscription((String) userJSON.get("userId"), getQName(), state == null ? "{}" : state);
		JSONArray params = new JSONArray();
		params.add(null);
		params.add(deviceJSON);
		Scriptable scriptParams = JSObjectConverter.jsonToScriptable(params);
		scriptParams.put(0, scriptParams, userSubscription.asScriptable());
		invokeHandler(handler, scriptParams);
	}

	private InvocationResult invokeHandler(String handler, Scriptable params) {
		DataAccessServiceImpl dataAccessService = (DataAccessServiceImpl) RssBrokerUtils.getBeanFactory().getBean("dataAccessService");
		return dataAccessService.invokeDynamicProcedure(handler, adapter, Thread.currentThread().getId(),
				adapter.instantiateEventHandlerInvoker(name, handler), params);
	}
}
