/*
 * Sends Apple push notifications by keeping one ApplicationConnection per registered application
 * id, each built from a PKCS12 certificate path and password. createApplicationData packs the
 * certificate data into an array. registerApplication later unpacks that array, opens a connection
 * and stores it in the map; unregisterApplication removes and stops it. sendNotification finds the
 * connection by the notification's application id and counts the message as sent or failed, and
 * maintain collects each connection's inactive device tokens and deletes their subscriptions. The
 * proxy is read from configuration once, in the constructor, and handed to every connection.
 */
package com.ralsalor.integration.notification.apns;

import com.ralsalor.common.lang.Pair;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.integration.notification.Mediator;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.integration.notification.Notification;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This is the Apple Push Notification Service (APNS) mediator, which is
 * responsible to send a notification message to Devices via the Apple Push
 * Notification Service.
 * 
 */
public class APNSMediator extends Mediator {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(APNSMediator.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Stays null unless push.apns.proxy.enabled is set; a null proxy makes ApplicationConnection
	 * connect directly.
	 */
	private Proxy proxy;

	/**
	 * Keyed by application id; holds at most one started connection per id.
	 */
	private final Map<String, ApplicationConnection> applications = new HashMap<String, ApplicationConnection>();

	public APNSMediator() {
		super(MediatorType.Apple, false, 1);

		boolean proxyEnabled = ralsalorConf.getBooleanProperty("push.apns.proxy.enabled");
		if (proxyEnabled) {
			String proxyTypeStr = ralsalorConf.getStringProperty("push.apns.proxy.type");
			String proxyHost = ralsalorConf.getStringProperty("push.apns.proxy.host");
			int proxyPort = ralsalorConf.getIntProperty("push.apns.proxy.port");
			// Proxy.Type.valueOf needs an exact enum name such as HTTP or SOCKS, otherwise it
			// throws IllegalArgumentException and the mediator is not constructed.
			proxy = new Proxy(Proxy.Type.valueOf(proxyTypeStr), new InetSocketAddress(proxyHost, proxyPort));
		}
	}

	/**
	 * Creates application data.
	 * 
	 * @param pathAndPassword
	 *            Pair of key path and password
	 */
	@Override
	public Object createApplicationData(Object pathAndPassword) {
		Pair<String, String> strings = (Pair<String, String>) pathAndPassword;
		String certificatePath = strings.getKey1();
		String password = strings.getKey2();
		// Sandbox is chosen by file name alone: "app-sandbox.p12" selects the sandbox destination,
		// "app.p12" the production one.
		boolean isSandbox = certificatePath.endsWith("-sandbox.p12");
		// The element order (path, sandbox flag, password) must match the indexes read in
		// registerApplication.
		return new Object[] { certificatePath, isSandbox, password };
	}

	/**
	 * Register application
	 */
	@Override
	protected void registerApplication(String applicationId, Object applicationData) {
		// Unregister any previous connection for this applicationId.
		unregisterApplication(applicationId);

		// The password goes through resolveValue here, at registration, not when the application
		// data was created.
		String certificatePath = (String) ((Object[]) applicationData)[0];
		boolean isSandbox = (Boolean) ((Object[]) applicationData)[1];
		String password = resolveValue((String) ((Object[]) applicationData)[2]);

		// Add new entry.
		ApplicationConnection connection = new ApplicationConnection(certificatePath, password, isSandbox, isSimulationMode(), proxy);

		// connect runs before the put, so if it throws, no entry is left for this id; the previous
		// connection has already been removed and stopped above.
		connection.connect();
		applications.put(applicationId, connection);
	}

	/**
	 * Unregister application and close all connections.
	 */
	@Override
	public void unregisterApplication(String applicationId) {

		ApplicationConnection connection = applications.remove(applicationId);
		if (connection != null) {
			connection.disconnect();
		}
		super.unregisterApplication(applicationId);
	}

	/**
	 * Send notification message to Devices via APNS.
	 */
	@Override
	public void sendNotification(Notification notification) {
		// The cast below throws ClassCastException for any notification type other than
		// APNSNotification.
		ApplicationConnection connection = applications.get(notification.getApplicationId());
		if (connection == null) {
			logger.error("sendNotification", "logger.appNotRegistered", notification.getApplicationId());
			incrementMessageErrorsCount(notification.getApplicationId(), MediatorType.Apple.name(), notification.getEventSourceId(),
					"appNotRegistered");
		} else {
			connection.sendNotification((APNSNotification) notification);
			// Counted as sent once the connection returns, which includes simulation mode where
			// nothing is pushed.
			incrementMessageSentCount(notification.getApplicationId(), MediatorType.Apple.name(), notification.getEventSourceId());
		}
	}

	/**
	 * Delete subscriptions of inactive devices.
	 */
	@Override
	public void maintain() {
		for (Map.Entry<String, ApplicationConnection> application : applications.entrySet()) {
			Set<String> inactiveDevices = application.getValue().getInactiveDevices();
			// Recorded even when the set is empty, with a count of zero, before the subscriptions
			// of those tokens are deleted.
			incrementMessageErrorsCount(application.getKey(), MediatorType.Apple.name(), null, "inactiveDevice", inactiveDevices.size());
			deleteDeviceSubscriptions(inactiveDevices);
		}
	}
}
