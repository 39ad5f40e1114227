/*
 * Sends notifications to the Microsoft Push Notification Service over HTTP POST and turns each
 * response into a decision to retry or stop. The constructor builds a pooled HTTP client, adding
 * client-certificate TLS through initSsl when the credentials ask for it. It also builds a bounded
 * retry queue whose resend action hands MPNS messages back to the mediator. sendAndVerify sets
 * headers from the message subtype, posts the body, reads the status headers and updates mediator
 * counters and reports. It returns 0 after storing a new timeout end on the message for a later
 * attempt, and -1 otherwise; backoff state lives on the message between calls.
 */
package com.ibm.pushworks.server.notification.mpns;

import com.ibm.pushworks.server.common.PushHttpClientBuilder;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.core.api.PushMpnsEnvironmentInfo;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.windows.WindowsMessage;
import com.ibm.pushworks.server.notification.windows.WindowsRetryQueue;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;

public class MPNSSender {
    private static final PushWorksLogger logger = new PushWorksLogger(MPNSSender.class, BaseLogger.MessagesBundles.CORE);
    /**
     * Capacity handed to WindowsRetryQueue for this sender's queue.
     */
    private static final int MAX_SENDER_QUEUE_LENGTH = 50000;

    private final MPNSMediator mediator;
    private final HttpClient httpClient;
    /**
     * Set once in the constructor; when true, sendAndVerify refuses any URI that does not start
     * with https.
     */
    private boolean isAuthenticated;
    private final WindowsRetryQueue retryQueue;

    /**
     * Message bundle keys used to format the RuntimeException texts thrown from initSsl.
     */
    public static final String ERROR_SSL_ALGO = "logger.ssl.algo";
    public static final String ERROR_SSL_KEY = "logger.ssl.key";
    public static final String ERROR_SSL_KEYSTORE = "logger.ssl.keystore";
    public static final String ERROR_SSL_CONTEXT = "logger.ssl.httpClient";

    public MPNSSender(MPNSMediator mediator, PushMpnsEnvironmentInfo mpnsCredentials, String environmentId) {
        this.mediator = mediator;

        PushHttpClientBuilder clientBuilder = new PushHttpClientBuilder();
        // Socket and connection timeouts are both 15000 ms, and cookies are ignored.
        clientBuilder.withConnections(mediator.getMaxConnections());
        clientBuilder.withCookiePolicy("ignoreCookies");
        clientBuilder.withSocketTimeout(15000);
        clientBuilder.withConnectionTimeout(15000);

        // initSsl must run before build(), because it puts the SSL context on the builder that
        // build() reads.
        if (mpnsCredentials.isAuthenticated()) {
            initSsl(mpnsCredentials, environmentId, clientBuilder);

            isAuthenticated = true;
        } else {            
            isAuthenticated = false;
        }

        httpClient = clientBuilder.build();

        // The queue name carries the environment id. A queued message that is not an MPNSMessage
        // is dropped without being resent.
        retryQueue = new WindowsRetryQueue("MPNS-sender-" + environmentId, MAX_SENDER_QUEUE_LENGTH, new WindowsRetryQueue.ResendAction() {
            @Override
            public void resend(WindowsMessage message) {
                if (message instanceof MPNSMessage) {
                    MPNSSender.this.mediator.sendOrWait((MPNSMessage) message, false);
                }
            }
        });
    }

