package com.ibm.pushworks.server.notification.sms;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.common.PushHttpClientBuilder;
import com.ibm.pushworks.server.core.PushServiceImpl;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushSmsEnvironmentInfo;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.Mediator;
import com.ibm.pushworks.server.notification.Notification;
import com.ibm.pushworks.server.notification.sms.jaxb.Gateway;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;

/**
 * Sends SMS through one SMSSender per gateway id. Every environment mapped to that gateway shares
 * the sender, and environments maps environment id to gateway id.
 */
public class SMSMediator extends Mediator {

	private static final PushWorksLogger logger = new PushWorksLogger(SMSSender.class, BaseLogger.MessagesBundles.CORE);
	private final Map<String, SMSSender> senders;
	private final Map<String, String> environments;
	private final HttpClient httpClient;

	final static String PW_SMS_PROXY_ENABLED = "pw.sms.proxy.enabled";
	final static String PW_SMS_PROXY_PROTOCOL = "pw.sms.proxy.protocol";
	final static String PW_SMS_PROXY_HOST = "pw.sms.proxy.host";
	final static String PW_SMS_PROXY_PORT = "pw.sms.proxy.port";
	final static String PW_SMS_PROXY_USER = "pw.sms.proxy.user";
	final static String PW_SMS_PROXY_PASSWORD = "pw.sms.proxy.password";

	public SMSMediator(PushServiceImpl pushService) {
		super(pushService);
		
		this.senders = new HashMap<String, SMSSender>();
		this.environments = new HashMap<String, String>();
		
		PushHttpClientBuilder clientBuilder = new PushHttpClientBuilder();
		clientBuilder.withConnections(getMaxConnections());
		clientBuilder.withCookiePolicy("netscape");
		boolean proxyEnabled = pushConfig.getBoolean(PW_SMS_PROXY_ENABLED);
		if (proxyEnabled) {
			String proxyProtocol = pushConfig.getProperty(PW_SMS_PROXY_PROTOCOL);
			String proxyHost = pushConfig.getProperty(PW_SMS_PROXY_HOST);
			int proxyPort = pushConfig.getInt(PW_SMS_PROXY_PORT);
			String proxyUser = pushConfig.getProperty(PW_SMS_PROXY_USER);
			String proxyPassword = pushConfig.getProperty(PW_SMS_PROXY_PASSWORD);
			// An empty proxy user means the proxy is used without authentication, so the password
			// is dropped as well.
			if (proxyUser.isEmpty()) {
				proxyUser = null;
				proxyPassword = null;
			}
			clientBuilder.withProxy(proxyHost, proxyPort, proxyProtocol, proxyUser, proxyPassword);
		}
		httpClient = clientBuilder.build();
	}

	@Override
	public synchronized void registerEnvironment(String environmentId, PushEnvironmentInfo credentials) {
		
		PushSmsEnvironmentInfo smsCredentials = (PushSmsEnvironmentInfo)credentials;
		String gwId = smsCredentials.getGateway();
		
		// Construct our configuration from the SMS config binary.
		SMSConfiguration smsConfig = new SMSConfiguration(smsCredentials.getGatewayConfig());
		
		// Retrieve the configuration for the given gateway.
		Gateway gateway = smsConfig.getGateway(gwId);
		
		// Create the SMS sender for that gateway and the environment id. A missing gateway throws
		// here, before the mapping is stored.
		createSMSSender(gateway, gwId, environmentId);
		String previousValue = environments.put(environmentId, gwId);
		if (previousValue != null) {
			logger.warn("registerApplication", "logger.appMediator", environmentId);
			// The sender of the environment's previous gateway no longer handles it.
			SMSSender oldSender = senders.get(previousValue);
			if (!previousValue.equals(gwId) && oldSender != null && oldSender.unregisterEnvironment(environmentId)) {
				senders.remove(previousValue);
			}
		}
	}
	
	@Override
	public synchronized void unregisterEnvironment(String environmentId) {
		
		// Based on the environment id, find out what gateway sender we need to unregister for.
		String gatewayId = environments.remove(environmentId);
		
		// Grab the sms sender.
		if (gatewayId != null) {
			SMSSender sender = senders.get(gatewayId);
			
			// Let the sender know that one of the environments it was handling is being unregistered.
			if (sender != null && sender.unregisterEnvironment(environmentId)) {
				// No other environment is configured for that gateway so we can delete the sender object.
				senders.remove(gatewayId);
			}
		}
	}

	@Override
	public void maintain() {
	}

	@Override
	protected synchronized void sendNotification(Notification notification) {
		
		SMSNotification smsNotification = (SMSNotification)notification;
		String gatewayId = environments.get(smsNotification.getEnvironmentId());
		
		if (gatewayId == null) {
			// An environment that was never registered can still send when its tag id marks a
			// 2-way SMS source. The gateway is then taken from the notification options.
			String eventSource = smsNotification.getTagId();
			// a '.' in the tag id marks a 2-way SMS source
			if (eventSource.contains(".")) {
				JSONObject options;
				try {
					options = JSONObject.parse(smsNotification.getOptions());
					gatewayId = (String) options.get("wl.sms.gateway.id");
					PushServiceListener listener = getPushService().getPushServiceListener();
					if (gatewayId != null && listener != null) {
						// ask the listener for the 2-way SMS gateway
						Gateway gateway = listener.get2WaySMSGateway(gatewayId);
						
						// The sender is created or reused under the gateway id from the options,
						// but environments is not updated. Later notifications for this
						// environment therefore take this path again.
						createSMSSender(gateway, gatewayId, smsNotification.getEnvironmentId());
					}
				} catch (Exception e) {		
					e.printStackTrace();
				}
			}
		}
		
		// A gatewayId that is still null finds no sender, so the warning branch runs.
		SMSSender sender = senders.get(gatewayId);
		
		if (sender != null) {
			sender.sendNotification(httpClient, smsNotification);
		} else {
			logger.warn("sendNotification", "logger.smsNotRegistered", smsNotification.getEnvironmentId());
		}
	}

	@Override
	public Platform getPlatform() {
		return Platform.S;
	}

	@Override
	protected int getMaxThreads() {
		return 1;
	}

	@Override
	public int getMaxConnections() {
		return 10;
	}
	

	@Override
	public Collection<String> getRegisteredEnvironments() {
		
		// This is a read-only live view, so it reflects later registrations and removals.
		return Collections.unmodifiableCollection(environments.keySet());
	}
	
	/**
	 * An unknown gateway throws a RuntimeException. An existing sender for gwId is reused, so
	 * environments sharing a gateway share one sender.
	 */
	private void createSMSSender(Gateway gateway, String gwId, String environmentId) {
		if (gateway == null) {
			logger.error("registerApplication", "logger.smsConfigNull");
			throw new RuntimeException("Gateway '" + gwId + "' doesn't exist.");
		}

		// Do we already have a sender object created for that Gateway?
		SMSSender sender = senders.get(gwId);
		
		if (sender == null) {
			// We don't have a sender created for that gateway yet.
			sender = new SMSSender(this, gateway);
			senders.put(gwId, sender);
		}
		
		// Inform the sender that it should register the environment.
		sender.registerEnvironment(environmentId);
	}
}
