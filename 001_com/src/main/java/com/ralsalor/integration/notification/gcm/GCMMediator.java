/*
 * Sends Google Cloud Messaging notifications through a shared HTTP client, with one GCMSender per
 * sender API key that can serve several application ids. registerApplication and
 * unregisterApplication keep two maps in step under the mediator lock: application id to API key,
 * and API key to sender. A sender is destroyed when its last application leaves. sendOrWait looks
 * up the sender and retries through a shared ServiceSemaphore, growing or resetting a common
 * back-off delay from what each send reports. Package-private helpers give senders
 * application-scoped persistent properties and token-based subscription updates.
 */
package com.ralsalor.integration.notification.gcm;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.integration.notification.Dispatcher;
import com.ralsalor.integration.notification.Mediator;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.integration.notification.Notification;
import com.ralsalor.integration.notification.ServiceSemaphore;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * This is the Google Cloud Messaging (GCM) mediator, which is
 * responsible to send a notification message to Device via the
 * Google Cloud Messaging Service.
 * 
 */
public class GCMMediator extends Mediator {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(GCMMediator.class, RalsalorLogger.MessagesBundles.CORE);

	private static final int INITIAL_SERVICE_TIMEOUT_SEC = 1;
	private static final int MAX_WAIT_SERVICE_SEC = 600;
	private static final int NUM_THREADS = 10;

	/**
	 * Keyed by sender API key; an entry lives while at least one application uses that key.
	 */
	private final Map<String, GCMSender> senders = new HashMap<String, GCMSender>();

	/**
	 * Maps application id to API key; it is guarded, together with senders, by the mediator lock.
	 */
	private final Map<String, String> applicationSenderKey = new HashMap<String, String>();

	/**
	 * One delay, in seconds, shared by every sender and thread; read and written only inside
	 * synchronized blocks.
	 */
	private int serviceTimeoutSec = INITIAL_SERVICE_TIMEOUT_SEC;

	private final ServiceSemaphore serviceSemaphore = new ServiceSemaphore(MAX_WAIT_SERVICE_SEC);

	private final HttpClient httpClient;

	public GCMMediator() {
		super(MediatorType.Google, true, NUM_THREADS);

		HttpClientBuilder clientBuilder = HttpUtil.preBuildHttpClient(NUM_THREADS, "netscape", true, -1, -1, null, -1, null);

		boolean proxyEnabled = ralsalorConf.getBooleanProperty("push.gcm.proxy.enabled");
		if (proxyEnabled) {
			String proxyProtocol = ralsalorConf.getStringProperty("push.gcm.proxy.protocol");
			String proxyHost = ralsalorConf.getStringProperty("push.gcm.proxy.host");
			int proxyPort = ralsalorConf.getIntProperty("push.gcm.proxy.port");
			String proxyUser = ralsalorConf.getStringProperty("push.gcm.proxy.user");
			String proxyPassword = ralsalorConf.getStringProperty("push.gcm.proxy.password");
			// An empty user means the proxy is used without credentials; the password is dropped
			// along with it.
			if (proxyUser.isEmpty()) {
				proxyUser = null;
				proxyPassword = null;
			}
			HttpHost proxyHttpHost = new HttpHost(proxyHost, proxyPort, proxyProtocol);
			clientBuilder.setProxy(proxyHttpHost);
			if (proxyUser != null) {
				BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				// The credentials are scoped to the proxy host and port only.
				credentials.setCredentials(new AuthScope(proxyHttpHost), new UsernamePasswordCredentials(proxyUser, proxyPassword));
				clientBuilder.setDefaultCredentialsProvider(credentials);
			}
		}
		httpClient = clientBuilder.build();
	}

	/**
	 * Create application data
	 * 
	 * @param senderIdPassword
	 *            The sender API key
	 */
	@Override
	public Object createApplicationData(Object senderIdPassword) {
		// The API key passes through unchanged; the cast throws ClassCastException if anything
		// other than a String is given.
		return (String) senderIdPassword;
	}

	/**
	 * Register application
	 */
	@Override
	protected synchronized void registerApplication(String applicationId, Object credentials) {

		String senderApiKey = (String) credentials;

		// Senders are shared among applications registered on the same key
		GCMSender sender = senders.get(senderApiKey);
		if (sender == null) {
			sender = new GCMSender(this, senderApiKey);
			senders.put(senderApiKey, sender);
		}

		// Registering the same application again with a different key overwrites the mapping below
		// and logs a warning.
		sender.registerApplication(applicationId);
		String previousValue = applicationSenderKey.put(applicationId, senderApiKey);
		if (previousValue != null) {
			logger.warn("registerApplication", "logger.appMediator", applicationId);
		}
	}

