/*
 * Sends a message to the devices of an explicit list of user ids, in chunks of batchSize users run
 * on the shared thread pool. send records the chunk count for the message id in the inherited
 * totalBatchesBeingProcessed map, then queues one BatchedSender per chunk and returns at once.
 * Each BatchedSender reinstalls the caller's listener context, loads the chunk's devices from the
 * Cloudant store and, when message status is enabled, first writes a PROCESSING status record
 * listing users with and without devices. It then passes the devices to the inherited
 * sendNotificationToDevices and clears the context.
 */
package com.ibm.pushworks.server.cloudant;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.common.MessageStatus;
import com.ibm.pushworks.server.core.PushServiceCloudantStore;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.core.PushServiceThreadPool;
import com.ibm.pushworks.server.entities.PushMessageStatus;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.Dispatcher;
import com.ibm.pushworks.server.notification.persistence.PushMessageBuilder;

import java.util.ArrayList;
import java.util.List;

public class CloudantUserNotificationSender extends CloudantNotificationSender {
    private static final PushWorksLogger logger = new PushWorksLogger(CloudantUserNotificationSender.class, BaseLogger.MessagesBundles.CORE);

    public CloudantUserNotificationSender(PushServiceCloudantStore cloudantStore, Dispatcher dispatcher, PushServiceListener pushMessageListener,
            PushServiceThreadPool pushServiceThreadPool) {
        super(cloudantStore, dispatcher, pushMessageListener, pushServiceThreadPool);
    }

    @Override
    public NotificationSummary send(Message message, String applicationId, int batchSize, boolean messageStatusEnabled) throws PushWorksException {
        int totalDevices = 0;
        long delayTimeout = 0;
        List<String> userIds = message.getTarget().getUserIds();
        // No user ids means no batches, no entry in the batch map and a zero summary.
        if (userIds.size() == 0) {
            return new NotificationSummary(0, 0); // Dispatched to zero devices as no userIds
        }
        logger.debug("send()", "userId size is " + userIds.size());
        // The reported device count is fixed at 1 for any non-empty user list and the delay stays
        // 0; the real device count is only known inside the batches.
        totalDevices = 1;
        final PushServiceListener listener = pushMessageListener;
        // Captured once on the calling thread and shared by every batch, since the pool threads do
        // not have this context.
        final Object projectLocal = (listener == null) ? null : listener.getProjectLocal();
        final Object authenticationContext = (listener == null) ? null : listener.getAuthenticationContext();

        int splitSize = batchSize;
        int minId = 0;
        int maxId = userIds.size();
        int batchNumber = 1;
        // Ceiling division: 250 users with batch size 100 gives (250 + 99) / 100 = 3 batches.
        int totalBatchSize = (maxId + splitSize - 1) / splitSize;
        // Stored before any batch is queued, so the count is present by the time the first batch
        // can run.
        totalBatchesBeingProcessed.put(message.getMessageId(), totalBatchSize);
        // Ranges are half-open: 250 users with batch size 100 give [0,100), [100,200) and
        // [200,250), the last end clamped to the list size.
        for (int i = minId; i < maxId; i += splitSize) {
            logger.debug("send()", "Start of thread processing");
            int beginId = i;
            int endId = i + splitSize;
            if (endId > userIds.size()) {
                endId = userIds.size();
            }

            // subList is a view over userIds, so that list must not be structurally changed while
            // queued batches still read it.
            List<String> subList = userIds.subList(beginId, endId);
            logger.debug("send()",
                    "Send the message by UserId for beginId " + beginId + " and endId " + endId + " and the size of sublist is " + subList.size());
            // The same Message instance goes to every batch, so after the loop it holds the last
            // batch's number; each BatchedSender also keeps its own number.
            message.setBatchNumber(batchNumber);
            pushServiceThreadPool.submit(new BatchedSender(applicationId, subList, message, listener, projectLocal, authenticationContext, batchNumber,
                    messageStatusEnabled));
            batchNumber++;

        }
        return new NotificationSummary(delayTimeout, totalDevices);
    }

