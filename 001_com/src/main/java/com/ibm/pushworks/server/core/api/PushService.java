package com.ibm.pushworks.server.core.api;

import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.PushServiceListener;
import com.ibm.pushworks.server.entities.PushApplication;
import com.ibm.pushworks.server.entities.PushDevice;
import com.ibm.pushworks.server.entities.PushMessage;
import com.ibm.pushworks.server.entities.PushMessageStatus;
import com.ibm.pushworks.server.entities.PushSubscription;
import com.ibm.pushworks.server.entities.PushTag;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.notification.NotificationsSimulationManager;
import com.ibm.pushworks.server.report.PushReportsService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

/**
 * Most calls are scoped by an application id string. A few take entities, environment names or no
 * arguments at all.
 */
public interface PushService {
	/**
	 * Interface fields are implicitly public, static and final.
	 */
	static final String BEAN_ID = "PushService";

	/**
	 * Setter for config properties used by the Push Service
	 * 
	 * @param properties
	 */
	void setConfigProperties(Properties properties);

	/**
	 * Setter for this service's {@link EntityManagerFactory instance}
	 * 
	 * @param emf
	 */
	void setEntityManagerFactory(EntityManagerFactory emf);

	/**
	 * Setter for the {@link NotificationsSimulationManager}, responsible for producing notification simulation
	 * 
	 * @param notificationsSimulationManager
	 */
	void setNotificationsSimulationManager(NotificationsSimulationManager notificationsSimulationManager);

	/**
	 * Setter for the {@link PushServiceListener}
	 * 
	 * @param pushServiceListener
	 */
	void setPushServiceListener(PushServiceListener pushServiceListener);

	/**
	 * The lifecycle hooks declare no checked exceptions, so implementations cannot throw
	 * PushWorksException from them.
	 */
	void init();

	void destroy();

	void maintain();

	PushReportsService getReportsService();

	long sendMessage(String appId, Message message) throws PushWorksException;

	boolean createApplication(String appId) throws PushWorksException;
	
	/**Delete application with the given app id<br>
	 * 
	 * @param appId
	 * @throws PushWorksException
	 */
	void deleteApplication(String appId) throws PushWorksException;
	
	/**Check if the given application exists<br>
	 * 
	 * @param appId
	 * @throws PushWorksException
	 */
	boolean applicationExists(String appId) throws PushWorksException;

    Collection<String> getAllApplications() throws PushWorksException;

    /**
     * Enable/Disable application
     * @param appId
     * @param isEnabled
     * @throws PushWorksException
     */
    void updateEnvironment(String appId, boolean isEnabled) throws PushWorksException;

	/**
	 * Update environment keys info <br>
	 * 
	 * @param appId
	 * @param credentialsPath
	 * @param credentials
	 * @throws PushWorksException
	 */
	void updateEnvironment(String appId, String credentialsPath, PushEnvironmentInfo credentials) throws PushWorksException;

	void deleteEnvironment(String appId) throws PushWorksException;
	
	boolean environmentExists(String appId) throws PushWorksException;
	
	/**Indicates whether the given application id is enabled
	 * 
	 * @param appId
	 * @throws PushWorksException 
	 */
	boolean isEnabled(String appId) throws PushWorksException;
	
	/**Get the set of {@link Platform platform} of the given application id
	 * 
	 * @param appId
	 * @throws PushWorksException 
	 */
	Set<Platform> getPlatforms(String appId) throws PushWorksException;

	/**
	 * get application of the given environment<br>
	 * 
	 * @param env
	 */
	String getApplicationOfEnvironment(String env)  throws PushWorksException;
	
	/**
	 * Values are PushEnvironmentInfo subclasses. Each reports its own platform and serializes
	 * itself through asJson.
	 */
	Map<String,PushEnvironmentInfo> getAllEnvironments() throws PushWorksException;
	
	PushEnvironmentInfo getEnvironment(String appId) throws PushWorksException;

	/**
	 * Adds a new tag if not exists
	 * 
	 * @param appId
	 * @param name
	 * @throws PushWorksException
	 */
    boolean createTag(String appId, String name) throws PushWorksException;
	
	/**
	 * Deletes the given tag
	 * 
	 * @param appId
	 * @param name
	 * @throws PushWorksException
	 */
	void deleteTag(String appId, String name) throws PushWorksException;
	
	boolean tagExists(String applicationId, String tagName) throws PushWorksException;

    /**
     * This overload of createTag takes a full PushTag rather than just a name.
     */
    boolean createTag(String appId, PushTag tag) throws PushWorksException;

    PushTag updateTag(String appId, PushTag tag) throws PushWorksException;

    PushTag getTag(String appId, String name) throws PushWorksException;

    /**
     * The start, limit and order parameters recur in this same order across the list queries
     * below.
     */
    List<PushTag> getAllTags(String appId, int start, int limit, List<String> order) throws PushWorksException;

    /**
     * Register a device in the service<br>
     *
     * @param appId application id
     * @param device instance of a {@link PushDevice} to be registered
     * @param isNew
     * @param generateSubscription
     * @param updateToken
     * @throws PushWorksException
     */
    boolean registerDevice(String appId, PushDevice device, boolean isNew, boolean generateSubscription, boolean updateToken) throws PushWorksException;

    List<PushDevice> findDevices(String appId, String name) throws PushWorksException;

    PushDevice updateDevice(String appId, PushDevice device, boolean generateSubscription) throws PushWorksException;
    
	void updateDeviceStatus(String appId, String deviceId, int status) throws PushWorksException;