	/**
	 * Unregister application and close all connections.
	 */
	@Override
	public synchronized void unregisterApplication(String applicationId) {

		String senderKey = applicationSenderKey.remove(applicationId);
		if (senderKey != null) {
			GCMSender sender = senders.get(senderKey);
			// The sender's unregisterApplication returns true when no application is left on it,
			// and only then is the sender removed and destroyed.
			if (sender != null && sender.unregisterApplication(applicationId)) {
				// No other application is using this sender
				senders.remove(senderKey);
				sender.destroy();
			}
		}
		super.unregisterApplication(applicationId);
	}

	@Override
	public void maintain() {
		// Nothing to do for GCM.
	}

	/**
	 * Send notification message to Devices via GCM.
	 */
	@Override
	public void sendNotification(Notification notification) {

		// In simulation mode only a random delay between the Google simulation minimum and maximum
		// is spent; nothing is sent and no counter changes.
		if (isSimulationMode()) {
			logger.info("sendNotification", "logger.skipPushNotification", notification);
			try {
				final int min = Dispatcher.getInstance().getNotificationsSimulationManager().getMediatorManager(MediatorType.Google).getMin();
				final int max = Dispatcher.getInstance().getNotificationsSimulationManager().getMediatorManager(MediatorType.Google).getMax();
				int delayTimeout = Dispatcher.getInstance().getNotificationsSimulationManager().getRandomDelayTimeout(min, max);
				Thread.sleep(delayTimeout);
			} catch (InterruptedException e) {
				logger.debug(e, "sendOrWait", "Error while waiting the delay timeout before returning.");
			}
			return;
		}

		// Passes true, so the sender's isClear check runs before the send.
		sendOrWait((GCMNotification) notification, true);
	}

	void sendOrWait(GCMNotification notification, boolean checkSender) {
		GCMSender sender;
		synchronized (this) {
			// An unregistered application yields a null key, which finds no sender, and so falls
			// to the error branch.
			sender = senders.get(applicationSenderKey.get(notification.getApplicationId()));
		}
		if (sender != null) {
			for (boolean tryAgain = true; tryAgain;) {
				// Each pass sends only when the semaphore allows it; otherwise the loop tries
				// again.
				if (serviceSemaphore.canSend()) {
					// When the sender is not clear, the method returns without sending and without
					// counting a message.
					if (checkSender && !sender.isClear(notification)) {
						// Sender is not clear for this notification, stop here
						return;
					}
					int requestedTimeout = sender.sendAndVerify(httpClient, notification);
					int timeoutSec;
					synchronized (this) {
						switch (requestedTimeout) {
						// The shared delay doubles from 1 up to the cap of 600: 1, 2, 4, ..., 256,
						// 512, then 600, where it stays.
						case 0:
							// Exponentially increase the delay before the next attempt
							serviceTimeoutSec = Math.min(serviceTimeoutSec * 2, MAX_WAIT_SERVICE_SEC);
							tryAgain = true;
							break;

						case -1:
							// Done; reset the timeout to the initial one
							serviceTimeoutSec = INITIAL_SERVICE_TIMEOUT_SEC;
							tryAgain = false;
							break;

						// A positive delay requested by the sender replaces the back-off; a later
						// -1 resets it to 1.
						default:
							// Use the requested delay in seconds, overriding the exponential delay
							serviceTimeoutSec = requestedTimeout;
							tryAgain = true;
							break;
						}
						// Copied while the lock is still held, so the pause below uses the value
						// just chosen.
						timeoutSec = serviceTimeoutSec;
					}
					// setTimeout blocks for the whole pause, so it runs outside the lock that
					// registration takes.
					if (tryAgain) {
						serviceSemaphore.setTimeout(timeoutSec);
					}
				}
			}
		} else {
			logger.error("sendOrWait", "logger.gcmNotRegistered", notification.getApplicationId());
			incrementMessageErrorsCount(notification.getApplicationId(), MediatorType.Google.name(), notification.getEventSourceId(),
					"appNotRegistered");
		}
	}

	/**
	 * Persistent property scoped to the given application.
	 */
	String getPersistentProperty(String applicationId, String property) {
		// Prefixes the application id, so property "p" of application "a1" is stored under "a1.p".
		return super.getPersistentProperty(applicationId + "." + property);
	}

	void setPersistentProperty(String applicationId, String property, String value) {
		super.setPersistentProperty(applicationId + "." + property, value);
	}

	void invalidDevice(String deviceRegistrationId) {
		// Removes the subscriptions of the given registration token through the base class.
		deleteDeviceSubscriptionByToken(deviceRegistrationId);
	}

	void updateDeviceSubsciption(String oldDeviceRegistrationId, String newDeviceRegistrationId) {
		// Moves subscriptions from the old registration token to the new one through the base
		// class.
		updateDeviceSubscriptionByToken(oldDeviceRegistrationId, newDeviceRegistrationId);
	}
}
