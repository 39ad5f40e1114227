/*
 * Dispatches Microsoft push notifications through one MPNSSender per application, kept in a map
 * that the mediator's lock guards. registerApplication builds a sender from a map of certificate
 * settings, and unregisterApplication removes and destroys it. sendNotification either sleeps for
 * a random simulated delay or passes each message to sendOrWait. sendOrWait loops while the shared
 * ServiceSemaphore allows sending and turns each sender result into a back-off kept in
 * serviceTimeoutSec. Every application of this mediator shares that back-off and that semaphore.
 */
package com.ralsalor.integration.notification.mpns;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.integration.notification.Dispatcher;
import com.ralsalor.integration.notification.Mediator;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.integration.notification.Notification;
import com.ralsalor.integration.notification.ServiceSemaphore;

import java.util.HashMap;
import java.util.Map;

public class MPNSMediator extends Mediator {

    private static final RalsalorServerLogger logger = new RalsalorServerLogger(MPNSMediator.class, RalsalorLogger.MessagesBundles.CORE);

    /**
     * The back-off starts at 60 seconds and is capped at one day, 60 * 60 * 24 = 86400 seconds.
     * NUM_THREADS goes to the base Mediator.
     */
    private static final int INITIAL_SERVICE_TIMEOUT_SEC = 60;
    private static final int MAX_WAIT_SERVICE_SEC = 60 * 60 * 24;
    private static final int NUM_THREADS = 10;

    /**
     * Current back-off, read and written only under the mediator's lock. A -1 result resets it to
     * 60, a quota hit doubles it, and a positive result replaces it with the suggested wait.
     */
    private int serviceTimeoutSec = INITIAL_SERVICE_TIMEOUT_SEC;

    private final ServiceSemaphore serviceSemaphore = new ServiceSemaphore(MAX_WAIT_SERVICE_SEC);

    private final Map<String, MPNSSender> senders = new HashMap<String, MPNSSender>();

    public MPNSMediator() {
        super(MediatorType.Microsoft, false, NUM_THREADS);
    }

    /**
     * The credentials are returned unchanged, so registerApplication receives them as
     * applicationData.
     */
    @Override
    public Object createApplicationData(Object credentials) {
        // TODO: Create a custem class ?
        return credentials;
    }

    @Override
    protected synchronized void registerApplication(String applicationId, Object applicationData) {
        String certificateAlias = null;
        String certificateAliasPassword = null;
        String certificateServiceName = null;

        // When applicationData is null, all three certificate settings stay null and a sender is
        // still created.
        if ( applicationData != null ){

        	// The credentials must be a HashMap of strings, and any other type fails the cast.
        	// Keys missing from the map give null settings.
        	@SuppressWarnings("unchecked")
        	HashMap<String, String> applicationDataMap = (HashMap<String, String>) applicationData;
        	certificateAlias = applicationDataMap.get("keyAlias");
        	certificateAliasPassword = applicationDataMap.get("keyAliasPassword");
        	certificateServiceName = applicationDataMap.get("serviceName");
        }

        MPNSSender sender  = new MPNSSender(this, certificateAlias, certificateAliasPassword, certificateServiceName, applicationId);
        // The map is keyed by application id, and sendOrWait finds the sender by that key.
        senders.put(applicationId, sender);
    }

    @Override
    public synchronized void unregisterApplication(String applicationId) {
        // A null id skips removing a sender but is still passed to the base class.
        if ( applicationId != null ) {
            MPNSSender sender = senders.get(applicationId);
            if ( null != sender ) {
                senders.remove(applicationId);
                sender.destroy();
            }
        }

        super.unregisterApplication(applicationId);
    }

    @Override
    public void maintain() {
        // do nothing
    }

