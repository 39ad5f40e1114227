package com.ibm.pushworks.server.notification.gcm;

import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.common.PushHttpClientBuilder;
import com.ibm.pushworks.server.core.PushServiceImpl;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushGcmEnvironmentInfo;
import com.ibm.pushworks.server.exceptions.GCMException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.Mediator;
import com.ibm.pushworks.server.notification.Notification;
import com.ibm.pushworks.server.notification.ServiceSemaphore;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;

/**
 * Sends notifications through GCM. Senders are kept per API key, so environments sharing a key
 * share one sender. A single HTTP client and a single back-off serve all senders.
 */
public class GCMMediator extends Mediator {
    private final static PushWorksLogger logger = new PushWorksLogger(GCMMediator.class,
            BaseLogger.MessagesBundles.CORE);

    // sender management
    private final Map<String, GCMSender> senders = new HashMap<String, GCMSender>();
    
    // Maps the environmentId to a specific GCMSender by keeping track of which apiKey to use.
    private final Map<String, String> senderKeys = new HashMap<String, String>();
    
    /**
     * The back-off starts at 1 second and returns here after every successful send. Each failure
     * with no requested wait doubles it (1, 2, 4, 8 ...). A wait requested by the sender replaces
     * it outright.
     */
    private final static int INITIAL_SERVICE_TIMEOUT_SEC = 1;

    // limit the wait to 10 minutes
    private final static int MAX_WAIT_SERVICE_SEC = 600;
    private int serviceTimeoutSec = INITIAL_SERVICE_TIMEOUT_SEC;
    private final ServiceSemaphore serviceSemaphore = new ServiceSemaphore(MAX_WAIT_SERVICE_SEC);

    // GCM Proxy configuration
    private final static String PW_GCM_PROXY_ENABLED = "pw.gcm.proxy.enabled";
    private final static String PW_GCM_PROXY_PROTOCOL = "pw.gcm.proxy.protocol";
    private final static String PW_GCM_PROXY_HOST = "pw.gcm.proxy.host";
    private final static String PW_GCM_PROXY_PORT = "pw.gcm.proxy.port";
    private final static String PW_GCM_PROXY_USER = "pw.gcm.proxy.user";
    private final static String PW_GCM_PROXY_PASSWORD = "pw.gcm.proxy.password";

    private final static String PW_GCM_CONNECTIONS = "pw.gcm.connections";
    
    private final HttpClient httpClient;

    /**
     * The same connection count sizes the HTTP pool here and the worker thread count in
     * getMaxThreads.
     */
    public GCMMediator(PushServiceImpl pushService) {
        super(pushService);
        PushHttpClientBuilder clientBuilder = new PushHttpClientBuilder();
        clientBuilder.withConnections(getMaxConnections());
        clientBuilder.withCookiePolicy("netscape");

        // proxy
        final boolean proxyEnabled = pushConfig.getBoolean(PW_GCM_PROXY_ENABLED);
        if(proxyEnabled) {
            String proxyProtocol = pushConfig.getProperty(PW_GCM_PROXY_PROTOCOL);
            String proxyHost = pushConfig.getProperty(PW_GCM_PROXY_HOST);
            int proxyPort = pushConfig.getInt(PW_GCM_PROXY_PORT);
            String proxyUser = pushConfig.getProperty(PW_GCM_PROXY_USER);
            String proxyPassword = pushConfig.getProperty(PW_GCM_PROXY_PASSWORD);
            // An empty user means the proxy is used without authentication, so any configured
            // password is dropped as well.
            if (proxyUser.isEmpty()) {
                proxyUser = null;
                proxyPassword = null;
            }

            clientBuilder.withProxy(proxyHost, proxyPort, proxyProtocol, proxyUser, proxyPassword);
        }

        // Built once and passed to every send and key call, so all senders share its connection
        // pool.
        httpClient = clientBuilder.build();
    }

    /**
     * Synchronized with unregisterEnvironment so senders and senderKeys change together. The
     * credentials must be a PushGcmEnvironmentInfo, or the cast fails.
     */
    @Override
    public synchronized void registerEnvironment(final String environmentId, final PushEnvironmentInfo credentials) {
        final PushGcmEnvironmentInfo gcmCredentials = (PushGcmEnvironmentInfo) credentials;
        // find or register a sender for the apiKey
        final String senderApiKey = gcmCredentials.getApiKey();
        final String senderId = gcmCredentials.getSenderId();
        final GCMSender sender;
        GCMSender existingSender = senders.get(senderApiKey);
        if (existingSender == null) {
            sender = new GCMSender(this, senderApiKey, senderId);
            senders.put(senderApiKey, sender);
        } else {
            // The sender id of the latest registration applies to every environment using this API
            // key.
            sender = existingSender;
            if (sender.getSenderId() != senderId) {
                // update the senderId for the sender
                sender.setSenderId(senderId);
            }
        }
        // The environment is attached to its sender before it is mapped in senderKeys.
        sender.registerEnvironment(environmentId);
        
        // associate the environmentId with the given sender.
        String previousValue = senderKeys.put(environmentId, senderApiKey);
        
        // check if previous value exists and if it is different from current value, that means it has
        // been updated and needs to be recognized by the backing GCMSender object.
        if (previousValue != null && !previousValue.equals(senderApiKey)) {
            // log a warning that the apiKey changed.
            logger.warn("registerEnvironment", "logger.appMediator", environmentId);
            // detach from the old sender; remove and destroy it only when no environment uses it.
            GCMSender oldSender = senders.get(previousValue);
            if (oldSender != null && oldSender.unregisterEnvironment(environmentId)) {
                senders.remove(previousValue);
                oldSender.destroy();
            }
        }
    }

