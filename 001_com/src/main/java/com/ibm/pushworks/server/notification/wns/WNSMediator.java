/*
 * Routes WNS messages to one sender per environment and keeps the map of senders in step with
 * environment registration. Registration and removal are synchronized, so replacing a sender
 * cannot interleave with removing it, while sending reads the concurrent map without that lock.
 * The messages of each notification are sent one at a time, in the order the notification gives
 * them, through sendOrWait.
 */
package com.ibm.pushworks.server.notification.wns;

import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.PushServiceImpl;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushWnsEnvironmentInfo;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.Mediator;
import com.ibm.pushworks.server.notification.Notification;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Mediator for Platform.W that keeps one WNSSender per environment id.
 */
public class WNSMediator extends Mediator {

	private static final PushWorksLogger logger = new PushWorksLogger(WNSMediator.class, BaseLogger.MessagesBundles.CORE);
	private static final String PW_WNS_CONNECTIONS = "pw.wns.connections";

	// senders keyed by environment id
	private final Map<String, WNSSender> senders = new ConcurrentHashMap<String, WNSSender>();

	public WNSMediator(PushServiceImpl pushService) {
		super(pushService);
	}

	@Override
	public synchronized void registerEnvironment(final String environmentId, final PushEnvironmentInfo credentials) {
		PushWnsEnvironmentInfo wnsCredentials = (PushWnsEnvironmentInfo) credentials;
		// Removing and destroying any earlier sender first means that registering the same id
		// twice leaves a single sender.
		unregisterEnvironment(environmentId);
		senders.put(environmentId, new WNSSender(this, wnsCredentials, environmentId));
	}

	@Override
	public synchronized void unregisterEnvironment(final String environmentId) {
		WNSSender sender = senders.remove(environmentId);
		if (sender != null) {
			sender.getRetryQueue().destroy();
			sender.destroy();
		}
	}

	@Override
	public void maintain() {
		// nothing to maintain
	}

	@Override
	public void sendNotification(Notification notification) {
		for (WNSMessage message : ((WNSNotification) notification).getMessages()) {
			sendOrWait(message);
		}
	}

	/**
	 * With no sender for the environment, the message is logged and counted as an
	 * "appNotRegistered" error. A result of 0 puts the message in the sender's retry queue, and a
	 * result of 1 (a refreshed OAuth token) sends it once more.
	 */
	void sendOrWait(WNSMessage message) {
		WNSSender sender = senders.get(message.environmentId());
		if (sender != null) {
			int response = sender.sendAndVerify(message);
			if (response == 0) {
				sender.getRetryQueue().addMessage(message);
			} else if (response == 1) {
				// The send after a token refresh happens once; if it returns 1 again or any value
				// other than 0, nothing more is done here.
				if (sender.sendAndVerify(message) == 0) {
					sender.getRetryQueue().addMessage(message);
				}
			}
		} else {
			logger.error("sendOrWait", "logger.wnsNotRegistered", message.environmentId());
			incrementMessageErrorsCount(message.applicationId(), message.tagId(), "appNotRegistered");
		}
	}

	/**
	 * Called with a channel URI, which is the device token, and deletes that device's
	 * subscription.
	 */
	void expiredSubscription(String uri) {
		logger.debug("expiredSubscription", "Dropping expired subscription " + uri);
		deleteDeviceSubscriptionByToken(uri);
	}

	@Override
	public Platform getPlatform() {
		return Platform.W;
	}

	@Override
	public Collection<String> getRegisteredEnvironments() {
		// A read-only view over the live key set, so it reflects later registrations and removals.
		return Collections.unmodifiableCollection(senders.keySet());
	}

	@Override
	public int getMaxConnections() {
		return pushConfig.getInt(PW_WNS_CONNECTIONS);
	}

	@Override
	protected int getMaxThreads() {
		// The thread count follows the connection limit read from pushConfig under
		// pw.wns.connections.
		return getMaxConnections();
	}
}
