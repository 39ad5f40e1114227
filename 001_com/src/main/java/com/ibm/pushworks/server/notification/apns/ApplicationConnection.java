/*
 * Owns one environment's link to APNS. It keeps the certificate bytes, password and sandbox flag,
 * and builds and starts a pooled APNS service lazily on the first send. sendNotification turns an
 * APNSNotification into a JSON payload and pushes it to all of its tokens in one call.
 * getInactiveDevices supplies the feedback that the mediator's maintain step uses to delete
 * devices, and disconnect stops the service. The inner delegate receives the library's delivery
 * callbacks and asks the mediator to delete subscriptions whose token APNS rejected, while the
 * inner authenticator answers SOCKS proxy credential requests.
 */
package com.ibm.pushworks.server.notification.apns;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.core.api.PushApnsEnvironmentInfo;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsDelegate;
import com.notnoop.apns.ApnsNotification;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.DeliveryError;
import com.notnoop.apns.PayloadBuilder;
import com.notnoop.apns.internal.ReconnectPolicies;
import com.notnoop.apns.internal.Utilities;
import com.notnoop.exceptions.ApnsDeliveryErrorException;
import com.notnoop.exceptions.InvalidSSLConfig;
import com.notnoop.exceptions.NetworkIOException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;

/**
 * APNS application connection. Manages the connection to the APNS servers.
 */
public class ApplicationConnection {
	private static final String KEYSTORE_TYPE = "PKCS12";
	private static final String KEY_ALGORITHM_SUN = "sunx509";
	private static final String KEY_ALGORITHM_IBM = "IbmX509";
	private static final PushWorksLogger logger = new PushWorksLogger(ApplicationConnection.class, BaseLogger.MessagesBundles.CORE);
	
	/**
	 * Volatile because setService publishes it with double-checked locking; readers outside the
	 * lock must see either null or a fully started service.
	 */
	private volatile ApnsService service = null;
	private APNSMediator mediator = null;
	private String certificateName = null;
	private String password = null;
	private byte[] certificateBlob = null;
	private boolean isSandBox = false;
	/**
	 * Held in seconds, copied from the mediator at construction.
	 */
	private final int connectionIdleTimeout;

	/**
	 * Creates an APNS connection
	 * 
	 * @param mediator APNS Mediator
	 * @param apnsCredentials APNS certificate and environment settings
	 * @param socksCredentials SOCKS proxy credentials, may be null
	 */
	public ApplicationConnection(APNSMediator mediator, PushApnsEnvironmentInfo apnsCredentials, PasswordAuthentication socksCredentials) {
		this.mediator = mediator;
		isSandBox = apnsCredentials.isSandBox();
		certificateName = apnsCredentials.getCertificate();
		password = apnsCredentials.getPassword();
		certificateBlob = apnsCredentials.getCertificateBlob();
		
		if(socksCredentials != null) {
			logger.debug("ApplicationConnection()", "Socket credentials is not null : Proxy User :" + socksCredentials.getUserName() + " , Proxy Password : " + socksCredentials.getPassword().toString());
			// Authenticator.setDefault is JVM-wide, so each connection created with credentials
			// replaces the authenticator for the whole process.
			Authenticator.setDefault(new APNSSocksAuthenticator(socksCredentials));
		}

		
		logger.debug("ApplicationConnection()", "The certificate is " + certificateName);
		
		connectionIdleTimeout = mediator.getConnectionIdleTimeout();
		logger.debug("ApplicationConnection", "APNS Connection Idle Timeout (in seconds) : " + connectionIdleTimeout);
	}


	/**
	 * Disconnects the APNS service.
	 */
	public void disconnect() {
		// Does nothing before the first send, since the service is only created then. The mediator
		// removes the connection from its map before calling this, so the stopped service is not
		// used again.
		if (service != null) {
			service.stop();
		}
	}

