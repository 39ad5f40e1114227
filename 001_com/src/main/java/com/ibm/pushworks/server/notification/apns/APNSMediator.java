/*
 * Routes APNS notifications to per-environment connections and cleans up subscriptions that APNS
 * reports as inactive or invalid. The constructor reads the proxy, credential and idle-timeout
 * settings once. registerEnvironment then builds an ApplicationConnection for each environment and
 * passes this mediator to it. The connection reads the proxy, pool size and timeout back through
 * getProxy, getMaxConnections and getConnectionIdleTimeout. sendNotification looks up the
 * connection by environment id and counts the outcome, while maintain polls every connection's
 * feedback and deletes stale devices. Connections call deleteDeviceSubscriptionByTokenWithContext
 * from their delivery callbacks when APNS rejects a token.
 */
package com.ibm.pushworks.server.notification.apns;

import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.core.PushServiceImpl;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.core.api.PushApnsEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.entities.PushDevice;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.Mediator;
import com.ibm.pushworks.server.notification.Notification;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * APNS mediator 
 */
public class APNSMediator extends Mediator {
	private static final PushWorksLogger logger = new PushWorksLogger(APNSMediator.class, BaseLogger.MessagesBundles.CORE);

	private static final String PW_APNS_PROXY_ENABLED = "pw.apns.proxy.enabled";
	private static final String PW_APNS_PROXY_TYPE = "pw.apns.proxy.type";
	private static final String PW_APNS_PROXY_HOST = "pw.apns.proxy.host";
	private static final String PW_APNS_PROXY_PORT = "pw.apns.proxy.port";
	private static final String PW_APNS_PROXY_USER = "pw.apns.proxy.user";
	private static final String PW_APNS_PROXY_PASSWORD = "pw.apns.proxy.password";
	private static final String PW_APNS_CONNECTIONS = "pw.apns.connections";
	/**
	 * Keyed by environment id. It is a concurrent map, so sendNotification and maintain can read
	 * it without taking the lock that guards register and unregister.
	 */
	private final Map<String, ApplicationConnection> applications;
	/**
	 * Stays null unless the proxy is enabled. ApplicationConnection passes it to its service
	 * builder, and its SOCKS authenticator reads the proxy address from it.
	 */
	private Proxy proxy;
	/**
	 * Held in seconds; ApplicationConnection multiplies it by 1000 when building its pool.
	 */
	private int connectionIdleTimeout = 0;
	private PasswordAuthentication socksCredentials = null;

	// C'tor
	public APNSMediator(PushServiceImpl pushService) {
		super(pushService);
		applications = new ConcurrentHashMap<String, ApplicationConnection>();

		boolean proxyEnabled = pushConfig.getBoolean(PW_APNS_PROXY_ENABLED);
		if (proxyEnabled) {
			String proxyTypeStr = pushConfig.getProperty(PW_APNS_PROXY_TYPE);
			String proxyHost = pushConfig.getProperty(PW_APNS_PROXY_HOST);
			int proxyPort = pushConfig.getInt(PW_APNS_PROXY_PORT);
			String proxyUser = pushConfig.getProperty(PW_APNS_PROXY_USER);
			String proxyPassword = pushConfig.getProperty(PW_APNS_PROXY_PASSWORD);
			// Proxy.Type.valueOf needs the exact enum name, such as SOCKS or HTTP; any other
			// value, or a missing type, makes the constructor throw.
			proxy = new Proxy(Proxy.Type.valueOf(proxyTypeStr), new InetSocketAddress(proxyHost, proxyPort));

			logger.debug("APNSMediator", "Proxy User : " + proxyUser + " , Proxy Password : " + (proxyPassword != null ? "****" : null));
			
			// Credentials are built only when both user and password are set; otherwise
			// connections receive null and install no authenticator.
			if (proxyUser != null && proxyPassword != null) {
				// Set Username:Password for authentication with the SOCKS Proxy
				socksCredentials = new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
				logger.debug("APNSMediator", "Created Socks Credentials : Proxy User :" + socksCredentials.getUserName() + " , Proxy Password : " + socksCredentials.getPassword().toString());
			}
		}
		// Read whether or not the proxy is enabled.
		connectionIdleTimeout = pushConfig.getInt("pw.apns.connectionIdleTimeout");
	}

	/**
	 * Register an APNS environment and create its application connection.
	 */
	@Override
	public synchronized void registerEnvironment(String environmentId, PushEnvironmentInfo credentials) {
		// Stopping any existing connection first means that re-registering an id replaces it
		// without leaving the old service running. Synchronized keeps a concurrent register and
		// unregister for the same id from interleaving.
		unregisterEnvironment(environmentId);
		applications.put(environmentId, new ApplicationConnection(this, (PushApnsEnvironmentInfo) credentials, socksCredentials));
	}

