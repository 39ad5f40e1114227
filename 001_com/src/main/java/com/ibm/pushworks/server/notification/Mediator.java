package com.ibm.pushworks.server.notification;

import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.PushServiceImpl;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.core.api.PushConfig;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.entities.PushDevice;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.persistence.PushMessagePersistence;
import com.ibm.pushworks.server.report.PushReportsService;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The base class for all mediator classes, the class represents a connection to the back end service, each mediator is responsible for handling its platform's send requests along with registering/unregistering environments.
 * This is an abstract class and must be extended by a specific mediator that handles the specific requirements of a given back end service.
 */
public abstract class Mediator {
    private static final PushWorksLogger logger = new PushWorksLogger(Mediator.class, BaseLogger.MessagesBundles.CORE);
    /**
     * The configuration key of the maximum number of messages that can be accumulated in the {@link BlockingQueue}.
     */
    private static final String MAX_QUEUE_LENGTH_PARAM = "pw.internalQueue.maxLength"; //Number of Messages

    /** The ThreadPool used for sending the push notifications (asynchronously) */
    private ExecutorService threadPool;

    /** The blockingQueue used internally for the threadpool, the queue size is limited */
    private BlockingQueue<Runnable> blockingQueue;

    /** The max queue length */
    private int maxQueueLength;

    /** The queue full delay timeout */
    private volatile long fullQueueDelayTimeout;

    /** The Reports service */
    private PushReportsService reportService= null;

    /** The instance of the {@link PushServiceImpl} */
    private PushServiceImpl pushService= null;

    /** The push message persistence */
    private PushMessagePersistence pushMessagePersistence= null;

    /** The push configuration */
    protected PushConfig pushConfig= null;

    /** The project local object from the context related to the working thread */
    protected Object  projectLocal= null;
    
    /** The authenticationContext object from the context related to the working thread */
    protected Object authenticationContext= null;

    //------------------------------------ Lifecycle API ---------------------------------------------------------------------------

    /**
     * The constructor of the class; the mediator configuration is read and sets the appropriate instance fields of the mediator.
     *
     * @param pushService - the instance of {@link PushServiceImpl}.
     */
    protected Mediator(PushServiceImpl pushService)
    {
        this.pushService= pushService;
        this.pushConfig= pushService.getConfig();
        this.reportService= pushService.getReportsService();
        this.pushMessagePersistence = pushService.getPushMessagePersistence();
        // The configured length must be positive, because LinkedBlockingQueue rejects zero or less
        // with IllegalArgumentException.
        maxQueueLength	= pushConfig.getInt(MAX_QUEUE_LENGTH_PARAM);

        // preparing a threadpool with the size of the number of threads
        blockingQueue	= new LinkedBlockingQueue<Runnable>(maxQueueLength);
        // Core and maximum size are equal, so the pool is fixed at getMaxThreads() threads and
        // extra tasks wait in the bounded queue. Once the queue is full, submit throws
        // RejectedExecutionException. getMaxThreads runs inside this superclass constructor,
        // before subclass fields are initialized, so it must not depend on them.
        threadPool		= new ThreadPoolExecutor(getMaxThreads(), getMaxThreads(), 0L, TimeUnit.MILLISECONDS, blockingQueue, new ThreadFactory()
        {
            // Threads are named per platform and numbered from 1 in creation order.
            private int count; public Thread newThread(Runnable r) { return new Thread(r, getPlatform() +"-pool-"+ ++count); }
        });
    }

    /**
     * Abstract method for getting the maximum number of allowed connections to the back end.
     * @return the max number of connection.
     */
    public abstract int getMaxConnections();

    /**
     * Abstract method for getting the maximum number of working threads that are used to send notifications to the service provider.
     * @return the max number of allowed threads that are concurrently sending notifications to the service provider.
     */
    protected abstract int getMaxThreads();

    /**
     * The remaining capacity of the internal blocking queue.
     */
    public long getBlockingQueueRemainingLength()
    {
        // Counts free queue slots, not idle threads.
        return blockingQueue.remainingCapacity();
    }

    //------------------------------------ Send Notifications API -----------------------------------------------------------------------------

