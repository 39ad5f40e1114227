/*
 * Manages push subscriptions, which link a device to a tag, for a PushService, and hands all
 * persistence to the inherited helper through named queries. subscribeTag checks that the device,
 * and for non-alias subscriptions the tag, exist, then adds metadata and inserts the subscription.
 * Lookups choose a named query from the filters present, passing skip and limit through for
 * paging. Count methods read the first row of a count query, and deletion by application or
 * environment runs as a bulk named-query update.
 */
package com.ibm.pushworks.server.core;

import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.entities.PushSubscription;
import com.ibm.pushworks.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;

import java.util.ArrayList;
import java.util.List;

public class PushSubscriptionManager extends PushManager {

	private static final PushWorksLogger logger = new PushWorksLogger(PushSubscriptionManager.class, BaseLogger.MessagesBundles.CORE);
	
    protected PushSubscriptionManager(PushService aService) {
        super(aService);
    }

    /**
     * Throws not-found when the subscription has no device. When the alias is null, the tag must
     * exist in the device's application unless it is "Push.ALL". Returns false instead of throwing
     * when the subscription already exists.
     */
    public boolean subscribeTag(PushSubscription aSubscription) throws PushWorksException {

    	final String SOURCEMETHOD = "subscribeTag";
		logger.entering(SOURCEMETHOD);
		
        if (aSubscription.getDevice() == null) {
            throw new PushWorksEntityNotFoundException("PushDevice", aSubscription.getDeviceId());
        }
        
        if(aSubscription.getAlias() == null) {
            String appId = aSubscription.getDevice().getApplicationId();
            String tagName = aSubscription.getTagName();
            if (!pushService.getApplicationManager().tagExists(appId, tagName) && !tagName.equals("Push.ALL")) {
                throw new PushWorksEntityNotFoundException("PushTag", tagName);
            }
        }
        
        
        // Metadata is added before the insert, so the stored row carries it.
        this.addMetadata(aSubscription);
        
        return helper.create(aSubscription); 
    }
    
    /**
     * Removes the given entity in its own transaction.
     */
    public void unsubscribe(PushSubscription aSubscription) {
        helper.delete(aSubscription);
    }

    public void deleteSubscriptionByAppId(String applicationId) throws PushWorksException {
    	final String SOURCEMETHOD = "deleteSubscriptionByAppId";
		logger.entering(SOURCEMETHOD);
		
        // Deletes in bulk through an update named query, without loading any entity, with the
        // application id bound as ?1.
        helper.update("PushSubscription.deleteSubscriptionByAppId", applicationId);
    }

    public void deleteSubscriptionByEnvId(String environmentId) throws PushWorksException {
    	final String SOURCEMETHOD = "deleteSubscriptionByEnvId";
		logger.entering(SOURCEMETHOD);
		
		helper.update("PushSubscription.deleteSubscriptionByEnvId", environmentId);
    }

    /**
     * Passes the same subscription as both arguments to updateMetadata, then merges it; the merged
     * managed copy is returned, not the argument.
     */
    public PushSubscription update(PushSubscription aSubscription) {
        
        this.updateMetadata(aSubscription, aSubscription);
        
        return (PushSubscription)helper.update(aSubscription);
    }

    public void unsubscribeByTagAndDevice(String applicationId, String deviceId, String tag) throws PushWorksException {

    	final String SOURCEMETHOD = "unsubscribeByTagAndDevice";
		logger.entering(SOURCEMETHOD);
		
        if (Utils.isStringEmpty(deviceId))
            newBadRequestException("unsubscribeByTagAndDevice", "deviceId");
        
        if (Utils.isStringEmpty(tag))
            newBadRequestException("unsubscribeByTagAndDevice", "tagName");
        
        // The tag is passed before the device id because the lookup binds application, tag and
        // device as ?1, ?2 and ?3.
        PushSubscription subscription = getSubscriptionByTagAndDevice(applicationId, tag, deviceId);
        if (subscription == null) 
            throw new PushWorksEntityNotFoundException(PushSubscription.class.getSimpleName(), "TagName - "+tag + " ,DeviceId - "+deviceId );
        
        helper.delete(subscription);
    }