    private void initSsl(PushMpnsEnvironmentInfo mpnsCredentials, String environmentId, PushHttpClientBuilder clientBuilder) {
        KeyStoreManager wlKeyStoreManager = KeyStoreManager.getInstance();

        String path = mpnsCredentials.getKeystoreFileName();
        String type = mpnsCredentials.getKeystoreType();
        String password = mpnsCredentials.getKeystorePassword();
        String keyAlias = mpnsCredentials.getKeyAlias();
        try {
            // The manager receives both the keystore object from the credentials and its path,
            // type and password.
            KeyStore keyStore = wlKeyStoreManager.getKeyStore(mpnsCredentials.getKeystore(), path, type, password);

            // One key manager tied to the configured alias, so the TLS handshake offers that
            // alias's key and certificate.
            AliasKeyManager[] km = new AliasKeyManager[]{new AliasKeyManager(keyStore, keyAlias, mpnsCredentials.getKeyAliasPassword())};

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source leave those parts to the provider
            // defaults.
            sslContext.init(km, null, null);

            clientBuilder.withSslContext(sslContext);

            // the first CN entry of the certificate must match the MPNS service name
            if(keyStore.getCertificate(keyAlias) instanceof X509Certificate){
            	// A certificate that is not X509 skips the name check entirely.
            	X509Certificate cert = (X509Certificate)keyStore.getCertificate(keyAlias);
            	
            	String name = cert.getSubjectDN().getName();
            	LdapName ln = new LdapName(name);
            	
            	// LdapName.getRdns lists the RDNs starting from the rightmost one in the string
            	// form. Only the first CN met is compared, and the loop stops there. A subject
            	// with no CN passes without a check.
            	for (Rdn rdn : ln.getRdns()) {
            	    if(rdn.getType().equalsIgnoreCase("CN")){
            	    	// The comparison is exact and case-sensitive. A mismatch logs and throws,
            	    	// so the sender is never built with that certificate.
            	    	if(!rdn.getValue().equals(mpnsCredentials.getServiceName())){
            	    		logger.error("initSsl", "logger.mpnsServiceNameIncorrect", environmentId);
            	    		throw new RuntimeException(logger.getFormatter().format("logger.mpnsServiceNameIncorrect", environmentId));
            	    	}
            	    	break;
            	    }
            	}
            }
            
        } catch (UnrecoverableKeyException e) {

            // Each checked exception is turned into a RuntimeException, so construction fails. The
            // password is replaced by asterisks in the formatted text.
            throw new RuntimeException(logger.getFormatter().format(ERROR_SSL_KEY, path, type, "********"));
        } catch (KeyStoreException e) {

            throw new RuntimeException(logger.getFormatter().format(ERROR_SSL_KEYSTORE, path));
        } catch (NoSuchAlgorithmException e) {

            throw new RuntimeException(logger.getFormatter().format(ERROR_SSL_ALGO));
        } catch (KeyManagementException e) {

            throw new RuntimeException(logger.getFormatter().format(ERROR_SSL_CONTEXT, path, type, "********"));
        } catch (InvalidNameException e) {

            throw new RuntimeException(logger.getFormatter().format("logger.mpnsCertificateSyntaxViolation",environmentId));
        }
    }