    /**
     * Adds a new notification to the working queue of the mediator.
     *
     * @param notification - The {@link Notification} object to send; contains the notifications payload.
     * @param messageId - The ID of the message
     * @return the delay timeout that must be applied when sending new notification that relates to the same environment as the given <code>notification</code>; 0 if the notifications are disabled for the environment.
     */
    public long submitNotification(final Notification notification, final String messageId, final int batchNumber)
    {
        // Notifications for disabled environments are dropped here: nothing is queued and 0 is
        // returned.
        if (this.pushService.getDispatcher().isNotificationsEnabledFor(notification.getEnvironmentId())){
            // add thread to the thread pool blocking queue and send the notification
            final PushServiceListener listener= pushService.getPushServiceListener();
            // The context is captured on the caller's thread so the worker thread can restore it.
            final Object taskProjectLocal = listener==null ? null : listener.getProjectLocal();
            final Object taskAuthenticationContext = listener==null ? null : listener.getAuthenticationContext();
            projectLocal  = taskProjectLocal;
            authenticationContext = taskAuthenticationContext;
            try{
                // submit returns a Future that is discarded, so task failures surface only through
                // the catch inside run.
                threadPool.submit(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            //If exists we use the listener to switch to the correct environment context.
                            if (listener != null){
                                // Restores the caller's context on the pool thread before sending.
                                listener.setProjectLocalAndAuthenticationContext(taskProjectLocal, taskAuthenticationContext);
                            }

                            // The send is timed, and its duration feeds the delay estimate for
                            // later submissions.
                            long startTimeStamp= System.currentTimeMillis();
                            sendNotification(notification);
                            long endTimeStamp= System.currentTimeMillis();
                            fullQueueDelayTimeout= getQueueFullDelayTimeout(startTimeStamp, endTimeStamp);
                        } catch (Throwable th) { // catches any uncaught exception
                            logger.error(th, "submitNotification", "logger.submitNotificationFailed");
                        } finally {
                            if (listener != null){
                                // Cleared so a reused pool thread does not carry this task's
                                // context into the next task.
                                listener.clearContext();
                            }
                        }
                    }
                });
            }catch(RejectedExecutionException e){
                // With a full queue, the notification is dropped after logging. It is not retried
                // here.
                logger.error(e, "submitNotification", "logger.addNotificationToQueueFailed", getPlatform(), e.getMessage());
            }
            // The returned delay is the one computed by the last finished send on this mediator,
            // not by this notification. It is 0 until any send finishes.
            return fullQueueDelayTimeout;
        } else {
            logger.debug("submitNotification", "The message was not sent as the notifications are disabled for the environment " + notification.getEnvironmentId());
            return 0L;
        }
    }

    /**
     * Sends the given {@link Notification} to the push service.
     *
     * @param notification The {@link Notification} object to send.
     */
    protected abstract void sendNotification(Notification notification);

    //------------------------------------ Register/Unregister Environments services ---------------------------------------------------------------------------------

    /**
     * Registers the given environment with the given credentials.
     * It is assumed that each mediator can maintain credentials per environment. So an existing implementation is assumed to already
     * support multiple accounts on the same provider.
     */
    public void register(String environmentId, PushEnvironmentInfo credentials)
    {
        registerEnvironment(environmentId, credentials);
    }

    /**
     * Unregisters the given environment.
     * @param environmentId - The environment id of the environment to unregister.
     */
    public void unregister(String environmentId)
    {
        unregisterEnvironment(environmentId);
    }

    /**
     * Get all registered environments.
     * @return A collection of all environment IDs that are registered to the given mediator.
     */
    public abstract Collection<String> getRegisteredEnvironments();

    /**
     * @return the platform that is being served by this mediator.
     */
    public abstract Platform getPlatform();

    /**
     * An internal command on the particular mediator, allowing it to maintain its connections or perform house keeping.
     */
    public abstract void maintain();

    /**
     * Registers the given environment with the given credentials, if the environment was already registered then the implementation of this abstract method should
     * unregister and register again the environment using the new credentials.
     * @param environmentId - The environment ID of the registered environment
     * @param credentials - The new credentials to register with.
     */
    protected abstract void registerEnvironment(String environmentId, PushEnvironmentInfo credentials);

    /**
     * Unregisters the given environment.
     * @param enviromnetId - The ID of the environment to unregister.
     */
    protected abstract void unregisterEnvironment(String enviromnetId);


    //------------------------------------ helper methods ---------------------------------------------------------------------------

    /**
     * Get the maximum time the caller should wait before being allowed to resume sending messages.
     * The delay is based on the remaining capacity of the internal queue relative to maxQueueLength (which is configuration based).
     *
     * @param startTimeStamp - The time in milliseconds when the operation prior to this call has started.
     * @param endTimeStamp - The time in milliseconds when the operation prior to this call has finished.
     * @return The maximum time in milliseconds the caller should wait before being allowed to resume sending messages.
     */
    private long getQueueFullDelayTimeout(long startTimeStamp, long endTimeStamp)
    {
        long deltaTime= (endTimeStamp - startTimeStamp);
        int remainingQueueCapacity= blockingQueue.remainingCapacity();
        // Example: maxQueueLength 1000 with 200 free slots gives 0.2, so a 50 ms send yields a 250
        // ms delay.
        // A full queue counts as one free slot, so the delay stays finite.
        double remainingCapacityRelative= Math.max(remainingQueueCapacity, 1) / (1.0 * maxQueueLength);
        // More than half free means no delay. Exactly half free gives twice the send time.
        if (remainingCapacityRelative > 0.5){ // half is still good
            return 0L; // don't delay, really no need
        }
        return (long)(deltaTime / remainingCapacityRelative);
    }


    /**
     * Updates subscriptions in the DB.
     * Replaces the given <code>oldToken</code> with the <code>newToken</code> in all the devices that have the <code>oldToken</code>.
     * @param oldToken - The token to be updated.
     * @param newToken - The new token to replace the <code>oldToken</code> with.
     */

    protected void updateDeviceSubscriptionByToken(String oldToken, String newToken)
    {
        // An empty result leaves everything unchanged.
        List<PushDevice> oldTokenDevices = pushService.getDevicesByToken(oldToken);
        // Each device is saved separately, so a failure partway leaves the earlier devices already
        // on the new token.
        for (PushDevice device : oldTokenDevices) {
            device.setToken(newToken);
            pushService.updateDevice(device.getEnvironmentId(), device, true);
        }
    }

    /**
     * Delete the subscription.
     */
    protected void deleteDeviceSubscriptionByToken(String token)
    {
        // Delegates to the push service. The mediator keeps no device state itself.
        getPushService().deleteDeviceByToken(token);
    }

    /**
     * This method increments the number of messages sent associated to a specific tagId and platform in the reports DB table.
     * @param applicationId The ID of the push service.
     * @param tagId The ID of the tag.
     */
    public void incrementMessageSentCount(String applicationId, String tagId)
    {
        // Without a tag, nothing is counted.
        if (tagId != null){
            reportService.incrementCount(applicationId, getPlatform().getType(), tagId);
        }
    }

    /**
     * This method increments the number of errors associated to a specific tagId and platform in the reports DB table.
     * @param applicationId The ID of the push service.
     * @param tagId The ID of the tag.
     * @param errorType The type of the error as appears in PushReportsErrorType.
     */
    public void incrementMessageErrorsCount(String applicationId, String tagId, String errorType)
    {
        // Without a tag, no error is counted.
        if (tagId != null){
            reportService.incrementErrorsCount(applicationId, getPlatform().getType(), tagId, errorType);
        }
    }

    /**
     * This method increments the number of errors associated to a specific tagId and platform in the reports DB table.
     * @param applicationId The ID of the push service.
     * @param tagId The ID of the tag.
     * @param errorType The type of the error as appears in PushReportsErrorType.
     * @param incrementCount The value of the increment.
     */
    public void incrementMessageErrorsCount(String applicationId, String tagId, String errorType, int incrementCount)
    {
        // Without a tag, no error is counted, whatever incrementCount is.
        if (tagId != null){
            reportService.incrementErrorsCount(applicationId, getPlatform().getType(), tagId, errorType, incrementCount);
        }
    }


    /**
     * If the simulation works this method is called to send notification or start simulation.
     * The method waits delay time chosen in the randomly way between the min value and the max value of the platform's simulation settings in {@link NotificationsSimulationManager}.
     * This method is called only during the simulation process.
     */
    protected void sendSimulatorNotification(Notification notification)
    {
        // Logs the notification instead of contacting the provider.
        logger.info("sendNotification", "logger.skipPushNotification", notification);
        //In the simulation we wait for a random delay in the range min to max; the delay is chosen per dispatch.
        try{
            NotificationsSimulationManager mgr= this.pushService.getNotificationsSimulationManager();
            // min and max come from this platform's simulation settings.
            int min= mgr.getMediatorManager(this.getPlatform()).getMin();
            int max= mgr.getMediatorManager(this.getPlatform()).getMax();
            int delayTimeout= mgr.getRandomDelayTimeout(min, max);
            // Blocks the pool thread, so simulated delays limit throughput the same way real sends
            // do.
            Thread.sleep(delayTimeout);
        }catch(InterruptedException e){
            // An interrupt ends the wait early and is logged. The method then returns normally.
            logger.debug(e, "sendSimulatorNotification", "Error while waiting the delay timeout before returning.");
        }
    }

    /**
     * This method increments the number of sent messages in the DB table.
     * @param serviceId    The ID of the push service.
     * @param nid       The ID of the notification that was sent.
     * @param numTargets the number of targets that were sent to in the given batch.
     */
    public void incrementNumTargetDispatched(String serviceId, String nid, int numTargets, int batchNumber)
    {
        // Delegates to the message persistence. The mediator keeps no count itself.
        pushMessagePersistence.incrementNumTargetDispatched(serviceId, nid, numTargets, batchNumber);
    }

    /**
     * This method updates the number of failed messages in the DB table.
     * @param serviceId  The ID of the push service.
     * @param nid     The ID of the notification that was sent.
     * @param numTargets  the number of targets that were sent to in the given batch.
     */
    public void incrementMessageDeliveryFailed(String serviceId, String nid, int numTargets, int batchNumber)
    {
        pushMessagePersistence.incrementMessageDeliveryFailed(serviceId, nid, numTargets, batchNumber);
    }

    /**
     * Returns the instance of PushServiceImpl
     * @return The instance of the {@link PushServiceImpl}
     */
    public PushServiceImpl getPushService() {
        return pushService;
    }
}
