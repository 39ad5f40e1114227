package com.ibm.pushworks.server.core;

import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.Dispatcher;
import com.ibm.pushworks.server.notification.Notification;
import com.ibm.pushworks.server.notification.NotificationFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Manage the sending of messages to devices.<br><br>
 * It can be accessed by calling {@link PushService#getMessageManager()}
 */
public class PushMessageManager {

	private static final PushWorksLogger logger = new PushWorksLogger(PushMessageManager.class, BaseLogger.MessagesBundles.CORE);
	private PushService pushService = null;

	protected PushMessageManager(PushService pushService) {
		this.pushService = pushService;
	}
	
	/**
	 * Send the message to the devices selected by the target of the message,
	 * or to all devices subscribed to Push.ALL if there is no target.
	 * 
	 * @param message
	 */
	public long sendMessage(String applicationId, Message message) throws PushWorksException {
		// Returns the largest dispatcher delay seen. Throws when the target selects no devices.
		final String SOURCEMETHOD = "sendMessage()";

		if(logger.isDebugEnabled()){
			// message.getMessage() is dereferenced only when debug logging is on.
			logger.debug(SOURCEMETHOD, "applicationId="+ applicationId + " message="+message.getMessage().getAlert());
		}

		try{
			Message.Target target = message.getTarget();
			// A null target is allowed and means broadcast. A non-null but invalid one is rejected
			// before any lookup.
			if(target!= null && !target.isValid()) {
				newBadRequestException(SOURCEMETHOD, "target");
			}
			
			return sendNotificationToDevices(message, filterDevices(message, applicationId));
		}finally{

			logger.exiting(SOURCEMETHOD);
		}
	}

	private List<NotificationDevice> filterDevices(Message inMessage, String applicationId) throws PushWorksException{
		final String SOURCEMETHOD = "filterDevices";

		Platform env = null;
		List<Platform> platforms = new ArrayList<Platform>();
		List<NotificationDevice> notificationDevices = null;

		PushDeviceManager deviceManager = pushService.getDeviceManager();
		PushSubscriptionManager subscriptionManager = pushService.getSubscriptionManager();

		// Check for the targets
		Message.Target target = inMessage.getTarget();

		if( target != null ) {

			List<String> deviceIds = target.getDeviceIds();
			List<String> consumerIds = target.getConsumerIds();
			List<String> tagNames = target.getTagNames();
			List<String> platformNames = target.getPlatforms();
			// Branch order is the precedence. For example, deviceIds=[a], consumerIds=[u] and no
			// tags falls to the device-id-only branch, and consumerIds is ignored. Platforms are
			// used only when device ids, consumer ids and tags are all empty.
			if(deviceIds != null && !deviceIds.isEmpty() && consumerIds!= null && !consumerIds.isEmpty() && tagNames != null && !tagNames.isEmpty()){
				notificationDevices = subscriptionManager.getDevicesByDeviceIdsAndConsumerIdsAndTags(applicationId, deviceIds, consumerIds, tagNames);

			}else if(consumerIds != null && !consumerIds.isEmpty() && tagNames != null && !tagNames.isEmpty()){
				notificationDevices = subscriptionManager.getDevicesByConsumerIdsAndTags(applicationId, consumerIds, tagNames);

			}else if(deviceIds != null && !deviceIds.isEmpty() && tagNames != null && !tagNames.isEmpty()){
				notificationDevices = subscriptionManager.getDevicesByDeviceIdsAndTags(applicationId, deviceIds, tagNames);

			}else if(deviceIds != null && !deviceIds.isEmpty()){
				// Only DeviceID
				notificationDevices = deviceManager.getDevices(applicationId, deviceIds);

			}else if(consumerIds != null && !consumerIds.isEmpty()){
				// Only ConsumerIds
				notificationDevices = deviceManager.getDevicesByConsumerIds(applicationId, consumerIds);

			}else if(tagNames != null && !tagNames.isEmpty()){
				// only Tags
				notificationDevices = subscriptionManager.getDevicesByTags(applicationId, tagNames);

			}else if(platformNames != null && !platformNames.isEmpty()) {

				// Create the list of Environment based on platforms
				for(String platform : platformNames){
					env = Utils.getPlatform(platform);
					// An unknown platform name or the sms platform rejects the whole request.
					if(env == null || env.getEnvironment().equals("sms")) {
						newBadRequestException(SOURCEMETHOD, "platforms");
					}
					platforms.add(env);
				}
				// Every requested platform is checked before any device lookup. The first one
				// without credentials throws.
				checkCredentials(platforms, applicationId);
				notificationDevices = deviceManager.getDevicesByPlatforms(applicationId, platforms);

			}else{
				// Invalid target 
				newBadRequestException(SOURCEMETHOD, "target");
			}

		}else{
			// No target. Filter all the devices.

			List<String> allTags = new ArrayList<String>();
			// The same tag registerDevice subscribes every broadcast-enabled device to.
			allTags.add("Push.ALL");
			notificationDevices = subscriptionManager.getDevicesByTags(applicationId, allTags);
		}

		return notificationDevices;
	}

	private long sendNotificationToDevices(Message message, List<NotificationDevice> notificationDevices) throws PushWorksException{

		final String SOURCEMETHOD = "sendNotificationToDevices()";
		logger.entering(SOURCEMETHOD);

		// Keeps the maximum, not the sum. Delays of 100, 0 and 250 return 250, although 350 ms
		// were slept in total.
		long totalQueueFullDelayTimeout = 0;
		if(notificationDevices != null && !notificationDevices.isEmpty()){

			// Build the notifications group based on the environments
			Map<Platform, List<Notification>> notificationsByPlatform = NotificationFactory.buildMulticastNotifications(notificationDevices, message);

			for(Platform platform : notificationsByPlatform.keySet()){
				if(logger.isDebugEnabled()){
					logger.debug(SOURCEMETHOD, "platform="+platform.getEnvironment());
				}
				// Process all notifications of a particular type
				List<Notification> notifications = notificationsByPlatform.get(platform);
				for(Notification notification : notifications){
					long queueFullDelayTimeout = sendNotification(notification);
					if(queueFullDelayTimeout > totalQueueFullDelayTimeout) {
						totalQueueFullDelayTimeout = queueFullDelayTimeout;
					}
					logger.debug(SOURCEMETHOD, "sent:"+notification.getAlert()+" totalQueueFullDelayTimeout="+totalQueueFullDelayTimeout);
				}
			}

			logger.exiting(SOURCEMETHOD);
			return totalQueueFullDelayTimeout;
		}

		// A null or empty device list ends here without anything being sent.
		throw new PushWorksException("logger.noDevicesFound", new Object[0]);
	}

	private long sendNotification(Notification notification) {

		final String SOURCEMETHOD = "sendNotification()";
		logger.entering(SOURCEMETHOD);

		long queueFullDelayTimeout = 0;
		Dispatcher dispatcher = pushService.getDispatcher();
		queueFullDelayTimeout = dispatcher.sendNotification(notification);
		// The sleep blocks the calling thread for the full delay before the next notification is
		// sent.
		if(queueFullDelayTimeout > 0) {
			// make an attempt to throttle speed of message sending.
			try {
				Thread.sleep(queueFullDelayTimeout);
			}catch(InterruptedException e){
				throw new RuntimeException(e);
			}
		}
		logger.exiting(SOURCEMETHOD);
		return queueFullDelayTimeout;
	}

	/**
	 * Checks to ensure that required platforms have been provided with the 
	 * platform credentials during registration.
	 * 
	 * @param platforms The platforms to be verified.
	 * @param applicationId The application for which the platforms are to be checked
	 * @throws PushWorksException Thrown when a platform is requested for but credentials are not provided for it during application registration
	 */
	private void checkCredentials(Collection<Platform> platforms, String applicationId) throws PushWorksException{
		List<Platform> registeredPlatforms = pushService.getApplicationManager().getPlatforms(applicationId);

		for(Platform platform : platforms){
			if(!registeredPlatforms.contains(platform)){
				// Credentials do not exist
				throw new PushWorksException("logger.missingCredentials", new Object[] {platform.getMediator()});

			}
		}
	}

	/**
	 * Always throws.
	 */
	private void newBadRequestException(String sourceMethod, String name) throws PushWorksBadRequestException {
		logger.error(sourceMethod, "logger.invalidRequest", name);
		throw new PushWorksBadRequestException("logger.invalidRequest", name);
	}
}