    /**
     * Chooses by which filters are non-empty: both device and tag give at most one subscription
     * and ignore skip and limit; device alone or tag alone gives a paged list for that filter;
     * neither gives all subscriptions of the application. For example, deviceId "d1" with an empty
     * tag takes the device branch.
     */
    public List<PushSubscription> getSubscriptionsByFilters(String applicationId, String deviceId, String tag, int skip, int limit) throws PushWorksException {

    	final String SOURCEMETHOD = "getSubscriptionsByFilters()";
		logger.entering(SOURCEMETHOD);
		
        List<PushSubscription> subscriptions = new ArrayList<PushSubscription>();
        
        if (!Utils.isStringEmpty(deviceId) && !Utils.isStringEmpty(tag)) {
            PushSubscription subscription = getSubscriptionByTagAndDevice(applicationId, tag, deviceId);
            // if there is no such subscription return empty array.
            if (subscription != null)
                subscriptions.add(subscription);
        } else if (!Utils.isStringEmpty(deviceId)) {            
            subscriptions = getSubscriptionsByDevice(applicationId, deviceId, skip, limit);
        } else if (!Utils.isStringEmpty(tag)) {
            subscriptions = getSubscriptionsByTag(applicationId, tag, skip, limit);
        } else {            
            subscriptions = getSubscriptions(applicationId, skip, limit);
        }

        return subscriptions;
	}
    
    /**
     * Returns a two-element array holding the device count and then the user count, each the first
     * row of its count query; the platform is bound as ?2.
     */
    public Object[] getDevicesAndUsersCount(String applicationId, Platform platform) throws PushWorksException {

    	final String SOURCEMETHOD = "getDevicesAndUsersCount";
		logger.entering(SOURCEMETHOD);
		
        Object[] ret = new Object[2];
		Object numOfDevices = helper.getAll("PushSubscription.getCountOfDevicesByPlatform", applicationId, platform).get(0);
		ret[0] = numOfDevices;
		Object numOfUsers = helper.getAll("PushSubscription.getCountOfUsersByPlatform", applicationId, platform).get(0);
		ret[1] = numOfUsers;
		return ret;
	}
    
    /**
     * Same two-element result as the platform variant, but counted across the whole application.
     */
    public Object[] getDevicesAndUsersCount(String applicationId) throws PushWorksException {

    	final String SOURCEMETHOD = "getSubscriptionsForAppIdsAndMediator";
    	logger.entering(SOURCEMETHOD);
		
		Object[] ret = new Object[2];
		Object numOfDevices = helper.getAll("PushSubscription.getCountOfDevices", applicationId).get(0);
		ret[0] = numOfDevices;
		Object numOfUsers = helper.getAll("PushSubscription.getCountOfUsers", applicationId).get(0);
		ret[1] = numOfUsers;
		return ret;
		
	}
    
    public long getSubscriptionsByAppIdCount(String applicationId) throws PushWorksException {

    	final String SOURCEMETHOD = "getCountOfSubscriptionByAppId";
		logger.entering(SOURCEMETHOD);
		
		// The first row is cast to Long and unboxed, so it depends on the count query returning a
		// Long.
		long ret = (Long)helper.getAll("PushSubscription.getCountOfSubscriptionByAppId", applicationId).get(0);
		return ret;
	}
    
    public long getSubscriptionsByTagCount(String appId, String tag) throws PushWorksException {

    	final String SOURCEMETHOD = "getCountOfSubscriptionByTag";
		logger.entering(SOURCEMETHOD);
		
		long ret = (Long)helper.getAll("PushSubscription.getCountOfSubscriptionByTag", appId, tag).get(0);
		return ret;
	}
    
    public long getSubscribedUsersOfTagCount(String tag) throws PushWorksException {

    	final String SOURCEMETHOD = "getNumberOfSubscribedUsersForTag";
		logger.entering(SOURCEMETHOD);
		
		// Counts across all applications, because only the tag is bound.
		long ret = (Long)helper.getAll("PushSubscription.getCountOfUsersOfTagSubscription", tag).get(0);
		return ret;
	}
    
    public List<PushSubscription> getDeviceSubscriptions(String userId, String tagName) throws PushWorksException {

    	final String SOURCEMETHOD = "getDeviceSubscriptions";
		logger.entering(SOURCEMETHOD);
		
        return helper.getAll("PushSubscription.getByUserIdAndTag", userId, tagName);
    }