	/**
	 * Sends an APNS notification to APNS services: Push a notification.
	 * 
	 * @param notification
	 *            The notification to send.
	 */
	public void sendNotification(APNSNotification notification, String messageId, int batchNumber) {
		logger.entering("sendNotification");

		// If the connection doesn't exist, set it.
		setService();

		// Construct the push payload
		PayloadBuilder builder = APNS.newPayload();
		
		// Set the number of the badge
		Integer badge = notification.getBadge();
		if (badge != null) {
			builder.badge(badge);
		}

		Message.Typed.Type type = notification.getType();
		// SILENT sets only the newsstand flag, with no alert, sound or action key. MIXED falls
		// through into default, so it gets the newsstand flag plus the alert fields. Every other
		// type gets just the alert fields.
		switch (type) {
		case SILENT:
			builder.forNewsstand();
			break;
		case MIXED:
			builder.forNewsstand();
		default: 
			builder.alertBody(notification.getAlert());
			builder.sound(notification.getSound());
			builder.actionKey(notification.getActionKey());
			break;
		}
		
		// Pass the URL as a custom field
		String url = notification.getURL();
		if(url != null) {
			builder.customField("url", url);
		}
		
		String payload = notification.getPayload();
		// Blank or whitespace-only payloads are skipped. The payload is added as a JSON string
		// value, so its content arrives escaped inside a string and not as a nested object.
		if(payload != null && !payload.trim().isEmpty()) {
			builder.customField("payload", payload);
		}
		
		String payloadStr = builder.build();
		
		// Add "category" into "aps"
		String category = notification.getCategory();
		// The category has to sit inside aps, so the built JSON is parsed, changed and serialized
		// again. For example, {"aps":{"alert":"Hi"}} with category C becomes
		// {"aps":{"alert":"Hi","category":"C"}}.
		if(category!=null) {
			try {
				JSONObject payloadObj = JSONObject.parse(payloadStr);
				JSONObject aps = (JSONObject)payloadObj.get("aps");
				aps.put("category",category);
				payloadStr = payloadObj.toString();
			} catch (IOException e) {
			}
		}
		
		logger.debug("sendNotification", "The payload sent to APNS is " + payloadStr);
		
		// Send push notification to APNS server
		service.push(notification.getTokens(), payloadStr);
		
		// Log the notification activity
		PushServiceListener listener = mediator.getPushService().getPushServiceListener();
		if(listener != null) {
			// Logs one activity per call with count 1, however many tokens the push went to.
			listener.logNotificationActivity(null, null, notification.getTagId(), notification.getEnvironmentId(), null, "APNS", 1);
		}
		
		logger.exiting("sendNotification");
	}

	/**
	 * Get the feedback from APNS servers.
	 * 
	 * @return The feedback as a map of token to date.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Date> getInactiveDevices() {
		// Without a started service there is nothing to query, so an empty map is returned and
		// maintain deletes nothing for this environment.
		if (service != null) {
			Map<String, Date> inactiveDevices = service.getInactiveDevices();

			if (!inactiveDevices.isEmpty() && logger.isInfoEnabled()) {
				logger.info("getInactiveDevices", "logger.inactiveDevices", inactiveDevices.keySet().toString());
			}

			return inactiveDevices;
		}

		return Collections.EMPTY_MAP;
	}

	/**
	 * Set APNS Service
	 */
	private void setService() {
		// Double-checked locking: the outer test avoids taking the lock on every send, and the
		// inner test stops two threads that both saw null from building two pools. The new service
		// is started before it is assigned, so other threads never see an unstarted one.
		if (service == null) {
			synchronized(this) {
				if (service == null) {
					// withAppleDestination gets true for production, so a sandbox environment
					// passes false. The pool size comes from the mediator's getMaxConnections, and
					// the idle timeout is converted from seconds to milliseconds; for example, 300
					// becomes 300000.
					try {
						// Create APNS Service Pool
						ApnsServiceBuilder builder = new ApnsServiceBuilder()
								.withSSLContext(Utilities.newSSLContext(new ByteArrayInputStream(certificateBlob), password, KEYSTORE_TYPE, getKeyAlgorithm()))
								.withAppleDestination(!isSandBox)   
								.withReconnectPolicy(new ReconnectPolicies.Never())
		                        .withProxy(mediator.getProxy())
		                        .withDelegate(new APNSDelegate())
		                        .asPool(mediator.getMaxConnections())
		                        // Connections idle longer than this many milliseconds are closed
		                        .withIdleConnectionTimeout(connectionIdleTimeout * 1000);
						

						logger.debug("setService - ApnsServiceBuilder" , "APNS Maximum connections : " + mediator.getMaxConnections());
						logger.debug("setService - ApnsServiceBuilder", builder.toString());
						ApnsService newService = builder.build();
						newService.start();
						service = newService;
						
					} catch (InvalidSSLConfig ex) {
						// A certificate or key-algorithm problem is reported with the certificate
						// name, while network failures and anything else get their own messages.
						// In each case service stays null, so the next send tries again.
						throw new PushWorksException("APNS Certificate Validation Failed - " + certificateName, ex);
					} catch (NoSuchAlgorithmException ex) {
						throw new PushWorksException("APNS Certificate Validation Failed - " + certificateName, ex);
					} catch (NetworkIOException ex) {
						throw new PushWorksException("Connecting to APNS Service failed ", ex);
					} catch (Exception ex) {
						throw new PushWorksException("Cannot start APNS Service ", ex);
					}
				}
			}
		}
	}