    /**
     * An environment that was never registered is ignored.
     */
    @Override
    public synchronized void unregisterEnvironment(final String environmentId) {
        // remove the apiKey from the map and unregister the environment from the sender.
        final String senderKey = senderKeys.remove(environmentId);
        
        if (senderKey != null) {
            final GCMSender sender = senders.get(senderKey);
            
            if (sender != null && sender.unregisterEnvironment(environmentId)) {
                // No more environments using this sender, so clean it up.
                senders.remove(senderKey);
                sender.destroy();
            }
        }
    }

    @Override
    public void maintain() {
    }

    @Override
    public void sendNotification(final Notification notification) {
        sendOrWait((GCMNotification) notification, true);
    }

    /**
     * The same notification is retried until the sender reports it sent or the semaphore refuses.
     * When the semaphore refuses, the notification is left unsent and no error is counted. Passing
     * checkSender false skips the isClear check.
     */
    void sendOrWait(final GCMNotification notification, final boolean checkSender) {
        // retrieve the GCM sender for the notification
        final GCMSender sender;
        synchronized (this) {
            sender = senders.get(senderKeys.get(notification.getEnvironmentId()));
        }

        if (sender != null) { // means GCM has been registered
            boolean retry = true;
            while (retry) {
                if (serviceSemaphore.canSend()) {
                    if (checkSender && !sender.isClear(notification)) {
                        // the sender is not clear for this notification, stop without sending.
                        break;
                    }

                    final int timeoutResponse = sender.sendAndVerify(httpClient, notification);
                    final int timeoutSec;
                    synchronized (this) {
                        switch (timeoutResponse) {
                        // -1 means the notification was sent.
                        case -1:
                            // sent, reset the back-off
                            serviceTimeoutSec = INITIAL_SERVICE_TIMEOUT_SEC;
                            retry = false;
                            break;
                        case 0:
                            // no timeout requested, double the back-off
                            serviceTimeoutSec = Math.min(serviceTimeoutSec * 2, MAX_WAIT_SERVICE_SEC);
                            break;
                        default:
                            // Any other value is taken as the wait, in seconds, that the sender
                            // requested.
                            serviceTimeoutSec = timeoutResponse;
                        }
                        timeoutSec = serviceTimeoutSec;
                    }
                    // setTimeout blocks for the whole pause, so it runs outside the lock that
                    // registration takes.
                    if (retry) {
                        serviceSemaphore.setTimeout(timeoutSec);
                    }
                }
                else {
                    retry = false;
                }
            }
        } else {
            // GCM is not registered.
            logger.error("sendOrWait", "logger.gcmNotRegistered", notification.getEnvironmentId());
            incrementMessageErrorsCount(notification.getApplicationId(), notification.getTagId(), "appNotRegistered");
        }
    }

    void invalidDevice(final String deviceRegistrationId) {
        // handle the case of NotRegistered
        // an invalid device state scenario
        deleteDeviceSubscriptionByToken(deviceRegistrationId);
    }

    void updateDeviceSubsciption(final String oldDeviceRegistrationId, final String newDeviceRegistrationId) {
        // The registration id has been replaced, so move the subscription
        // from the old device id to the new one.
        updateDeviceSubscriptionByToken(oldDeviceRegistrationId, newDeviceRegistrationId);
    }

    @Override
    public Platform getPlatform() {
        return Platform.G;
    }

    @Override
    public Collection<String> getRegisteredEnvironments() {
        // This is a read-only view, not a copy, so it follows later registrations and
        // unregistrations.
        return Collections.unmodifiableCollection(senderKeys.keySet());
    }

    @Override
    public int getMaxConnections() {
        return pushConfig.getInt(PW_GCM_CONNECTIONS);
    }

    @Override
    protected int getMaxThreads() {
        return getMaxConnections();
    }
    
    /**
     * The application id is looked up in the environment-keyed map, so it must equal the
     * registered environment id. Returns null when there is no sender or the call fails; the
     * failure is logged, not thrown.
     */
    public String addTokenToAndroidKey(String applicationId, String token, String userId, String androidKey){
        final GCMSender sender = senders.get(senderKeys.get(applicationId));

        if(sender!=null){
        	try {
				return sender.addTokenToAndroidKey(httpClient, token, userId, androidKey);
			} catch (GCMException e) {
				logger.warn(e, "addTokenToAndroidKey", "logger.errorAddingTokenToGCMKey", token, e.getLocalizedMessage());
			}
        }
        else
        {
            // GCM is not registered.
            logger.warn("addTokenToAndroidKey", "logger.gcmNotRegistered", applicationId);
        }
		return null;
    }
    
    /**
     * Same lookup and null-on-failure rules as addTokenToAndroidKey.
     */
    public String deleteTokenFromAndroidKey(String applicationId, String token, String userId, String androidKey){
        final GCMSender sender = senders.get(senderKeys.get(applicationId));

        if(sender!=null){
        	try {
				return sender.deleteTokenFromAndroidKey(httpClient, token, userId, androidKey);
			} catch (GCMException e) {
				logger.warn(e, "deleteTokenFromAndroidKey", "logger.errorDeletingTokenFromGCMKey", token, e.getLocalizedMessage());
			}
        }
        else
        {
            // GCM is not registered.
            logger.warn("deleteTokenFromAndroidKey", "logger.gcmNotRegistered", applicationId);
        }
		return null;
    }
}
