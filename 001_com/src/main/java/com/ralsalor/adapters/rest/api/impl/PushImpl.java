/*
 * Implements the push API over the push service and the JavaScript integration library.
 * buildNotification returns a JSON-backed proxy that callers fill through its setters and getters.
 * sendMessage converts that proxy's JSON to a script object and submits it for one application.
 * getUserSubscription reads a user's subscription state for an event source.
 */
package com.ralsalor.adapters.rest.api.impl;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ralsalor.adapters.rest.api.MFPSendMessageFailedException;
import com.ralsalor.adapters.rest.api.PushAPI;
import com.ralsalor.adapters.rest.api.push.INotification;
import com.ralsalor.adapters.rest.api.push.IUserSubscription;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.core.util.Services;
import com.ralsalor.integration.notification.UserSubscription;
import com.ralsalor.server.integration.api.EventSourceQName;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Push API Implementation.
 * 
 */
public class PushImpl implements PushAPI {
	@Autowired
	WLServerImpl serverAPI;

	@Override
	public void sendMessage(INotification notification, String applicationId) throws MFPSendMessageFailedException {
		try {
			// The notification must be a proxy from buildNotification so toJSON yields its backing
			// object; PushWorksException is rethrown as MFPSendMessageFailedException.
			serverAPI.getJsIntegrationLib().submitNotificationFoJavaAdapters(
					JSObjectConverter.jsonToScriptable(notification.toJSON()), applicationId);
		} catch (PushWorksException e) {
			throw new MFPSendMessageFailedException(e);
		}
	}

	@Override
	public IUserSubscription getUserSubscription(String eventSource, String userId) {
		// The event source string is used unchanged as the qualified name, and is parsed only when
		// building the result.
		String eventSourceQName = eventSource;
		PushService pushService = Services.getPushService();
		String state = pushService.getUserSubscriptionState(userId, eventSourceQName);
		// A null state means the user has no subscription, so null is returned instead of an
		// object.
		if (state == null){
			return null;
		}
		UserSubscription userSubscription = new UserSubscription(userId, EventSourceQName.parse(eventSourceQName), state);
		return userSubscription;
	}

	@Override
	public INotification buildNotification() {
		// Each call starts from a fresh empty JSONObject, so notifications never share state.
		return (INotification) JSONProxyBuilderInvocationHandler.buildJSONProxy(INotification.class, new JSONObject());
	}

}