    /**
     * The retry queue is stopped before the connection manager shuts down.
     */
    public void destroy() {
        retryQueue.destroy();
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * Returns true for every message, including null.
     */
    public boolean isClear(MPNSMessage message) {
        return true;
    }

    public int sendAndVerify(MPNSMessage message) {

        if (isAuthenticated && !message.uri().toLowerCase().startsWith("https")) {
            logger.error("sendAndVerify", "logger.errorMPNSAuthSendingToNonAuthUri", message.environmentId(), message.uri());

            return -1;
        }

        HttpPost request = new HttpPost(message.uri());

        byte[] bodyContent = message.toMessage();

        request.setHeader("Content-Type", "text/xml");

        // Tile messages use target "token" and class 1, raw messages use class 3 with no target
        // header, and toast messages use target "toast" and class 2. Any other type throws before
        // anything is sent.
        if (message instanceof MPNSTileMessage) {
            request.setHeader("X-WindowsPhone-Target", "token");
            request.setHeader("X-NotificationClass", "1");
        } else if (message instanceof MPNSRawMessage) {
            request.setHeader("X-NotificationClass", "3");
        } else if (message instanceof MPNSToastMessage) {
            request.setHeader("X-WindowsPhone-Target", "toast");
            request.setHeader("X-NotificationClass", "2");
        } 
        else {
            throw new RuntimeException("Unsupported MPNS message type");
        }

        HttpEntity requestBody = new ByteArrayEntity(bodyContent);

        request.setEntity(requestBody);

        HttpResponse httpResponse = null;

        mediator.getPushService().getPushServiceListener();
        
        try {
            httpResponse = httpClient.execute(request);
            StatusLine statusLine = httpResponse.getStatusLine();

            int httpResponseCode = statusLine.getStatusCode();

            // getHeaderValue gives "" for an absent header, so deviceConnectionStatus is never
            // null when compared further down.
            String notificationStatus = getHeaderValue(httpResponse,
                    "X-NotificationStatus");
            String deviceConnectionStatus = getHeaderValue(httpResponse,
                    "X-DeviceConnectionStatus");
            getHeaderValue(httpResponse,
                    "X-SubscriptionStatus");

            switch (httpResponseCode) {
            case 200:
                // If the push notification was successfully received by MPNS,
                // the
                // MPNS returns status 200. However, the
                // X-NotificationStatus header helps determine
                // the notification status. Any unrecognized notification
                // status is counted as an error.

                if ("Received".equals(notificationStatus)) {
                    // "Received" counts as sent and is reported. The -1 means no further attempt.
                    mediator.incrementMessageSentCount(message.applicationId(),
                            message.tagId());
                    this.addToReportsService(message);

                    return -1;
                } else if ("QueueFull".equals(notificationStatus)) {
                    // an informational message will be printed, but no
                    // exception will be thrown
                   
                    logger.info("sendAndVerify", "logger.mpnsQueueFull", message.uri());
                    
                    // One timestamp feeds both the maximum wait and the timeout end, so they share
                    // the same base.
                    long currentTimeMillis = System.currentTimeMillis();

                    // The stored response code is 200 only if an earlier QueueFull reply set it.
                    // If the device status is also unchanged, the wait doubles until the deadline,
                    // for example 120, 240, 480 seconds. A status change restarts the backoff.
                    if (httpResponseCode == message.getResponseCode()) {

                        if (deviceConnectionStatus.equals(message.getDeviceConnectionStatus())) {
                            if (System.currentTimeMillis() >= message
                                    .getMaxWaitMillis())
                                return -1;

                            message.setTimeoutSec(message.getTimeoutSec() * 2);
                        } else {
                            // from Connected to InActive or vice versa:
                            message.setDeviceConnectionStatus(deviceConnectionStatus);
                            // The two caps are the sums of the doubling steps. Connected starts at
                            // 2 minutes, giving 2+4+8+16+32 = 62 minutes. Otherwise it starts at 1
                            // minute, giving 1+2+...+1024 = 2047 minutes.
                            if ("Connected".equals(deviceConnectionStatus)) {
                                message.setTimeoutSec(120);
                                // max 62 min * 60
                                message
                                        .setMaxWaitMillis(currentTimeMillis
                                                + 62L * 60L * 1000L);
                            } else {
                                message.setTimeoutSec(60);
                                // max 2047 min * 60
                                message
                                        .setMaxWaitMillis(currentTimeMillis
                                                + 2047L * 60L * 1000L);
                            }
                        }

                    } else {
                        message.setResponseCode(httpResponseCode);
                        message.setDeviceConnectionStatus(deviceConnectionStatus);

                        if ("Connected".equals(deviceConnectionStatus)) {
                            message.setTimeoutSec(120);
                            // max 62 min * 60
                            message
                                    .setMaxWaitMillis(currentTimeMillis
                                            + 62L * 60L * 1000L);
                        } else {
                            message.setTimeoutSec(60);
                            // max 2047 min * 60
                            message
                                    .setMaxWaitMillis(currentTimeMillis
                                            + 2047L * 60L * 1000L);
                        }
                    }

                    // Tells the caller when to try again, for example now + 120 × 1000 ms for a
                    // newly Connected device.
                    message.setTimeoutEnd(currentTimeMillis
                            + message.getTimeoutSec() * 1000);

                    return 0;
                }
                else if ("Suppressed".equals(notificationStatus)) {
                    // "Suppressed" is counted and reported just like "Received".
                    mediator.incrementMessageSentCount(message.applicationId(),
                            message.tagId());
                    this.addToReportsService(message);

                    return -1;
                } else {
                    // Any other notification status, including an empty one from a missing header,
                    // is counted as an error. The break then reaches the final return -1.
                    mediator.incrementMessageErrorsCount(message.applicationId(),
                             message.tagId(), notificationStatus);
                    logger
                            .info("sendAndVerify",
                                    "logger.errorSendingMPNSPushUnrecognizedNotificationStatus",
                                    notificationStatus, httpResponseCode);
                }
                break;

            case 400:
                // 400, 401, 403 and 405 are handled the same way: count an error with the reason
                // phrase, log it, and give up.
                mediator.incrementMessageErrorsCount(message.applicationId(),
                         message.tagId(), statusLine.getReasonPhrase());
                logger.error("sendAndVerify",
                        "logger.errorSendingMPNSPush", message.uri(),
                        httpResponseCode, statusLine.getReasonPhrase());

                return -1;

            case 401:
                mediator.incrementMessageErrorsCount(message.applicationId(),
                         message.tagId(), statusLine.getReasonPhrase());
                logger.error("sendAndVerify",
                        "logger.errorSendingMPNSPush", message.uri(),
                        httpResponseCode, statusLine.getReasonPhrase());

                return -1;

            case 403:
                mediator.incrementMessageErrorsCount(message.applicationId(),
                        message.tagId(), statusLine.getReasonPhrase());
                logger.error("sendAndVerify",
                        "logger.errorSendingMPNSPush", message.uri(),
                        httpResponseCode, statusLine.getReasonPhrase());

                return -1;

            case 404:
                // The mediator is told the subscription URI has expired before the error is
                // counted.
                mediator.expiredSubscription(message.uri());
                mediator.incrementMessageErrorsCount(message.applicationId(),
                         message.tagId(), statusLine.getReasonPhrase());
                logger
                        .debug(
                                "sendAndVerify",
                                "Subscription "
                                        + message.uri()
                                        + " to Microsoft Push Notification Service (MPNS) is removed because the subscription is invalid and is not present on the Push Notification Service ("
                                        + httpResponseCode + ").");

                return -1;

            case 405:
                mediator.incrementMessageErrorsCount(message.applicationId(),
                        message.tagId(), statusLine.getReasonPhrase());
                logger.error("sendAndVerify",
                        "logger.errorSendingMPNSPush", message.uri(),
                        httpResponseCode, statusLine.getReasonPhrase());

                return -1;

            case 406:
                // Same as the other fatal codes, but logged under a separate limit key.
                mediator.incrementMessageErrorsCount(message.applicationId(),
                        message.tagId(), statusLine.getReasonPhrase());
                logger.error("sendAndVerify",
                        "logger.errorSendingMPNSPushLimit", message.uri(),
                        httpResponseCode, statusLine.getReasonPhrase());

                return -1;

            case 412:
                // 412 is logged at info level. The first 412 sets hourly retries for up to 24
                // hours. A repeat before that deadline returns 0 and leaves the stored timeout
                // values as they are.
                mediator.incrementMessageErrorsCount(message.applicationId(),
                        message.tagId(), statusLine.getReasonPhrase());
                logger.info("sendAndVerify",
                        "logger.errorSendingMPNSPushInactiveDevice",
                        message.uri(), httpResponseCode, statusLine
                                .getReasonPhrase());

                if (httpResponseCode == message.getResponseCode()) {
                    if (System.currentTimeMillis() >= message.getMaxWaitMillis()) {
                        return -1;
                    }
                } else {

                    message.setResponseCode(httpResponseCode);
                    message.setTimeoutSec(60 * 60);
                    // max 24 hours:
                    message.setMaxWaitMillis(System.currentTimeMillis()
                            + 24L * 60L * 60L * 1000L);

                    message.setTimeoutEnd(System.currentTimeMillis()
                            + message.getTimeoutSec() * 1000);
                }

                return 0;

            case 503:
                // the message should be sent again after a timeout: the step is
                // doubled if this is not the first try, until the maximum wait
                // time is reached
                if (httpResponseCode == message.getResponseCode()) {
                    // A repeat 503 past its deadline gives up; otherwise the step doubles. Steps
                    // of 5, 10, ..., 1280 seconds add up to the 2555-second cap, so there are nine
                    // attempts at most.
                    if (System.currentTimeMillis() >= message.getMaxWaitMillis()) {
                        return -1;
                    }
                    message.setTimeoutSec(message.getTimeoutSec() * 2);
                } else {

                    // The first 503 records the code so that later 503s take the doubling branch.
                    message.setResponseCode(httpResponseCode);
                    // start from 5 seconds:
                    message.setTimeoutSec(5); 
                    // max 2555 seconds:
                    message.setMaxWaitMillis(System.currentTimeMillis() + 2555L * 1000L);
                }

                message.setTimeoutEnd(System.currentTimeMillis()
                        + message.getTimeoutSec() * 1000);

                return 0;

            default:
                // Any unlisted status is counted and logged as an error, and the break leads to
                // -1.
                mediator.incrementMessageErrorsCount(message.applicationId(),
                         message.tagId(), statusLine.getReasonPhrase());
                logger.error("sendAndVerify", 
                		"logger.errorSendingMPNSPushUnrecognizedResponseCode",
                        message.uri(), httpResponseCode, statusLine.getReasonPhrase());
                break;
            }

        } catch (ClientProtocolException e) {
            // Transport failures are only logged, with no counter change, and the method then
            // returns -1. ConnectTimeoutException and SocketTimeoutException are both IOExceptions
            // and are handled the same way.
            logger.error(e, "sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedError",
                    message.uri(), e.getLocalizedMessage());
        } catch (ConnectTimeoutException e) {
            logger.error(e, "sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedError",
                    message.uri(), e.getLocalizedMessage());
        } catch (SocketTimeoutException e) {
            logger.error(e, "sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedError",
                    message.uri(), e.getLocalizedMessage());
        } catch (IOException e) {
            logger.error(e, "sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedError",
                    message.uri(), e.getLocalizedMessage());
        } finally {
            // Consuming the entity on every path that got a response lets the pooled connection be
            // reused. A failure here is only logged.
            if (httpResponse != null) {
                HttpEntity entity = httpResponse.getEntity();
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    logger.error(e, "sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedError",
                            message.uri(), e.getLocalizedMessage());
                }
            }
        }

        // Reached after an unrecognized notification status, an unlisted code or a caught
        // exception.
        return -1;
    }

    /**
     * Returns the first value of the named header, or "" when the header is absent.
     */
    private String getHeaderValue(HttpResponse httpResponse, String headerName) {
        Header[] headers = httpResponse.getHeaders(headerName);
        String headerValue = "";

        if (headers.length > 0) {
            headerValue = headers[0].getValue();
        }

        return headerValue;
    }
    
    /**
     * Logs one MPNS notification with the message's tag and environment. It does nothing when the
     * push service has no listener.
     */
    private void addToReportsService(MPNSMessage message){
    	PushServiceListener pushServiceListener = mediator.getPushService().getPushServiceListener();
    	
    	if (pushServiceListener != null) {
 			pushServiceListener.logNotificationActivity(null, null, message
 							.tagId(), message.environmentId(), null, "MPNS", 1);	
 		} 
    }

    /**
     * Gives access to the queue built in the constructor; destroy() stops that same queue.
     */
    public WindowsRetryQueue getRetryQueue() {
        return retryQueue;
    }
    
}