    @Override
    public void sendNotification(Notification notification) {

        // In simulation mode nothing is sent. The call sleeps for a random delay between the
        // configured min and max for Microsoft, and an interrupt ends the sleep early.
        if ( isSimulationMode() ) {
            // Notification simulation is enabled, don't send the notification - return.
        	logger.info("sendNotification", "logger.skipPushNotification", notification);

            try {
            	// Return after a random delay
		        int min = Dispatcher.getInstance().getNotificationsSimulationManager().getMediatorManager(MediatorType.Microsoft).getMin();
		        int max = Dispatcher.getInstance().getNotificationsSimulationManager().getMediatorManager(MediatorType.Microsoft).getMax();
		        int delayTimeout = Dispatcher.getInstance().getNotificationsSimulationManager().getRandomDelayTimeout(min, max);
		        Thread.sleep(delayTimeout);
            } catch (InterruptedException ie) {
            	logger.debug(ie, "sendNotification", "Error while waiting the delay timeout before returning.");
            }

            return;
        }

        // Every notification given here must be an MPNSNotification. Each of its messages is sent
        // with the queue check turned on.
        for (MPNSMessage message: ((MPNSNotification)notification).getMessages()) {
            sendOrWait(message, true);
        }
    }

    void sendOrWait(MPNSMessage msg, boolean doQueueCheck) {

        MPNSSender sender;
        // Only the map lookup holds the lock, so sending does not block registration.
        synchronized (this) {
            sender = senders.get(msg.applicationId());
        }
        if ( sender != null ) {

            int sendAttemptResponse;
            boolean isClear = true;

            // The loop ends only on a -1 result or when the sender's queue is not clear. Results
            // of 0 or more pause and then try again.
            while (isClear) {
                if (serviceSemaphore.canSend()) {
                    // Service is ready to be used
                    if (doQueueCheck && !sender.isClear(msg)) {
                        // With doQueueCheck set, a message the sender is not clear for leaves the
                        // loop here without being sent.
                        isClear = false;
                        continue;
                    }
                    // Send request to the MPNS system
                    sendAttemptResponse = sender.sendAndVerify(msg);
                    /**
                     * Possible return values for this are:
                     * -1 -> The message is unrecoverable and will not be delivered
                     *  0 -> The service reached quota and temporarily suspended
                     * >0 -> The suggested wait time for the service to be used again (in seconds)
                     */
                    int timeoutSec;
                    synchronized (this) {
                        switch (sendAttemptResponse) {
                            case -1:
                                // -1 ends this message and resets the back-off to 60 for the next
                                // one.
                                serviceTimeoutSec = INITIAL_SERVICE_TIMEOUT_SEC;
                                isClear = false;
                                break;
                            case 0:
                                // Each quota hit doubles the back-off, for example 60, 120, 240
                                // seconds, up to MAX_WAIT_SERVICE_SEC.
                                serviceTimeoutSec = Math.min(serviceTimeoutSec * 2, MAX_WAIT_SERVICE_SEC);
                                break;
                            default:
                                // For example, a suggested wait of 30 sets the back-off to 30, and
                                // a later quota hit doubles it to 60.
                                serviceTimeoutSec = sendAttemptResponse;
                                break;
                        }
                        // The value is copied while the lock is held, so the pause below uses the
                        // value this attempt set.
                        timeoutSec = serviceTimeoutSec;
                    }
                    // setTimeout blocks for the whole pause, so it runs outside the lock that
                    // registration takes.
                    if (isClear) {
                        serviceSemaphore.setTimeout(timeoutSec);
                    }
                }
            }

        } else {
            logger.error("sendOrWait", "logger.mpnsNotRegistered", msg.applicationId());
            incrementMessageErrorsCount(msg.applicationId(), MediatorType.Microsoft.name(), msg.eventSourceId(), "appNotRegistered");
        }
    }

    /**
     * Deletes the device subscription stored under the given URI as its token.
     */
    void expiredSubscription(String uri) {
        logger.debug("sendAndVerify", "Dropping expired subscription " + uri);
        deleteDeviceSubscriptionByToken(uri);
    }

}
