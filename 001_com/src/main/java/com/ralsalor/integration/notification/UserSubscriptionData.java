package com.ralsalor.integration.notification;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushGcmEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.entities.PushDevice;
import com.ibm.pushworks.server.entities.PushSubscription;
import com.ralsalor.common.lang.Version;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.ext.Device;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.integration.api.EventSourceQName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is used to get subscription data from Push for all user events subscription at a given client device.<br />
 * This data need to be provided to see if the user select asubscription to some tag, besides registering the device.
 * 
 */

public class UserSubscriptionData {
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(UserSubscriptionData.class, RalsalorLogger.MessagesBundles.CORE);
	
	/*
	 * new field of the device registration response.
	 * (represent all the user events subscription at this device)
	 */
	private static final String NOTIFICATION_DATA_FIELD = "notificationSubscriptionState";
	/*
	 * new field of the sms device registration response.
     * (represent all the user events subscription at this device)
	 */
	private static final String SMS_NOTIFICATION_DATA_FIELD =  "smsNotificationSubscriptionState";
	// internal data fields
	private static final String TOKEN_DATA_FIELD = "token";
    private static final String USERID_DATA_FIELD = "userId";
    private static final String LOGIN_USER_ID_FIELD = "login_userId";
	private static final String EVENT_SOURCES_DATA_ARRAY = "eventSources";
	private static final String TAGS_DATA_ARRAY = "tags";
	private static final String PUSH_CREDENTIALS = "credentials";
	private static final String ADAPTER_DATA_FIELD = "adapter";
	private static final String EVENT_SOURCE_DATA_FIELD = "eventSource";
	private static final String ALIAS_DATA_FIELD = "alias";