	/**
	 * Unregister an APNS environment and close the connection to APNS servers.
	 */
	@Override
	public synchronized void unregisterEnvironment(String environmentId) {
		ApplicationConnection connection = applications.remove(environmentId);
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Send an APNS notification.
	 * 
	 * @param notification The APNS notification
	 */
	@Override
	public void sendNotification(Notification notification) {
		// Throws ClassCastException for a notification of any other type.
		APNSNotification apnsnotification = (APNSNotification)notification;
		String environmentId = notification.getEnvironmentId();
		String applicationId = notification.getApplicationId();
		String messageId = notification.getMessageId();
		int batchNumber = notification.getBatchNumber();

		ApplicationConnection connection = applications.get(environmentId);
		// An unregistered environment is counted as an error under the application id instead of
		// being thrown, so the caller carries on.
		if (connection == null) {
				logger.error("sendNotification", "logger.apnsNotRegistered", environmentId);
				incrementMessageErrorsCount(applicationId, notification.getTagId(), "appNotRegistered");
		} else {
			connection.sendNotification(apnsnotification, messageId, batchNumber);
			// Counted only after the connection call returns; if building the APNS service throws,
			// the send is not counted.
			incrementMessageSentCount(applicationId,notification.getTagId());
		}
	}

	/**
	 * Maintain this mediator.
	 * 
	 * Get the feedback from APNS servers and update PushWorks DB if needed.
	 */
	@Override
	public void maintain() {
		for (Map.Entry<String, ApplicationConnection> application : applications.entrySet()) {
			// Before its first send a connection has no service and returns an empty map, so it
			// contributes zero errors and no deletions.
			Map<String, Date> inactiveDevices = application.getValue().getInactiveDevices();
			incrementMessageErrorsCount(application.getKey(), null, "inactiveDevice", inactiveDevices.size());
			for (String token : inactiveDevices.keySet()) {
				Date feedbackEntryTime = inactiveDevices.get(token);
				// Tokens are stored and matched in lower case, so the feedback token is lowered
				// before the lookup.
				PushDevice pushDevice = getPushService().getDeviceByToken(application.getKey(), token.toLowerCase());
				if (pushDevice == null) {
					continue;
				}

				Date deviceLastUpdatedTime = Utils.parseTimeStamp(pushDevice.getLastUpdatedTime());
				// A device updated after APNS reported it inactive has registered again since
				// then, so it is kept. For example, feedback at 10:00 and an update at 10:05 skip
				// deletion. A null timestamp leads to deletion.
				if (deviceLastUpdatedTime != null && deviceLastUpdatedTime.after(feedbackEntryTime)) {
					continue;
				}

				logger.debug("maintain", "Deleting inactive device with token - " + token);
				deleteDeviceSubscriptionByToken(token);
			}
		}
	}

	/**
	 * From an inactive feedback from APNS servers, delete the device's push
	 * subscription from PushWorks DB.
	 * 
	 * @param token Device token
	 */
	@Override
	protected void deleteDeviceSubscriptionByToken(String token) {
		// Token comparisons are done in lower case.
		super.deleteDeviceSubscriptionByToken(token.toLowerCase());
	}
	
	/**
	 * From an inactive feedback from APNS servers, delete the device's push
	 * subscription from PushWorks DB.
	 * Ensure that we work in the correct authentication context
	 * 
	 * @param token Device token
	 */
	protected void deleteDeviceSubscriptionByTokenWithContext(String token) {
		// Switch to application context (if needed)
		PushServiceListener listener = getPushService().getPushServiceListener();
		// The finally block clears the context even when deletion throws, so the context does not
		// stay set on the calling thread.
		try {
			if (listener != null) {
				listener.setProjectLocalAndAuthenticationContext(projectLocal, authenticationContext);
			}
			deleteDeviceSubscriptionByToken(token);
		} finally {
			if (listener != null) {
				listener.clearContext();
			}
		}
	}

	@Override
	public Platform getPlatform() {
		return Platform.A;
	}

	@Override
	public Collection<String> getRegisteredEnvironments() {
		// A read-only view that tracks later register and unregister calls.
		return Collections.unmodifiableCollection(applications.keySet());
	}

	@Override
	public int getMaxConnections() {
		int maxConnections = pushConfig.getInt(PW_APNS_CONNECTIONS);
		// Any configured value of 1 or less, including 0 or a negative number, yields a single
		// connection; a value of 4 yields 4.
		if(maxConnections > 1) {
			return maxConnections;
		}
		return 1;
	}

	@Override
	protected int getMaxThreads() {
		return 1;
	}

	// Getter for Proxy Object - Used to configure the APNS service of ApplicationConnection
	protected Proxy getProxy() {
		// Null when the proxy is disabled.
		return proxy;
	}
	
	/**
	 * @return APNS Connection's Idle Timeout 
	 */
	int getConnectionIdleTimeout() {
		return connectionIdleTimeout;
	}
	
	
}
