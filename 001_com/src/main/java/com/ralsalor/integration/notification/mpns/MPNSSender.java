/*
 * Sends Microsoft Push Notification Service messages by HTTP POST and sorts each outcome into
 * mediator counters and a return code. The constructor, given a non-empty key alias, builds a TLS
 * context from the server SSL keystore and checks the certificate's CN against the service name.
 * It then builds one HTTP client that every send reuses. sendAndVerify checks the URI scheme,
 * picks headers from the message subclass, posts the XML body and reads the status code and the
 * X-NotificationStatus header. destroy shuts the client's connection manager down, so it must come
 * after the last send.
 */
package com.ralsalor.integration.notification.mpns;

import com.ralsalor.adapters.http.ssl.AliasKeyManager;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.core.auth.WLKeyStoreManager;
import com.ralsalor.core.auth.WLKeyStoreManager.WLKeystoreType;
import com.ralsalor.core.bundle.CoreServiceManager;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.server.report.api.GadgetReportsService;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class MPNSSender {
	
	// Constants
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(MPNSSender.class, RalsalorLogger.MessagesBundles.CORE);
	
	// Members
	private final MPNSMediator mediator;
	/**
	 * Built once in the constructor and shared by every sendAndVerify call; destroy is the only
	 * place that shuts it down.
	 */
	private final HttpClient httpClient;
	private static final int NUM_OF_CONNECTIONS = 10;
	/**
	 * Set to true only when a non-empty key alias was given; while true, sendAndVerify refuses any
	 * URI that does not start with https.
	 */
	private boolean isAuthenticated;
	
	// C'tor
	public MPNSSender(MPNSMediator mediator, String keyAlias, String keyAliasPassword, String serviceName, String applicationId) {
		this.mediator = mediator;
		SSLContext sslContext = null;
		// StringUtils.isEmpty treats null and "" alike, so either one skips initSsl and passes a
		// null SSL context to the client builder.
		if (!StringUtils.isEmpty(keyAlias)){
			sslContext = initSsl(keyAlias, keyAliasPassword, serviceName, applicationId);
			isAuthenticated = true;
		}else{
			isAuthenticated = false;
		}
		httpClient = HttpUtil.preBuildHttpClient(NUM_OF_CONNECTIONS, "ignoreCookies", true, -1, -1, null, -1, sslContext).build();
		
	}
	
	/**
	 * Any checked failure becomes a RuntimeException with a formatted message, so a bad alias or
	 * keystore makes the constructor throw and no sender is created.
	 */
	private SSLContext initSsl(String keyAlias, String keyAliasPassword, String serviceName, String applicationId){
		// The keystore manager is looked up from the bean factory by name on each call, before the
		// try block, so a lookup failure is not turned into one of the formatted messages below.
		WLKeyStoreManager wlKeyStoreManager = (WLKeyStoreManager) RssBrokerUtils.getBeanFactory().getBean("keyStoreManager");
		try {
			KeyStore keyStore = wlKeyStoreManager.getKeyStore(WLKeystoreType.SSL_KEYSTORE);
			AliasKeyManager[] km = new AliasKeyManager[]{new AliasKeyManager(keyStore, keyAlias, keyAliasPassword)};
			SSLContext sslContext = SSLContext.getInstance("TLS");
	        // Null trust managers and a null random source make JSSE use its defaults; only the
	        // client key side is customised through the alias key manager.
	        sslContext.init(km, null, null);
	 
	        // instanceof is false for a null certificate, so an alias without one skips the CN
	        // check and the context is still returned.
	        if (keyStore.getCertificate(keyAlias) instanceof X509Certificate){
	            X509Certificate cert = (X509Certificate)keyStore.getCertificate(keyAlias);
	            String name = cert.getSubjectDN().getName();
	            LdapName ln = new LdapName( name );
	            // Only the first CN of the certificate subject is checked against the service name
	            for ( Iterator i = ln.getRdns().iterator(); i.hasNext(); ) {
	                Rdn rdn = (Rdn)i.next(); 
	                if ( rdn.getType().equalsIgnoreCase("CN") ) {
	                    // Only the value is compared exactly and case-sensitively, while the
	                    // attribute type "CN" matched ignoring case. For example, with service
	                    // name "svc", a CN of "SVC" fails and throws.
	                    if(!rdn.getValue().equals(serviceName)){
	                    	logger.error("initSsl", "logger.mpnsServiceNameIncorrect", applicationId);
	                    	throw new RuntimeException(logger.getFormatter().format("logger.mpnsServiceNameIncorrect", applicationId));
	                    }
	                    break;
	                }
	            }
			 
		    }
			return sslContext;
		} catch (UnrecoverableKeyException e) {
			// The password is shown as "****" so the key password never reaches the exception
			// message.
			throw new RuntimeException(logger.getFormatter().format("logger.ssl.key", wlKeyStoreManager.getPath(WLKeystoreType.SSL_KEYSTORE), wlKeyStoreManager.getType(WLKeystoreType.SSL_KEYSTORE), "****"));
		} catch (KeyStoreException e) {
			throw new RuntimeException(logger.getFormatter().format("logger.ssl.keystore", wlKeyStoreManager.getPath(WLKeystoreType.SSL_KEYSTORE)));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(logger.getFormatter().format("logger.ssl.algo"));
		} catch (KeyManagementException e) {
			throw new RuntimeException(logger.getFormatter().format("logger.ssl.httpClient", wlKeyStoreManager.getPath(WLKeystoreType.SSL_KEYSTORE), wlKeyStoreManager.getType(WLKeystoreType.SSL_KEYSTORE), "****"));
		} catch (InvalidNameException e) {
			throw new RuntimeException(logger.getFormatter().format("logger.mpnsCertificateSyntaxViolation", applicationId));

		}
	}
	
	public void destroy() {
		httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Always returns true for any message, null included, since the argument is never read.
	 */
	public boolean isClear(MPNSMessage msg) {
		return true;
	}
	
	// Send the provided message to the URI. The method blocks until the send is complete.
	// Returns 0 when the notification queue is full or the service is unavailable, -1 otherwise.
	public int sendAndVerify(MPNSMessage message) {
		if (isAuthenticated && !message.uri().toLowerCase().startsWith("https")){
			logger.error("sendAndVerify", "logger.errorMPNSAuthSendingToNonAuthUri", message.applicationId(), message.uri());
			return -1;
		}
		
		// Create HTTP request
		HttpPost request = new HttpPost(message.uri());
		
		// Build the content
		byte[] bodyContent = message.toMessage();
		
		// Set the request content type, etc
		request.setHeader("Content-Type", "text/xml");
		// Tile messages get target "token" and class 1, toast gets target "toast" and class 2, and
		// raw gets no target and class 3. Any other subclass throws an unchecked exception before
		// any request goes out.
		if (message instanceof MPNSTileMessage){
			request.setHeader("X-WindowsPhone-Target", "token");
			request.setHeader("X-NotificationClass", "1");
		} else if (message instanceof MPNSRawMessage){
			request.setHeader("X-NotificationClass", "3");
		} else if (message instanceof MPNSToastMessage){
			request.setHeader("X-WindowsPhone-Target", "toast");
			request.setHeader("X-NotificationClass", "2");
		} else {
			throw new RuntimeException("Unsupported MPNS message type");
		}
		
		// Set the request body
		HttpEntity requestBody = new ByteArrayEntity(bodyContent);
		// The request takes the whole body as one byte array from toMessage, built before the
		// headers are chosen.
		request.setEntity(requestBody);
		
		// Execute request & pull out results
		HttpResponse httpResponse = null;
		try {
			// Send the request & get the response
			httpResponse = httpClient.execute(request);
			
			// Status line
			StatusLine statusLine = httpResponse.getStatusLine();
			int httpResponseCode = statusLine.getStatusCode();
			// getHeaderValue gives "" for a missing header, so the string comparisons below never
			// see null.
			String notificationStatus = getHeaderValue(httpResponse, "X-NotificationStatus");
			String deviceConnectionStatus = getHeaderValue(httpResponse, "X-DeviceConnectionStatus");
			String subscriptionStatus = getHeaderValue(httpResponse, "X-SubscriptionStatus");
			if (logger.isDebugEnabled()) {
				logger.debug("sendAndVerify", "uri: '" + message.uri() + "',status: '" + statusLine.toString() + "', " +
						"notificationStatus: '" + notificationStatus + "', deviceConnectionStatus: '" + deviceConnectionStatus + 
						"', subscriptionStatus: " + subscriptionStatus);
			}
			
			// For example, 200 with "QueueFull" returns 0, and 200 with "Received" counts a send
			// and returns -1. A 404 expires the subscription, counts an error and falls through to
			// -1. A 503 returns 0 without touching any counter.
			switch (httpResponseCode) {
			case 200: // Success
				if ("Received".equals(notificationStatus)){
					mediator.incrementMessageSentCount(message.applicationId(), MediatorType.Microsoft.name(), message.eventSourceId());
					addToReportsService(message);
					return -1;
				} else if ("QueueFull".equals(notificationStatus)){
					logger.info("sendAndVerify", "logger.mpnsQueueFull", message.uri());
					return 0;
				} else if ("Suppressed".equals(notificationStatus)){
					mediator.incrementMessageSentCount(message.applicationId(), MediatorType.Microsoft.name(), message.eventSourceId());
					addToReportsService(message);
					return -1;
				} else {
					// A 200 without the status header lands here with an empty status, is counted
					// as an error, and the method returns -1 at the end.
					mediator.incrementMessageErrorsCount(message.applicationId(), MediatorType.Microsoft.name(), message.eventSourceId(), notificationStatus);
					logger.info("sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedNotificationStatus", notificationStatus, httpResponseCode);
				} break;
			case 400:
				mediator.incrementMessageErrorsCount(message.applicationId(), MediatorType.Microsoft.name(), message.eventSourceId(), statusLine.getReasonPhrase());
				logger.error("sendAndVerify", "logger.errorSendingMPNSPush", message.uri(), httpResponseCode, statusLine.getReasonPhrase());
				break; // Bad Request
			case 401:
				mediator.incrementMessageErrorsCount(message.applicationId(), MediatorType.Microsoft.name(), message.eventSourceId(), statusLine.getReasonPhrase());
				logger.error("sendAndVerify", "logger.errorSendingMPNSPush", message.uri(), httpResponseCode, statusLine.getReasonPhrase());
				break; // Unauthorized
			case 403:
				mediator.incrementMessageErrorsCount(message.applicationId(), MediatorType.Microsoft.name(), message.eventSourceId(), statusLine.getReasonPhrase());
				logger.error("sendAndVerify", "logger.errorSendingMPNSPush", message.uri(), httpResponseCode, statusLine.getReasonPhrase());
				break; // Forbidden
			case 404: // The subscription is invalid and is not present on the server
				// The subscription is expired before the error is counted, keyed by the message
				// URI.
				mediator.expiredSubscription(message.uri());
				mediator.incrementMessageErrorsCount(message.applicationId(), MediatorType.Microsoft.name(), message.eventSourceId(), statusLine.getReasonPhrase());
				logger.debug("sendAndVerify" ,"Subscription " + message.uri() + " to Microsoft Push Notification Service (MPNS) is removed because the subscription is invalid " +
					"and is not present on the Push Notification Service (" + httpResponseCode + ").");
				break;
			case 405:
				mediator.incrementMessageErrorsCount(message.applicationId(), MediatorType.Microsoft.name(), message.eventSourceId(), statusLine.getReasonPhrase());
				logger.error("sendAndVerify", "logger.errorSendingMPNSPush", message.uri(), httpResponseCode, statusLine.getReasonPhrase());
				break; // Method not allowed
			case 406:
				mediator.incrementMessageErrorsCount(message.applicationId(), MediatorType.Microsoft.name(), message.eventSourceId(), statusLine.getReasonPhrase());
				logger.error("sendAndVerify", "logger.errorSendingMPNSPushLimit", message.uri(), httpResponseCode, statusLine.getReasonPhrase());
				break; // Push Notification limit reached
			case 412:
				mediator.incrementMessageErrorsCount(message.applicationId(), MediatorType.Microsoft.name(), message.eventSourceId(), statusLine.getReasonPhrase());
				// An inactive device is logged at info rather than error, though it is still
				// counted as an error.
				logger.info("sendAndVerify", "logger.errorSendingMPNSPushInactiveDevice", message.uri(), httpResponseCode, statusLine.getReasonPhrase());
				break; // Precondition failed; device is inactive
			case 503: // Service unavailable
				// Returning from inside the try still runs the finally block, so the response
				// entity is released on this path too.
				return 0;
			default: // Unknown/No response code
				mediator.incrementMessageErrorsCount(message.applicationId(), MediatorType.Microsoft.name(), message.eventSourceId(), statusLine.getReasonPhrase());
				logger.error("sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedResponseCode", message.uri(), httpResponseCode, statusLine.getReasonPhrase());
				break;
			}
		} catch (ClientProtocolException protocolException) {
			// ClientProtocolException extends IOException, so it must be caught first. Both
			// handlers only log, and the method then returns -1.
			logger.error(protocolException, "sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedError", message.uri(), protocolException.getLocalizedMessage());
		} catch (IOException ioException) {
			logger.error(ioException, "sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedError", message.uri(), ioException.getLocalizedMessage());
		} finally {
			// Release the response content
			if (httpResponse != null) {
				HttpEntity entity = httpResponse.getEntity();
				try {
					// Consuming the entity releases the response content; this runs on every path
					// where a response was received, including the early returns.
					entity.consumeContent();
				} catch (IOException ioException) {
					logger.error(ioException, "sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedError", message.uri(), ioException.getLocalizedMessage());
				}
			}
		}
		
		// Reached after counted errors, caught IO failures and unrecognised 200 statuses, so -1
		// covers both success and failure, and only 0 asks the caller to retry.
		return -1;
	}
	
	/**
	 * Only the first header of that name is read; an absent header yields "" instead of null.
	 */
	private String getHeaderValue(HttpResponse httpResponse, String headerName) {
		String headerValue = "";
		Header[] headers = httpResponse.getHeaders(headerName);
		if (headers.length > 0) {
			headerValue = headers[0].getValue();
		}
		return headerValue;
	}
	
	/**
	 * Records one MPNS notification for the event source and application. A null service is
	 * skipped, and any exception is swallowed, so reporting can never change the result of a send.
	 */
	private void addToReportsService(MPNSMessage msg){
		try {
			GadgetReportsService reportsService = CoreServiceManager.getGadgetsReportService();
			if (reportsService != null){
				reportsService.logNotificationActivity(null, null, msg.eventSourceId(), msg.applicationId(), null, "MPNS" , 1);
			}
		}catch(Exception e){
			// Reporting failures are ignored
		}
	}
	
	
}