    public PushSubscription getDeviceSubscription(String appId, String deviceId, String tag) throws PushWorksException {

    	final String SOURCEMETHOD = "getDeviceSubscription";
		logger.entering(SOURCEMETHOD);
		
        // Runs the same named query, with the same argument order, as
        // getSubscriptionByTagAndDevice.
        return (PushSubscription)helper.get("PushSubscription.getByTagAndDevice", appId, tag, deviceId);
        
    }

    public List<PushSubscription> getDeviceSubscriptionsByDeviceIdAndUserIdAndTag(String deviceId, String userId, String tag) throws PushWorksException {

    	final String SOURCEMETHOD = "getDeviceSubscriptionByDeviceIdAndTag";
		logger.entering(SOURCEMETHOD);
		
		return helper.getAll("PushSubscription.getDevicesByDeviceIdAndUserIdAndTag", deviceId, userId, tag);
    }
    
    public PushSubscription getSubscriptionByTagAndDevice(String applicationId, String tagName, String deviceId) {
        return (PushSubscription)helper.get("PushSubscription.getByTagAndDevice", applicationId, tagName, deviceId);
    }
    
    public List<PushSubscription> getSubscriptionsByDevice(String applicationId, String deviceId, int skip, int limit) {
        return helper.getAll(skip, limit, "PushSubscription.getByDevice", applicationId, deviceId);
    }
    
    public List<PushSubscription> getSubscriptionsByTag(String applicationId, String tag, int skip, int limit) {
        return helper.getAll(skip, limit, "PushSubscription.getByTag", applicationId, tag);
    }
    
    public List<PushSubscription> getSubscriptions(String applicationId, int skip, int limit) {
        return helper.getAll(skip, limit, "PushSubscription.getAll", applicationId);
    }
    
    public List<PushSubscription> getSubscriptionsByConsumerIdAndTag(String consumer, String tag) {
        
        return helper.getAll("PushSubscription.getByUserIdAndTag", consumer, tag);
    }
    
    public List<NotificationDevice> getDevicesByDeviceIdsAndConsumerIdsAndTags(String applicationId, List<String> deviceIds, List<String> consumerIds, List<String> tags) {
        // A null applicationId selects the query with no application scope, and every list moves
        // down one parameter position: without an application, deviceIds bind to ?1; with one, the
        // application is ?1 and deviceIds ?2.
        if (applicationId == null)
            return helper.getAll("PushSubscription.getByDeviceIdsAndUserIdsAndTags", deviceIds, consumerIds, tags);
        else
            return helper.getAll("PushSubscription.getByAppIdAndDeviceIdsAndUserIdsAndTags", applicationId, deviceIds, consumerIds, tags);
    }

    public List<NotificationDevice> getDevicesByConsumerIdsAndTags(String applicationId, List<String> consumerIds, List<String> tags) {
        if (applicationId == null)
            return helper.getAll("PushSubscription.getByUserIdsAndTags", consumerIds, tags);
        else
            return helper.getAll("PushSubscription.getByAppIdAndUserIdsAndTags", applicationId, consumerIds, tags);
    }

    public List<NotificationDevice> getDevicesByTags(String applicationId, List<String> tags) {
        // Always scoped to the application, unlike the other device lookups, which accept a null
        // applicationId.
        return helper.getAll("PushSubscription.getByTags", applicationId, tags);
    }

    public String getState(String userId, String tag) {
    	
    	final String SOURCEMETHOD = "getState";
		logger.entering(SOURCEMETHOD);
		
        // Returns the first state value for the user and tag, or null when there is no row.
        List<String> resultSet = (List<String>)helper.getAll("PushSubscription.getState", userId, tag);
        return resultSet.isEmpty() ? null : resultSet.get(0);
    }

    public List<NotificationDevice> getDevicesByDeviceIdsAndTags(String applicationId, List<String> deviceIds, List<String> tags) {
        if (applicationId == null)
            return helper.getAll("PushSubscription.getByDeviceIdsAndTags", deviceIds, tags);
        else
            return helper.getAll("PushSubscription.getByAppIdAndDeviceIdsAndTags", applicationId, deviceIds, tags);
    }
    
}
