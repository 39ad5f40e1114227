/*
 * Routes SMS notifications to one SMSSender per gateway. Registering an application checks its
 * gateway in the SMS configuration, records the application-to-gateway mapping, and reuses or
 * creates that gateway's sender. A sender is dropped and destroyed when its unregisterApplication
 * returns true. Sending looks up the application's gateway and passes the notification, with the
 * one HTTP client built in the constructor, to that gateway's sender, unless simulation mode only
 * logs it. Both maps are plain HashMaps, and here only unregisterApplication is synchronized.
 */
package com.ralsalor.integration.notification.sms;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.integration.notification.Mediator;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.integration.notification.Notification;
import com.ralsalor.server.bundle.api.SMSConfiguration;
import com.ralsalor.server.notification.sms.jaxb.Gateway;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Mediation between peripheral SMS service and Ralsalor Server.
 */
public class SMSMediator extends Mediator {
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(SMSMediator.class, RalsalorLogger.MessagesBundles.CORE);
    
    /**
     * Gateway id to the sender shared by every application registered on that gateway; for
     * example, applications A and B on "gw1" use one sender.
     */
    private final Map<String, SMSSender> senders = new HashMap<String, SMSSender>();
    /**
     * Application id to gateway id; an application missing here has its notifications dropped by
     * sendNotification with only a log entry.
     */
    private final Map<String, String> applications = new HashMap<String, String>();
    /**
     * Built once and passed to SMSSender.sendNotification on every send, so all gateways share its
     * connection settings and proxy.
     */
    private final HttpClient httpClient;
    
    private static final int NUM_THREADS = 10;
    
    // =============== INIT =======================
    
    public SMSMediator() {
        super(MediatorType.SMS, false, 1);
        // The client is built even when no proxy is configured; the proxy settings below only add
        // to this builder.
        HttpClientBuilder clientBuilder = HttpUtil.preBuildHttpClient(NUM_THREADS, "netscape", true, -1, -1, null, -1, null);
        boolean proxyEnabled = ralsalorConf.getBooleanProperty("push.sms.proxy.enabled");
        if (proxyEnabled) {
            String proxyProtocol = ralsalorConf.getStringProperty("push.sms.proxy.protocol");
            String proxyHost = ralsalorConf.getStringProperty("push.sms.proxy.host");
            int proxyPort = ralsalorConf.getIntProperty("push.sms.proxy.port");
            String proxyUser = ralsalorConf.getStringProperty("push.sms.proxy.user");
            String proxyPassword = ralsalorConf.getStringProperty("push.sms.proxy.password");
            
            // An empty proxy user means the proxy is used without credentials
            if (proxyUser.isEmpty()){
                // Clearing the password along with the user leaves the null user check below as
                // the only switch for adding credentials.
                proxyUser = null;
                proxyPassword = null;
            }
            HttpHost proxyHttpHost = new HttpHost(proxyHost, proxyPort, proxyProtocol);
            clientBuilder.setProxy(proxyHttpHost);
            if (proxyUser != null) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                // The credentials are scoped to the proxy's host and port, so they are offered
                // only to that proxy.
                credentials.setCredentials(new AuthScope(proxyHttpHost), new UsernamePasswordCredentials(proxyUser, proxyPassword));
                clientBuilder.setDefaultCredentialsProvider(credentials);
            }
        }
        httpClient = clientBuilder.build();
    }
    
    @Override
    public Object createApplicationData(Object gatewayId) {
        // The application data is the gateway id string itself; a non-String argument fails this
        // cast with ClassCastException.
        return (String)gatewayId;
    }
    
    @Override
    protected void registerApplication(String applicationId, Object gatewayId) {
        String gwId = (String)gatewayId;
        SMSConfiguration smsConfig = SMSConfiguration.getInstance();
        // A missing configuration only warns and returns, leaving the application unmapped. An
        // unknown gateway throws instead.
        if (smsConfig == null) {
            logger.warn("registerApplication", "logger.smsConfigNull");
            return;
        }
        Gateway gateway = smsConfig.getGateway(gwId);
        if (gateway == null) {
            logger.error("registerApplication", "logger.smsConfigNull");
            throw new RuntimeException("Gateway '" + gwId + "' doesn't exist.");
        }
        
        // put returns the earlier gateway. Registering again on the same gateway keeps its sender.
        // Moving to another gateway detaches the application from the old sender, and that sender
        // is removed and destroyed if it reports true.
        String previousValue = applications.put(applicationId, gwId);
        if (previousValue != null) {
            logger.warn("registerApplication", "logger.appMediator", applicationId);
            if (!previousValue.equals(gwId)) {
                SMSSender oldSender = senders.get(previousValue);
                if (oldSender != null && oldSender.unregisterApplication(applicationId)) {
                    senders.remove(previousValue);
                    oldSender.destroy();
                }
            }
        }
        
        // Senders are created lazily, on the first application for a gateway.
        SMSSender sender = senders.get(gwId);
        if (sender == null) {
            sender = new SMSSender(this, gwId);
            senders.put(gwId, sender);
        }
        // This also runs on re-registration with the same gateway, so the sender sees the
        // application again.
        sender.registerApplication(applicationId);
    }

    @Override
    public synchronized void unregisterApplication(String applicationId) {
        // The mapping is removed first, so later sends for this application are dropped as having
        // no gateway.
        String gatewayId = applications.remove(applicationId);
        if (gatewayId != null) {
            SMSSender sender = senders.get(gatewayId);
            if(sender != null && sender.unregisterApplication(applicationId)) {
                senders.remove(gatewayId);
                sender.destroy();
        }
        }
        // The superclass cleanup runs even when the application was never mapped here.
        super.unregisterApplication(applicationId);
    }
    
    // =============== HANDLERS ===================
    
    @Override
    public void maintain() {
        // nothing to maintain for SMS
    }

    @Override
    protected void sendNotification(Notification notification) {
        SMSNotification smsNotification = (SMSNotification)notification;
        String gatewayId = applications.get(smsNotification.getApplicationId());
        if (gatewayId == null) {
            logger.info("sendNotification", 
                        "logger.gatewayNotSet", smsNotification.getApplicationId(), smsNotification.getToken(), smsNotification.getText());
            return;
        }
        // Simulation mode logs the gateway, token and text and never touches the sender.
        if(isSimulationMode()){
            logger.info("sendNotification",
                    "logger.skipSMSNotification", gatewayId, smsNotification.getToken(), smsNotification.getText() + smsNotification);
        }else{
            SMSSender sender = senders.get(gatewayId);
            if (sender != null) {
                sender.sendNotification(httpClient, smsNotification);
            } else {
                // Reached when the application has a gateway mapping but that gateway has no
                // sender.
                logger.warn("sendNotification", "logger.appNotRegistered", smsNotification.getApplicationId());
            }
        }
    }
}