	/**
	 * Get Key Algorithm for APNS
	 * IBM JVM uses IbmX509
	 * Oracle and OpenJDK uses SunX509
	 */
	private String getKeyAlgorithm() throws NoSuchAlgorithmException {
        // Tries IbmX509 first and falls back to SunX509. If neither exists, the second getInstance
        // throws NoSuchAlgorithmException, which setService reports as a certificate validation
        // failure.
        String keyAlgorithm = KEY_ALGORITHM_IBM;
        try {
            KeyManagerFactory.getInstance(keyAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            keyAlgorithm = KEY_ALGORITHM_SUN;
            KeyManagerFactory.getInstance(keyAlgorithm);
        }

        return keyAlgorithm;
	}
	
	/**
	 * SOCKS Authenticator  
	 */
	
	private class APNSSocksAuthenticator extends Authenticator {
		PasswordAuthentication socksCredentials = null;
		 
		public APNSSocksAuthenticator(PasswordAuthentication socksCredentials) {
			this.socksCredentials = socksCredentials;
		}
		
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			InetSocketAddress proxy = (InetSocketAddress) mediator.getProxy().address();
			// The host is compared case-insensitively and the port exactly against the proxy
			// address. A mismatch returns null, so this process-wide authenticator offers nothing
			// to other requests in the JVM.
			if (getRequestingPort() != proxy.getPort() || !proxy.getHostString().equalsIgnoreCase(getRequestingHost())) {
				return null;
			}
			logger.debug("getPasswordAuthentication()", "Returning socket credentials: Proxy User :" + socksCredentials.getUserName() + " , Proxy Password : " + socksCredentials.getPassword().toString());
			// The credentials answer only the configured proxy.
			return socksCredentials;
		}
	}
	
	/**
	 * APNS Delegate for APNS API callbacks
	 */
	
	private class APNSDelegate implements ApnsDelegate {
		@Override
		public void connectionClosed(DeliveryError error, int id) {
			// Only logs the close with its error code and identifier.
			int errorCode = error.code();
			logger.error("APNSDelegate.connectionClosed", "logger.apnsConnectionClosed", error.toString(), errorCode, id);
		}

		@Override
		public void messageSendFailed(ApnsNotification apnsNotification, Throwable ex) {
			if (apnsNotification != null) {
				// The raw token bytes are hex-encoded for both the log entry and the deletion
				// lookup.
				String deviceToken = Utilities.encodeHex(apnsNotification.getDeviceToken());
				logger.error(ex, "APNSDelegate.messageSendFailed", "logger.apnsFailedSend",
					apnsNotification.getIdentifier(), deviceToken);
				if(ex instanceof ApnsDeliveryErrorException) {
					ApnsDeliveryErrorException deliveryEx = (ApnsDeliveryErrorException)ex;
					DeliveryError deliveryError = deliveryEx.getDeliveryError();
					// Only a missing or invalid token leads to deletion; other delivery errors and
					// other exception types are just logged.
					if(deliveryError == DeliveryError.MISSING_DEVICE_TOKEN ||
						deliveryError == DeliveryError.INVALID_TOKEN) {
						logger.debug("APNSDelegate.messageSendFailed", "Deleting device with invalid token - " + deviceToken);
						// Goes through the context-setting variant, so the deletion runs with the
						// mediator's project and authentication context.
						mediator.deleteDeviceSubscriptionByTokenWithContext(deviceToken);
					}
				}
			} else {
				// Without a notification there is no token to act on, so only the exception is
				// logged.
				logger.error(ex, "APNSDelegate.messageSendFailed", "logger.apnsFailedSendNoDetails");
			}
		}

		@Override
		public void messageSent(ApnsNotification apnsNotification, boolean resent) {
			if (apnsNotification != null) {
				if (resent) {
					logger.debug("APNSDelegate.messageSent", "Resent..");
				}
				logger.debug("APNSDelegate.messageSent", "APNS Notification with identifier " + apnsNotification.getIdentifier() + " sent to APNS");
			}
		}

		@Override
		public void cacheLengthExceeded(int newCacheLength) {
			logger.debug("APNSDelegate.cacheLengthExceeded", "Cache length exceeded - cache size is now " + newCacheLength);
		}
		
		@Override
		public void notificationsResent(int resendCount) {
			logger.debug("APNSDelegate.notificationsResent", "Total notifications resent " + resendCount);
		}
	}
}
