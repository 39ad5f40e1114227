/*
 * Base for the target-specific senders. Subclasses pick the devices and call
 * sendNotificationToDevices once per batch. That method groups the devices into per-platform
 * notifications through NotificationFactory and dispatches them, sleeping whenever the dispatcher
 * reports a full queue. It returns the sum of the per-platform delay estimates. When message
 * status is enabled, it counts down outstanding batches per message id in
 * totalBatchesBeingProcessed, and after the last batch it merges every stored batch status into
 * one final document.
 */
package com.ibm.pushworks.server.cloudant;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.common.MessageStatus;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.PushServiceCloudantStore;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.core.PushServiceThreadPool;
import com.ibm.pushworks.server.core.PushServiceUtils;
import com.ibm.pushworks.server.entities.PushMessageStatus;
import com.ibm.pushworks.server.entities.PushResource;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.Dispatcher;
import com.ibm.pushworks.server.notification.Notification;
import com.ibm.pushworks.server.notification.NotificationFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CloudantNotificationSender {

	private static final PushWorksLogger logger = new PushWorksLogger(
			CloudantNotificationSender.class,
			BaseLogger.MessagesBundles.CORE);

	/**
	 * Maps a message id to its number of outstanding batches. This method decrements the count and
	 * removes the entry after the final batch; a missing key is treated as the final batch.
	 */
	public HashMap<String, Integer> totalBatchesBeingProcessed = new HashMap<String, Integer>();

	protected PushServiceCloudantStore cloudantStore;

	protected Dispatcher dispatcher;

	private String applicationId;
	
	protected PushServiceListener pushMessageListener;
	
	protected PushServiceThreadPool pushServiceThreadPool;
	
	public CloudantNotificationSender(PushServiceCloudantStore cloudantStore,Dispatcher dispatcher,PushServiceListener pushMessageListener, PushServiceThreadPool pushServiceThreadPool) {
		this.cloudantStore = cloudantStore;
		this.dispatcher = dispatcher;
		this.pushMessageListener = pushMessageListener;
		this.pushServiceThreadPool = pushServiceThreadPool;
	}
	
	public abstract NotificationSummary send(Message message,String applicationId,int batchSize,boolean messageStatusEnabled) throws PushWorksException;
	
	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	
	
	/**
	 * Throws when there are no devices and returns the summed delay estimate; the status
	 * bookkeeping runs only when messageStatusEnabled is true.
	 */
	protected long sendNotificationToDevices(String applicationId, Message message, List<NotificationDevice> notificationDevices,int batchNo,boolean messageStatusEnabled) throws PushWorksException
	{
		final String SOURCEMETHOD = "sendNotificationToDevices()";
		boolean sync = false;
		logger.entering(SOURCEMETHOD);
		long delayTimeoutInMillisecs = 0;

		// Ends up as the application id of the last dispatched notification and is passed to the
		// status update; it stays "" if no notification was built.
		String notificationId = "";
		if(notificationDevices!=null)
			logger.debug(SOURCEMETHOD, "Attempt sending notification to " + notificationDevices.size() + " devices");
		// Null and empty lists both throw instead of returning a zero delay.
		if ((notificationDevices == null) || (notificationDevices.isEmpty())) {
			logger.debug(SOURCEMETHOD, "There are no devices to send the notification");
			throw new PushWorksException("logger.noDevicesFound", new Object[0]);
		}

		Map<Platform, List<Notification>> notificationsByPlatform = new HashMap<Platform, List<Notification>>();
		//Check for gcm with sync mode in settings
		if(message.getSettings()!=null){
			Message.GCMSettings gcm = message.getSettings().gcm();
			// Only an explicit TRUE turns on sync; a null sync flag or missing gcm settings leave
			// the normal multicast builder in use.
			if(gcm !=null && gcm.getSync() != null && gcm.getSync()){
				sync =  true;
			}
		}
		if(sync)
			NotificationFactory.buildMulticastNotificationsForNotificationKey(notificationsByPlatform, notificationDevices, message);
		else
			NotificationFactory.buildMulticastNotifications(notificationsByPlatform, notificationDevices, message);

		for (Platform platform : notificationsByPlatform.keySet()) {
			List<Notification> notifications = notificationsByPlatform.get(platform);
			int numDevices = getNumDevices(notifications);
			logger.debug(SOURCEMETHOD, "Number of devices for the platform "+platform.getType()+" is " + numDevices);
			// Estimates are added across platforms, so two platforms with 500 ms each give 1000
			// ms.
			delayTimeoutInMillisecs += PushServiceUtils.getDelayTimeoutInMilliSecs(dispatcher, platform, numDevices);

			for (Notification notification : notifications) {
				notificationId=notification.getApplicationId();
				long queueFullDelayTimeout = dispatcher.sendNotification(notification,message.getMessageId(),message.getBatchNumber());

				// A positive return means the queue is full; this thread sleeps that many
				// milliseconds before dispatching the next notification, which paces the whole
				// batch.
				if (queueFullDelayTimeout > 0) {
					try {
						Thread.sleep(queueFullDelayTimeout);
					} catch (InterruptedException e) {
						// An interrupt during the sleep ends the batch, and the notifications left
						// in the loop are not sent.
						throw new RuntimeException(e);
					}
				}
			}
		}
		if (messageStatusEnabled){
			// Only a tracked message id stores this batch's status and lowers its count.
			if (totalBatchesBeingProcessed.containsKey(message.getMessageId())){
				logger.debug(SOURCEMETHOD, "updating the message with the status");
				cloudantStore.updateMessageStatus(notificationId,message.getMessageId(),batchNo,message);
				if (totalBatchesBeingProcessed.get(message.getMessageId()) !=null){
					Integer batchesBeingProcessed = totalBatchesBeingProcessed.get(message.getMessageId());
					logger.debug(SOURCEMETHOD, "Totalbatches being processed currently are "+batchesBeingProcessed);
					// Example: a count of 2 is lowered to 1, which is not final; the next batch
					// lowers it to 0, which triggers the final merge below.
					if (batchesBeingProcessed >=0){
						totalBatchesBeingProcessed.put(message.getMessageId(), (batchesBeingProcessed -1 ));
					}
				}
			}else{
				logger.debug(SOURCEMETHOD, "completed processing - no more batches to process");
			}
		
			logger.debug(SOURCEMETHOD,"current threads being processed is " + totalBatchesBeingProcessed.get(message.getMessageId()));
			logger.debug(SOURCEMETHOD,"total messages being processed at this time size is " + totalBatchesBeingProcessed.size());
		
			boolean finalBatch = false;
			// Final when the id is untracked or its count has reached exactly 0.
			if(!totalBatchesBeingProcessed.containsKey(message.getMessageId()) ||
					(totalBatchesBeingProcessed.get(message.getMessageId())==0)){
				finalBatch = true;
			}
			logger.debug(SOURCEMETHOD, "finalBatch is "+finalBatch);
			if (finalBatch){
				List<PushMessageStatus> pushMessageStatusList =  cloudantStore.getMessageStatus(applicationId,message.getMessageId());
				logger.debug(SOURCEMETHOD, "pushMessageStatusList "+pushMessageStatusList.size());
				PushMessageStatus finalPushMessageStatus = new PushMessageStatus();
				// Starts as COMPLETE and can only move to PROCESSINGFAILED in the loop below.
				MessageStatus finalStatus = MessageStatus.COMPLETE;
				Set<String> validUserIds = new HashSet <String>();
				Set<String> inValidUserIds = new HashSet <String>();
				for(int i=0;i<pushMessageStatusList.size();i++){
					try {
						PushMessageStatus pushMessageStatus = pushMessageStatusList.get(i);
						logger.debug(SOURCEMETHOD, "id of he push message status is " +pushMessageStatus.getDocId() +" batch number is "+pushMessageStatus.getBatchNumber());
						int batchNumber = pushMessageStatus.getBatchNumber();
						// The batch-0 document supplies the header fields: alert, application id,
						// message and message id. The other documents add their user lists and
						// status.
						if (batchNumber == 0){
							finalPushMessageStatus.setAlert(pushMessageStatus.getAlert());
							finalPushMessageStatus.setBatchNumber(0);
							finalPushMessageStatus.setApplicationId(pushMessageStatus.getApplicationId());
							finalPushMessageStatus.setMessage(pushMessageStatus.getMessage());
							finalPushMessageStatus.setMessageId(pushMessageStatus.getMessageId());
						}else{
							try {
								String additionalInfo = pushMessageStatus.getAdditionalInfo();
								if (additionalInfo != null){
									// additionalInfo is parsed as JSON whose "Success" and
									// "Failure" values are comma-separated strings. Splitting
									// trims the spaces around each comma, so "a, b" gives a and b.
									JSONObject additionInfoJson = (JSONObject)JSON.parse(additionalInfo);
									if (additionInfoJson.get("Success") != null){
										List<String> successUserList= Arrays.asList(((String)additionInfoJson.get("Success")).split("\\s*,\\s*"));
										validUserIds.addAll(successUserList);
									}
									if (additionInfoJson.get("Failure") != null){
										List<String> failureUserList= Arrays.asList(((String)additionInfoJson.get("Failure")).split("\\s*,\\s*"));
											inValidUserIds.addAll(failureUserList);
									}
								}
								MessageStatus batchStatus = pushMessageStatus.getStatus(); 
								//here - final status will be processing failed, complete or process
								if (batchStatus == MessageStatus.PROCESSINGFAILED || inValidUserIds.size() > 0 ){
									finalStatus = MessageStatus.PROCESSINGFAILED;
								}
								else if(inValidUserIds.size() == 0 && (finalStatus == MessageStatus.COMPLETE )){ 
									finalStatus = MessageStatus.COMPLETE;
								}
								else if((batchStatus == MessageStatus.PROCESSING) && !(finalStatus == MessageStatus.PROCESSINGFAILED)){ 
									finalStatus = MessageStatus.PROCESSING;
								}
								//else set the final status same as others are..means no change in final status
							}catch(Exception ex){
								// A document that fails to parse is skipped, and the remaining
								// documents are still merged.
								ex.printStackTrace();
							}
						}
						// The combined user lists and the status are written only while handling
						// the last document in the list.
						if(i == pushMessageStatusList.size()-1){
							finalPushMessageStatus.setAdditionalInfo(getUserIdJson(validUserIds,inValidUserIds).toString());
							if(finalStatus == MessageStatus.ACCEPTED){
								finalPushMessageStatus.setStatus(MessageStatus.ACCEPTED);
							}
							if(finalStatus == MessageStatus.COMPLETE){
								finalPushMessageStatus.setStatus(MessageStatus.COMPLETE);
							}
							if(finalStatus == MessageStatus.PROCESSING){
								finalPushMessageStatus.setStatus(MessageStatus.PROCESSING);
							}
							if(finalStatus == MessageStatus.PROCESSINGFAILED){
								finalPushMessageStatus.setStatus(MessageStatus.PROCESSINGFAILED);
							}
						}
					}catch(Exception ex){
						// Any other error on a document is logged, and the loop moves on to the
						// next one.
						logger.error("getMessageStatus","Exception eoccured "+ex.getMessage());
					}
				}
				// The entry is removed before saving, so a later batch for the same message id
				// finds no key and is treated as final again.
				totalBatchesBeingProcessed.remove(message.getMessageId());
				// The final document and every batch document are handed to the store together.
				cloudantStore.manageMessageStatusDocs(finalPushMessageStatus, merge(pushMessageStatusList));
				
				logger.debug(SOURCEMETHOD,"total threads size post removal " + totalBatchesBeingProcessed.size());
			}
		}

		logger.exiting(SOURCEMETHOD);
		return delayTimeoutInMillisecs;
	}

	/**
	 * Copies each list in order into one new list.
	 */
	private List<PushResource> merge(List<? extends PushResource>... resources){
		List<PushResource> merged = new ArrayList<PushResource>();
		for (List<? extends PushResource> resource: resources) {
			merged.addAll(resource);
		}
		return merged;
	}
	
	
	private String getUserIdJson(Set <String> validUserIds, Set <String> invalidUserIds )
			throws PushWorksException 
	{


		// A key is added only for a non-empty set, so two empty sets give "{}". Each value is the
		// set's toString form, for example "[u1, u2]".
		JSONObject res = new JSONObject();

		if ((validUserIds != null) && (validUserIds.size() > 0)) {
			res.put("Success", validUserIds.toString());
		}
		if ((invalidUserIds != null) && (invalidUserIds.size() > 0)) {
			res.put("Failure", invalidUserIds.toString());
		}

		logger.debug("getUserIdJson()",res.toString());
		return res.toString();
	}

	/**
	 * A single notification can cover many devices, so the per-notification counts are summed
	 * rather than the list size being used.
	 */
	private int getNumDevices(List<Notification> notifications) {
		int numDevices = 0;
		for (Notification notification : notifications) {
			numDevices += notification.getNumDevices();
		}
		return numDevices;
	}

}