	void unregisterDevice(String appId, String deviceId) throws PushWorksException;
	/**
	 * This method and deleteDeviceByToken take only appId, unlike unregisterDevice, which also
	 * takes a deviceId.
	 */
	void deleteDevice(String appId) throws PushWorksException;
	void deleteDeviceByToken(String appId) throws PushWorksException;

	PushDevice getDevice(String appId, String deviceId) throws PushWorksException;

	List<PushDevice> getDevicesOfUser(String appId, String userId, int start, int limit, List<String> order) throws PushWorksException;

    /**
     * Unlike its neighbors, this declares no PushWorksException, so callers need no handler.
     */
    List<PushDevice> getDevices(String appId, int start, int limit, List<String> order);
    
    
    List<PushDevice> getDevicesByToken(String appId)  throws PushWorksException;
    PushDevice getDeviceByToken(String appId, String deviceToken)throws PushWorksException;

	/**
	 * Gets devices count<br>
	 * 
	 * @param appId
	 * @throws PushWorksException
	 */
	Long getDeviceCount (String appId) throws PushWorksException;



    /**
     * The public modifier is implicit on interface methods.
     */
    public boolean subscribe(PushSubscription subscription)  throws PushWorksException;

    public  void unsubscribe(PushSubscription subscription);

    PushSubscription update(PushSubscription sub);

    List<PushSubscription> updateSubscriptionUser(String appId, String userId, String lastName);

	/**
	 * Unsubscribe is overloaded by subscription object or by app, tag and device ids. Only this
	 * form declares PushWorksException.
	 */
	void unsubscribe(String appId, String tagName, String deviceId) throws PushWorksException;

	/**
	 * Gets subscriptions count<br>
	 * 
	 * @param appId
	 * @param platform
	 * @throws PushWorksException
	 */
    Long getDeviceSubscriptionCount(String appId, Platform platform) throws PushWorksException;
    
    /**
     * These counts are filtered by Platform. The overloads below take only appId.
     */
    Long getUserSubscriptionCount(String appId, Platform platform) throws PushWorksException;
    
    Long getDeviceSubscriptionCount(String appId) throws PushWorksException;
    
    Long getUserSubscriptionCount(String appId) throws PushWorksException;
	
	Long getSubscriptionCount (String appId) throws PushWorksException;
	
	Long getSubscriptionCount (String appId, String tagName) throws PushWorksException;
	
	Long getSubscribedUserCount(String appId) throws PushWorksException;
    
    List<PushSubscription> getSubscriptions(String appId, String tagName, String deviceId, String userId, int start, int limit,
            List<String> order) throws PushWorksException;
    

	PushSubscription getSubscriptionOfTagAndDevice(String appId, String tagName, String deviceId) throws PushWorksException;
	
	List<PushSubscription> getSubscriptionsOfTagAndUser(String appId, String tagName, String lastName) throws PushWorksException;

	List<PushSubscription> getSubscriptionsOfDeviceAndUser(String appId, String deviceId, String userId)throws PushWorksException;

	
	/**
	 * The paged subscription queries from here on declare no checked exception.
	 */
	List<PushSubscription> getSubscriptionsOfDevice(String appId, String deviceId, int start, int limit, List<String> order);

	List<PushSubscription> getSubscriptionsOfTag(String appId, String tag, int start, int limit, List<String> order);

	List<PushSubscription> getSubscriptionsOfUser(String appId, String lastName, int start, int limit, List<String> order);
	
	PushSubscription getSubscription(String appId, String tagName, String deviceId, String userId) throws PushWorksException;

	List<PushSubscription> getSubscriptions(String appId, int start, int limit, List<String> order);
	
	/**
	 * Get a list of all the subscriptions to the desired user's tag
	 * 
	 * @param appId
	 * @param tagName
	 * @param userId
	 * @throws PushWorksException 
	 */
	List<PushSubscription> getDeviceSubscription(String appId, String tagName, String userId) throws PushWorksException;
	
	 List<PushSubscription> getUserSubscriptions(String appId, String userId);
	 
	 String getUserSubscriptionState(String appId, String userId);

	 PushApplication getApplication(String appId);
	 
	 /**
	  * Platforms are passed as strings here, whereas the subscription counts take the Platform
	  * type.
	  */
	 Long getDevicesCount(String appId, List<String> platforms) throws PushWorksException;

    Long getDevicesCountOfUser(String applicationId, String lastName, List<String> platforms);

    Long getTagsCount(String applicationId, List<String> platforms);

	/**
	 * changes the device environment
	 * 
	 * @param entity
	 * @param newEnv
	 */
	PushDevice updateDeviceEnvironment(PushDevice entity, String newEnv) throws PushWorksException;
	
	List<PushMessageStatus> getListMessageById(String appId, String msuid);
	
	 PushMessage getMessageById(String appId, String messageId);
	
	PushMessageStatus getMessageStatus(String appId, String msuid) throws PushWorksException;
	
	/**
	 * The paging parameters here are named count and limit, not start and limit.
	 */
	List<PushMessage> getAllMessages(String appId, int count,
			int limit, List<String> order);
	
	List<PushMessageStatus> getMessagesByStatus(String appId, String status, int count, int limit) throws PushWorksException;

	 Long getMessagesCount (String appId, List<String> statuses) throws PushWorksException;
	 
	 Long getMessageStatusCount(String appId, String msuid) throws PushWorksException;

    /**
     * Messages are addressed by msuid here and in getMessageStatus, while getMessageById takes a
     * messageId.
     */
    boolean deleteMessage(String appId, String msuid) throws PushWorksException;

}