    /**
     * Runnable for one chunk of user ids; it holds copies of the references it needs so it can run
     * later on a pool thread.
     */
    class BatchedSender implements Runnable {
        private String applicationId;
        private List<String> userList;
        private PushServiceListener listener;
        private Object projectLocal;
        private Object authenticationContext;
        private Message message;
        private int batchNumber;
        private boolean messageStatusEnabled;

        public BatchedSender(String applicationId, List<String> userList, Message message, PushServiceListener listener, Object projectLocal,
                Object authenticationContext, int batchNumber, boolean messageStatusEnabled) {
            this.applicationId = applicationId;
            this.userList = userList;
            this.message = message;
            this.listener = listener;
            this.projectLocal = projectLocal;
            this.authenticationContext = authenticationContext;
            this.batchNumber = batchNumber;
            this.messageStatusEnabled = messageStatusEnabled;
        }

        /**
         * Builds a JSON object whose "Success" and "Failure" values are the lists' toString text,
         * such as {"Success":"[u1, u2]","Failure":"[u3]"}; a null or empty list leaves its key
         * out, so two empty lists give "{}".
         */
        private String getUserIdJson(List<String> validUserIds, List<String> invalidUserIds) throws PushWorksException {
            JSONObject res = new JSONObject();
            if (validUserIds != null && validUserIds.size() > 0)
                res.put("Success", validUserIds.toString());
            if (invalidUserIds != null && invalidUserIds.size() > 0)
                res.put("Failure", invalidUserIds.toString());
            logger.debug("getUserIdJson()", res.toString());
            return res.toString();

        }

        public void run() {
            try {
                if (listener != null) {
                    listener.setProjectLocalAndAuthenticationContext(projectLocal, authenticationContext);
                }
                // Looks up devices for all users of this chunk in one store call.
                List<NotificationDevice> notificationDevices = cloudantStore.getNotificationDevicesByUser(applicationId, userList);
                logger.debug("BatchedSender.run", "notification device " + (notificationDevices == null ? 0 : notificationDevices.size()));
                // A chunk with no devices writes no status record and sends nothing.
                if (notificationDevices != null && notificationDevices.size() > 0) {
                    PushMessageStatus pushMessageStatus = null;
                    if (messageStatusEnabled) {
                        PushMessageBuilder pmb = new PushMessageBuilder();
                        pmb.setApplicationId(applicationId);
                        pmb.setMessage(message);
                        pushMessageStatus = pmb.buildMessageStatus();
                        pushMessageStatus.setStatus(MessageStatus.PROCESSING);
                        pushMessageStatus.setMessageId(message.getMessageId());
                        logger.debug("BatchedSender", "message ID is " + message.getMessageId());
                        pushMessageStatus.setBatchNumber(batchNumber);

                        // Holds the owner of each device, so a user with two devices appears
                        // twice.
                        List<String> validUserList = new ArrayList<String>();
                        for (int i = 0; i < notificationDevices.size(); i++) {
                            validUserList.add(notificationDevices.get(i).getUserId());
                        }

                        // Copied so removeAll does not change the subList view, and with it the
                        // caller's list; with chunk [a, b, c] and devices for a, a and c, the
                        // invalid list is [b].
                        List<String> invalidUserList = new ArrayList<String>(userList);
                        invalidUserList.removeAll(validUserList);
                        pushMessageStatus.setAdditionalInfo(getUserIdJson(validUserList, invalidUserList));

                        // The status record is stored before sending, so it exists while this
                        // batch is being delivered.
                        cloudantStore.create(pushMessageStatus);
                        message.setBatchNumber(batchNumber);
                    }
                    sendNotificationToDevices(applicationId, message, notificationDevices, batchNumber, messageStatusEnabled);
                }
            } catch (Throwable th) {
                // Errors are logged only; send has already returned to its caller.
                logger.error(th, "run()", "logger.submitNotificationFailed");
            } finally {
                if (listener != null) {
                    // Cleared in finally so the pool thread does not carry this context into its
                    // next task.
                    listener.clearContext();
                }
            }
        }
    }
}