	/**
	 * This method will add subscription data for push, to the given JSON object.<br />
	 * Will add only the user registered devices.<br />
	 * note: JSON is requested in format needed to the Ralsalor server send it to the client
	 * @param user - the relavent user
	 * @param response - the json to add subscription data
	 * @param device - holds information about the user device
	 * @param environmentId - holds information about the user application environment
	 * @param platformVersion - the client platform version
	 */
	public static void addSubscriptionDataToResponse(UserIdentity user, JSONObject response, Device device, String environmentId, String platformVersion){
		final String SOURCE_METHOD = "addSubscriptionDataToResponse()";
		// can't get push data without the device
		if(device == null){
            logger.debug(SOURCE_METHOD, "There is no device to use for push service");
			return;
		}
		
		PushService pushService = Services.getPushService();
		
		// holds "deviceId" = the incoming device id
		String incomingDeviceId = device.getId();
		
		// holds array of tags to send to the client
		JSONArray tags = new JSONArray();
		
		// object to use in case we are sending subscription data = in case there is a registered device for the userId
		JSONObject subscriptions = new JSONObject();

		// The appId is the part before the first "-", e.g. "myApp-android" gives "myApp".
		// environmentId must contain "-", otherwise substring(0, -1) throws.
		String appId = environmentId.substring(0, environmentId.indexOf("-"));
		// get all the registered devices for this deviceId
		List<PushDevice> pushDevices = pushService.findDevices(appId, incomingDeviceId);
		logger.debug("UserSubscriptionData.addSubscriptionDataToResponse", "Total count of devices returned is = %d", pushDevices.size());
		
		PushDevice existingDevReg = null;
		
		// start with the first registered device, if any
		existingDevReg = pushDevices.size() > 0 ? pushDevices.get(0) : null;
		if(!pushDevices.isEmpty()) {
			logger.debug("UserSubscriptionData.addSubscriptionDataToResponse", "Printing devices obtained from database.");
			Iterator<PushDevice> devicesItr = pushDevices.iterator();
			while(devicesItr.hasNext()){
				PushDevice currentDevice = devicesItr.next();
				logger.debug("UserSubscriptionData.addSubscriptionDataToResponse", "PushDevice= "+currentDevice.toString());
				String currentEnvId = currentDevice.getEnvironmentId();
				logger.debug("UserSubscriptionData.addSubscriptionDataToResponse", "Current EnvironmentId returned from iterating the list is: " + currentEnvId + "and environmentId of incoming request is: " + environmentId);
				// An exact environment match ends the loop. Otherwise the later string order wins,
				// e.g. "app-iphone" beats "app-android". The first device compares equal to itself
				// and is kept.
				if(currentEnvId != null && currentEnvId.equals(environmentId)) {
					logger.debug("UserSubscriptionData.addSubscriptionDataToResponse", "Current environmentId returned from list is equal to environmentId of incoming request. Returning the match from list.");
					existingDevReg = currentDevice;
					break;
				} else if(existingDevReg != null && currentEnvId != null && (existingDevReg.getEnvironmentId() == null || existingDevReg.getEnvironmentId().compareTo(currentEnvId) < 0)) {
					// prefer the registration with the greater environmentId
                    existingDevReg = currentDevice;
                }
			}
		}
		
		// In case the device has no registration and the client version is 6.2.0 or later, add the Push.ALL tag
		if (existingDevReg == null && platformVersion != null) {
			Version clientVersion = new Version(platformVersion);
			if (clientVersion.getPrefix(3).compareTo(new Version("6.2.0")) >= 0) {
				tags.add("Push.ALL");
				subscriptions.put(TAGS_DATA_ARRAY, tags);
			}
		}
		
		// if the device is registered, then get info to send to client
		if(existingDevReg != null && existingDevReg.getPlatform() != Platform.S){
			
			// When the versions differ, the registration is moved to the incoming environment
			// before its data is read (updateDeviceEnvironment sets the new environment id after
			// reading the old one), and each subscription below is written back through update.
			boolean sameVersion = GadgetUtils.isSameVersion(existingDevReg.getEnvironmentId(), environmentId);
			if (!sameVersion) {
                logger.debug("addSubscriptionDataToResponse()",
                             "Update device for applicationId " + environmentId + " with deviceId "
                                     + (existingDevReg.getDeviceId()) + " and userId " + existingDevReg.getUserId());
                pushService.updateDeviceEnvironment(existingDevReg, environmentId);
            }
			
			// get the device token
			String token = existingDevReg.getToken();
			
			subscriptions.put(TOKEN_DATA_FIELD, token);
			subscriptions.put(USERID_DATA_FIELD, existingDevReg.getUserId());
			subscriptions.put(LOGIN_USER_ID_FIELD, user.getName());
			
			// Let's group by tag name so that we have a list of tag subscriptions without duplications.
			Map<String, String> tagsMap = new HashMap<String, String>();
			// get existing subscriptions
			List<PushSubscription> deviceSubscriptions = pushService.getSubscriptions(environmentId, incomingDeviceId, null, null, 0, 0, null);
			if (deviceSubscriptions != null) {
				for (PushSubscription deviceSubscription : deviceSubscriptions) {
					String tagName = deviceSubscription.getTagName();
					String alias = deviceSubscription.getAlias();

					if (!sameVersion) {
                        deviceSubscription.setTagName(tagName);
                        pushService.update(deviceSubscription);
                    }
					
					// keep the subscriptions that belong to the login user, and tags without alias
					if (user.name.equals(deviceSubscription.getUserId()) || alias == null) {
						// Keyed by tag name, so a later subscription with the same tag replaces
						// the earlier alias. HashMap iteration order is not fixed, so the order of
						// tags and eventSources in the output varies.
						tagsMap.put(tagName, alias);
					}
				}
				
				// Add tags to separate array.
				JSONArray eventSources = new JSONArray();
				subscriptions.put(EVENT_SOURCES_DATA_ARRAY, eventSources);
				int i = 0;
				// tags is still empty here, because Push.ALL is only added when there is no
				// registration.
				subscriptions.put(TAGS_DATA_ARRAY, tags);
				for (Map.Entry<String, String> entry : tagsMap.entrySet()) {
					JSONObject json = new JSONObject();
					String tagName = entry.getKey();
					String alias = entry.getValue();
					if (alias == null) {
						// tag (push.all or any other tag that does not have EventSource alias)
						tags.add(tagName);
					} else {
						// The tag name of an aliased subscription must parse as an event source
						// QName.
						EventSourceQName esQName = EventSourceQName.parse(tagName);
						// EventSource subscription
						json.put(ALIAS_DATA_FIELD, alias);
						json.put(ADAPTER_DATA_FIELD, esQName.getAdapterName());
						json.put(EVENT_SOURCE_DATA_FIELD, esQName.getEventSourceName());
						eventSources.add(i++, json);
					}
				}
			} else {
				logger.debug("UserSubscriptionData.addSubscriptionDataToResponse","Sending to the client - no subscribed event sources for  device '" + incomingDeviceId + "'.");
			}
			
		}
		
		Map<String, PushEnvironmentInfo> pushCredentialsMap = pushService.getAllEnvironments();
		// environmentId must be a known environment, or the null result makes getPlatform throw.
		PushEnvironmentInfo pushCredentials = pushCredentialsMap.get(environmentId);
		// Only G environments add the sender id under "credentials", and only when it is set.
		if(pushCredentials.getPlatform().equals(Platform.G)) {
			String senderId = ((PushGcmEnvironmentInfo)pushCredentials).getSenderId();
			if( senderId != null) {
				subscriptions.put(PUSH_CREDENTIALS,  senderId);
			}
		}
		
		// Always pass notification data.
		response.put(NOTIFICATION_DATA_FIELD, subscriptions);
	}
	
	
	public static void addSMSSubscriptionDataToResponse(UserIdentity user, JSONObject response, Device device, String applicationId){
	    // Without a device the response gets no SMS field at all, not even an empty object.
	    if(device == null){
           return;
       }
       
       String deviceId = device.getId();
       // holds the existing environment data
       PushDevice deviceRegistration = null; 
       String name = null;
       String appId = GadgetUtils.getSMSApplicationId(applicationId);
       PushService pushService = Services.getPushService();
       
       deviceRegistration = pushService.getDevice(appId, deviceId);
       JSONObject subscriptions = new JSONObject();
       // With no registration, or a null subscription list, an empty object is sent.
       if(deviceRegistration != null) {
           // get the device token
           String token = deviceRegistration.getToken();
           // Let's group by alias so that we have a list of eventSource subscriptions without duplications.
           Map<String, EventSourceQName> eventSources = new HashMap<String, EventSourceQName>();
           // get existing subscriptions
           List<PushSubscription> deviceSubscriptions = pushService.getSubscriptions(appId, deviceId, null, null, 0, 0, null);
           if (deviceSubscriptions != null) {
               for (PushSubscription deviceSubscription : deviceSubscriptions) {
                   // Filter for sms subscriptions of logged in user.
                   if (user.name.equals(deviceSubscription.getUserId())) {
                       name = deviceSubscription.getTagName();
                       // Keyed by alias, so duplicate aliases keep only the last tag seen.
                       eventSources.put(deviceSubscription.getAlias(), EventSourceQName.parse(name));
                   }
               }
               // The token and user fields are added only when the subscription list is not null.
               subscriptions.put(TOKEN_DATA_FIELD, token);
               subscriptions.put(USERID_DATA_FIELD, deviceRegistration.getUserId());
               subscriptions.put(LOGIN_USER_ID_FIELD, user.getName());
               JSONArray array = new JSONArray();
               subscriptions.put(EVENT_SOURCES_DATA_ARRAY, array);
               int i = 0;
               for (Map.Entry<String, EventSourceQName> entry : eventSources.entrySet()) {
                   JSONObject json = new JSONObject();
                   json.put(ALIAS_DATA_FIELD, entry.getKey());
                   json.put(ADAPTER_DATA_FIELD, entry.getValue().getAdapterName());
                   json.put(EVENT_SOURCE_DATA_FIELD, entry.getValue().getEventSourceName());
                   array.add(i++, json);
               }
           }
       } 
       // Always pass notification data.
       response.put(SMS_NOTIFICATION_DATA_FIELD, subscriptions);
	}
	
}
