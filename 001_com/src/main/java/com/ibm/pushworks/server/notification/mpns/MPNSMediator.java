/*
 * Routes notifications for Platform.M to one MPNSSender per registered environment. Registering
 * and unregistering run under the mediator's lock and replace or destroy senders in the map.
 * sendNotification expands each notification into its messages and hands each one to sendOrWait,
 * which finds the sender by the message's environment id. A send result of 0 puts the message on
 * that sender's retry queue, and a missing sender is logged and counted as an error. Connection
 * and thread limits both come from the pw.mpns.connections setting.
 */
package com.ibm.pushworks.server.notification.mpns;

import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.PushServiceImpl;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushMpnsEnvironmentInfo;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.Mediator;
import com.ibm.pushworks.server.notification.Notification;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MPNSMediator extends Mediator {
	
	private static final PushWorksLogger logger = new PushWorksLogger(MPNSMediator.class, BaseLogger.MessagesBundles.CORE);
	private static final String PW_MPNS_CONNECTIONS = "pw.mpns.connections";
    
	// senders keyed by environment id
	private final Map<String, MPNSSender> senders = new HashMap<String, MPNSSender>();
	
	public MPNSMediator(PushServiceImpl pushService) {
		super(pushService);
	}
	
	/**
	 * Unregistering first destroys any sender already held under this id, so re-registering swaps
	 * in a sender built from the new credentials. Credentials must be PushMpnsEnvironmentInfo, or
	 * the cast throws ClassCastException.
	 */
	@Override
	public synchronized void registerEnvironment(final String environmentId, final PushEnvironmentInfo credentials) {
		PushMpnsEnvironmentInfo mpnsCredentials = (PushMpnsEnvironmentInfo)credentials;
		unregisterEnvironment(environmentId);			
		MPNSSender sender = new MPNSSender(this, mpnsCredentials, environmentId);			
		senders.put(environmentId, sender);
	}

	@Override
	public synchronized void unregisterEnvironment(final String environmentId) {
		MPNSSender sender = senders.get(environmentId);
		if (sender != null) {
			senders.remove(environmentId);
			sender.destroy();
		}
	}
	
	@Override
    public void maintain() {
        // nothing to maintain
    }
	
	/**
	 * Messages are sent one at a time on the calling thread, in the order getMessages returns
	 * them.
	 */
	@Override
	public void sendNotification(Notification notification) {
		MPNSNotification mpnsNotification = (MPNSNotification)notification;
		Collection<MPNSMessage> messages = mpnsNotification.getMessages();
		for(MPNSMessage message: messages) sendOrWait(message, true);
	}
	
	void sendOrWait(MPNSMessage message, boolean checkSender) {
		MPNSSender sender;
		// The lock covers only the lookup, so the send itself runs without holding the mediator's
		// lock.
		synchronized (this) {
			sender = senders.get(message.environmentId());
		}
		if (sender != null) {
			int response = sender.sendAndVerify(message);
			// a result of 0 means the message has to be retried later
			if (response == 0) {
				sender.getRetryQueue().addMessage(message);
			}
		} else {
			logger.error("sendOrWait", "logger.mpnsNotRegistered", message.environmentId());
			incrementMessageErrorsCount(message.applicationId(), message.tagId(), "appNotRegistered");
		}
	}
	
	/**
	 * The uri is the device token, which serves as the key for deleting the subscription.
	 */
	void expiredSubscription(String uri) {
		// The MPNS subscription has expired, remove it
		logger.debug("sendAndVerify", "Dropping expired subscription " + uri);
		deleteDeviceSubscriptionByToken(uri);
	}

	@Override
	public Platform getPlatform() {
		return Platform.M;
	}

	@Override
    public Collection<String> getRegisteredEnvironments() {
        // A read-only view of the live key set, not a copy, so it reflects later registrations and
        // removals.
        return Collections.unmodifiableCollection(senders.keySet());
    }

	@Override
	public int getMaxConnections() {
		return pushConfig.getInt(PW_MPNS_CONNECTIONS);
	}

	@Override
	protected int getMaxThreads() {
		return getMaxConnections();
	}
}
