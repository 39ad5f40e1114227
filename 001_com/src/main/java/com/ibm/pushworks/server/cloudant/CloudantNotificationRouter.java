/*
 * Builds one sender for each target kind, all sharing the same store, dispatcher, listener and
 * thread pool, and routes each message to one of them based on which fields its target has set.
 */
package com.ibm.pushworks.server.cloudant;

import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.core.PushServiceCloudantStore;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.core.PushServiceThreadPool;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.notification.Dispatcher;

public class CloudantNotificationRouter {
	
	private CloudantDevNotificationSender devIdNot;
	private CloudantUserNotificationSender userIdNot;
	private CloudantTagNotificationSender tagNot;
	private CloudantPlatformNotificationSender patformNot;
	
public CloudantNotificationRouter(PushServiceCloudantStore cloudantStore,Dispatcher dispatcher,PushServiceListener pushMessageListener, PushServiceThreadPool pushServiceThreadPool) {
		devIdNot = new CloudantDevNotificationSender(cloudantStore,dispatcher,pushMessageListener,pushServiceThreadPool);
		userIdNot = new CloudantUserNotificationSender(cloudantStore,dispatcher,pushMessageListener,pushServiceThreadPool);
		tagNot = new CloudantTagNotificationSender(cloudantStore,dispatcher,pushMessageListener,pushServiceThreadPool);
		patformNot = new CloudantPlatformNotificationSender(cloudantStore,dispatcher,pushMessageListener,pushServiceThreadPool);
}

/**
 * The checks run in order, and device ids win whenever they are present. User ids win over tags,
 * so a target with both tags and user ids goes to the user sender and its tags are ignored. The
 * platform sender runs only when there are no tags, user ids or device ids, and a target with none
 * of the four throws.
 */
public NotificationSummary sendMessage(String applicationId, Message message, Message.Target target, int batchSize, boolean messageStatusEnabled) {
		//pick the sender that matches the kind of target
		if (target.hasTagNames() && (!target.hasUserIds() && !target.hasDeviceIds()))
			return tagNot.send(message, applicationId, batchSize, messageStatusEnabled);
		else if (target.hasUserIds() && !target.hasDeviceIds())
			return userIdNot.send(message, applicationId, batchSize, messageStatusEnabled);
		else if (target.hasDeviceIds())
			return devIdNot.send(message, applicationId, batchSize, messageStatusEnabled);
		else if (target.hasPlatforms())
			return patformNot.send(message, applicationId, batchSize, messageStatusEnabled);
		else
			throw new PushWorksException("Unkown type of notification");
	}

/**
 * Hands out the shared user-id sender instance, not a copy.
 */
public CloudantUserNotificationSender getUserIdNot() {
	return userIdNot;
}

}
