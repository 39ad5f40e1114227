/*
 * Sends a message to the devices subscribed to any of its tag names, deduplicated so a device in
 * several tags gets it once per window. send first returns an empty summary when there are no tags
 * or no tag has devices. It then derives one id range from the tag stats and queues one window per
 * batchSize ids on the thread pool. Each queued task queries every tag for its window and merges
 * the results in a HashSet before calling the inherited sendNotificationToDevices. The listener's
 * project-local and authentication context is captured on the calling thread and reinstalled and
 * cleared on the worker thread.
 */
package com.ibm.pushworks.server.cloudant;

import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.core.PushServiceCloudantStore;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.core.PushServiceThreadPool;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.Dispatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CloudantTagNotificationSender extends CloudantNotificationSender {
    private static final PushWorksLogger logger = new PushWorksLogger(CloudantTagNotificationSender.class, BaseLogger.MessagesBundles.CORE);
    
    public CloudantTagNotificationSender(PushServiceCloudantStore cloudantStore, Dispatcher dispatcher, 
            PushServiceListener pushMessageListener, PushServiceThreadPool pushServiceThreadPool) {
        super(cloudantStore, dispatcher, pushMessageListener, pushServiceThreadPool);
    }

    @Override
    public NotificationSummary send(Message message, String applicationId, int batchSize, boolean messageStatusEnabled) throws PushWorksException {
        Message.Target target = message.getTarget();
        // Three paths give a zero summary: the target has no tag names, the list is empty, or no
        // tag has any device.
        if(target.hasTagNames()){
            if(target.getTagNames().isEmpty()){
                return new NotificationSummary(0,0); //Dispatched to zero devices as no tags
            }
            boolean hasDevices = false;
            long numDevicesToReport = 0;
            List<String> tagNames = message.getTarget().getTagNames();
            // Stops at the first tag with devices, so the reported count is that tag's count
            // alone; with tags A, B and C counting 0, 40 and 70, the summary reports 40.
            for(String tagName : tagNames) {
                PushServiceCloudantStore.CloudantStatsObject stats = cloudantStore.getTagStats(applicationId, tagName);
                long count = (long)stats.getCount();
                if(count >0){
                    hasDevices = true;
                    numDevicesToReport = count; //Dispatched to these many number of devices;
                    break;
                }
            }
            if(!hasDevices){
                return new NotificationSummary(0,0); //Dispatched to zero devices as no tags
            }
            
            // Both bounds start at 0; the min only moves when a tag reports a negative min, and
            // the max becomes the largest max of all tags.
            long min = 0;
            long max = 0;
            
            for(String tagName : tagNames) {
                PushServiceCloudantStore.CloudantStatsObject stats = cloudantStore.getTagStats(applicationId, tagName);
                if(min > stats.getMin()){
                    min = (long)stats.getMin();
                }
                if (max < stats.getMax()){
                    max = (long)stats.getMax();
                }
            }

            int splitSize = batchSize;
            int batchNumber = 1;
            // Windows are inclusive on both ends; with min 0, max 250 and batch size 100, ranges
            // [0,99], [100,199] and [200,299] are queued.
            for(long i = min; i <= max ; i+=splitSize){
                long beginId = i;
                long endId = i+splitSize-1;
                // batchNumber is not advanced in this loop, so every window is submitted as batch
                // 1.
                logger.debug("send()", "batchNumber is " +batchNumber);
                submitSendMessageBatch(applicationId, beginId, endId, message, batchNumber, messageStatusEnabled);
            }
            // Delay is always 0 for tag sends; only the device count from the stats scan is
            // reported.
            return new NotificationSummary(0, (int)numDevicesToReport);
        } else{
            return new NotificationSummary(0,0); //Dispatched to zero devices as no tags
        }
    }
        
    private void submitSendMessageBatch(final String applicationId, final long beginId, final long endId, 
            final Message message, final int batchNumber, final boolean messageStatusEnabled){
        final PushServiceListener listener = pushMessageListener;
        // Context is read on the calling thread because the task runs later on a pool thread that
        // does not have it.
        final Object projectLocal = (listener == null)? null : listener.getProjectLocal();
        final Object authenticationContext = (listener == null)? null : listener.getAuthenticationContext();
        
        logger.debug("submitSendMessageBatch()","The tag based send with beginId "+beginId + " and endId "+ endId);
        pushServiceThreadPool.submit(
               new Runnable(){
                   public void run(){
                       try{
                           if(listener != null){
                               listener.setProjectLocalAndAuthenticationContext(projectLocal, authenticationContext);
                           }
                           //To dedup, we do HashSet while dispatching. All tags in a message would be dispatched in the same batch.
                           Set<NotificationDevice> notificationBatch = new HashSet<NotificationDevice>();
                           // Each tag is queried with the same id window, so all tags of the
                           // message for one window are handled in one task and merged before
                           // sending.
                           for(String tagName : message.getTarget().getTagNames()) {
                               List<NotificationDevice> notificationDevices = cloudantStore.getNotificationDevices(applicationId, tagName, beginId, endId);
                               // How duplicates collapse depends on how NotificationDevice defines
                               // equality and hashing.
                               notificationBatch.addAll(notificationDevices);
                           }
                           if(notificationBatch!=null && notificationBatch.size()>0){
                               // Copied into a list because the send method takes a List; the
                               // order comes from the HashSet and is not defined.
                               List<NotificationDevice> notBatchAsList = new ArrayList<NotificationDevice>();
                               notBatchAsList.addAll(notificationBatch);
                               logger.debug("submitSendMessageBatch()","The number of devices for tag based notification to dispatch is "+notBatchAsList.size());
                               sendNotificationToDevices(applicationId, message, notBatchAsList, batchNumber, messageStatusEnabled);
                           }
                       }catch(Throwable th){
                           // Errors are logged only; the summary was already returned to the
                           // caller of send.
                           logger.error(th, "submitSendMessageBatch", "logger.submitNotificationFailed");
                       }finally{
                           if(listener != null){
                               // Cleared in finally so the pool thread does not keep this context
                               // for its next task.
                               listener.clearContext();
                           }
                       }
                   }
                });
    }
}
