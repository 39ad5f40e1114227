/*
 * Sends a message to the devices stored for each platform the message targets, by splitting each
 * platform's device id range into fixed-size windows and queueing one task per window on the
 * shared thread pool. send reads count, min id and max id per platform from the Cloudant store. It
 * adds up device counts and per-platform delay estimates, and returns them as a
 * NotificationSummary without waiting for the queued work. Each task reinstalls the caller's
 * listener context on its worker thread, loads the devices whose ids fall in its window, and hands
 * them to the inherited sendNotificationToDevices.
 */
package com.ibm.pushworks.server.cloudant;

import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.PushServiceCloudantStore;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.core.PushServiceThreadPool;
import com.ibm.pushworks.server.core.PushServiceUtils;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.Dispatcher;

import java.util.List;

public class CloudantPlatformNotificationSender extends CloudantNotificationSender {
    private static final PushWorksLogger logger = new PushWorksLogger(CloudantPlatformNotificationSender.class, BaseLogger.MessagesBundles.CORE);
    
    public CloudantPlatformNotificationSender(PushServiceCloudantStore cloudantStore, Dispatcher dispatcher, 
            PushServiceListener pushMessageListener, PushServiceThreadPool pushServiceThreadPool) {
        super(cloudantStore, dispatcher, pushMessageListener, pushServiceThreadPool);
    }

    @Override
    public NotificationSummary send(Message message, String applicationId, int batchSize, boolean messageStatusEnabled) throws PushWorksException {      
        int totalDevices = 0;
        long delayTimeout = 0;
        List<String> platforms = message.getTarget().getPlatforms();
        int batchNumber = 1;
        for(String platformName : platforms) {
            // Enum valueOf throws IllegalArgumentException for a name that is not a Platform
            // constant, which ends the whole send before later platforms are handled.
            Platform platform = Platform.valueOf(platformName);
            PushServiceCloudantStore.CloudantStatsObject stats = cloudantStore.getPlatformStats(applicationId, platform);
            int numDevices = (int)stats.getCount();
            // A platform with no devices adds nothing to the totals and queues no window, but
            // still advances batchNumber below.
            if(numDevices > 0){
                totalDevices += numDevices;
                // Delay estimates are summed across platforms, so the summary carries the total
                // expected dispatch time for all of them.
                delayTimeout += PushServiceUtils.getDelayTimeoutInMilliSecs(dispatcher, platform, numDevices);
                long minId = (long)stats.getMin();
                long maxId = (long)stats.getMax();
                int splitSize = batchSize;
                // Windows are inclusive on both ends and the stride must be positive for the loop
                // to advance; with min 1, max 250 and batch size 100 this queues [1,100],
                // [101,200] and [201,300], the last reaching past maxId.
                for(long i = minId; i <= maxId ; i+=splitSize){
                    long beginId = i;
                    long endId = i+splitSize-1;
                    submitSendMessageBatch(applicationId, platform, beginId, endId, message, batchNumber, messageStatusEnabled);
                }
            }
            // The number advances once per platform, so every window of one platform is sent with
            // the same batch number.
            batchNumber++;
        }
        // Returns as soon as all windows are queued; the counts describe what was scheduled, not
        // what was delivered.
        return new NotificationSummary(delayTimeout, totalDevices);
    }
        
    private void submitSendMessageBatch(final String applicationId, final Platform platform,  final long beginId, final long endId, 
            final Message message, final int batchNumber, final boolean messageStatusEnabled){
        final PushServiceListener listener = pushMessageListener;
        // Context is read here on the calling thread so the worker, which runs later on another
        // thread, can install it before touching the store.
        final Object projectLocal = (listener == null)? null : listener.getProjectLocal();
        final Object authenticationContext = (listener == null)? null : listener.getAuthenticationContext();
        
        logger.debug("submitSendMessageBatch()","The platform based send with beginId "+beginId + " and endId "+ endId);
        pushServiceThreadPool.submit(
                new Runnable(){
                    public void run(){
                        try{
                            if(listener != null){
                                listener.setProjectLocalAndAuthenticationContext(projectLocal, authenticationContext);
                            }
                            // Ids inside a window may be sparse, so a window can yield fewer than
                            // batchSize devices or none, in which case nothing is sent.
                            List<NotificationDevice> notificationDevices = cloudantStore.getNotificationDevices(applicationId, platform, beginId, endId);
                            if(notificationDevices!=null && notificationDevices.size()>0){                                        
                                sendNotificationToDevices(applicationId, message, notificationDevices, batchNumber, messageStatusEnabled);
                            }
                        }catch(Throwable th){
                            // Failures are only logged; send has already returned its summary, so
                            // the caller never sees them.
                            logger.error(th, "submitNotification", "logger.submitNotificationFailed");
                        }finally{
                            if(listener != null){
                                // Cleared in finally so a pooled thread does not carry this
                                // project's context into the next task it runs.
                                listener.clearContext();
                            }
                        }
                    }
                });
    }
}
