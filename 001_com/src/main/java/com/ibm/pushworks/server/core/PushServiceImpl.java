/*
 * Implements PushService on top of one PushServiceStore: init() builds either a
 * PushServiceCloudantStore (when PushConfig.isStoreCloudant()) or a PushServiceDBStore over the
 * EntityManagerFactory. Every CRUD method reads and writes applications, environments, tags,
 * devices, subscriptions and messages through that store, and most end with store.clear() in a
 * finally block. Environment changes are mirrored into the Dispatcher, which holds one mediator
 * per platform. sendMessage either hands the message to a CloudantNotificationRouter or pages
 * through matching devices itself; the paging path then groups devices into per-platform
 * notifications and dispatches them, returning an estimated delay. The setters feed init(), so
 * they run before it, and init() runs before any other operation.
 */
package com.ibm.pushworks.server.core;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.cloudant.CloudantNotificationRouter;
import com.ibm.pushworks.server.cloudant.NotificationSummary;
import com.ibm.pushworks.server.common.MessageStatus;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.core.api.PushApnsEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushConfig;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushGcmEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushMpnsEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.core.api.PushSmsEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushWnsEnvironmentInfo;
import com.ibm.pushworks.server.entities.PushApplication;
import com.ibm.pushworks.server.entities.PushDevice;
import com.ibm.pushworks.server.entities.PushEnvironment;
import com.ibm.pushworks.server.entities.PushMessage;
import com.ibm.pushworks.server.entities.PushMessageStatus;
import com.ibm.pushworks.server.entities.PushResource;
import com.ibm.pushworks.server.entities.PushSubscription;
import com.ibm.pushworks.server.entities.PushTag;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;
import com.ibm.pushworks.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.Dispatcher;
import com.ibm.pushworks.server.notification.Notification;
import com.ibm.pushworks.server.notification.NotificationFactory;
import com.ibm.pushworks.server.notification.NotificationsSimulationManager;
import com.ibm.pushworks.server.notification.apns.APNSMediator;
import com.ibm.pushworks.server.notification.gcm.GCMMediator;
import com.ibm.pushworks.server.notification.mpns.KeyStoreManager;
import com.ibm.pushworks.server.notification.mpns.MPNSMediator;
import com.ibm.pushworks.server.notification.persistence.PushMessageBuilder;
import com.ibm.pushworks.server.notification.persistence.PushMessagePersistence;
import com.ibm.pushworks.server.notification.sms.SMSMediator;
import com.ibm.pushworks.server.notification.wns.WNSMediator;
import com.ibm.pushworks.server.report.PushReportsService;
import com.ibm.pushworks.server.report.PushReportsServiceImpl;
import com.ibm.pushworks.server.result.filter.SearchFilterFactory;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;
import javax.ws.rs.WebApplicationException;

public class PushServiceImpl implements PushService {

  private static final PushWorksLogger logger = new PushWorksLogger(PushServiceImpl.class, BaseLogger.MessagesBundles.CORE);

  /**
   * Turns the raw filter strings from list and count requests into search filters, which the
   * store's predicate builders then consume; one instance is shared by the tag, device,
   * subscription and message queries.
   */
  SearchFilterFactory sff = new SearchFilterFactory();

  private EntityManagerFactory emf = null;
  /**
   * Built from configProperties in setConfigProperties and null until then. init() tolerates null
   * by choosing the DB store, but the message methods read it directly, so they need it set.
   */
  private PushConfig pushConfig = null;
  private Properties configProperties = null;
  private Dispatcher dispatcher = null;
  private NotificationsSimulationManager nsm = null;
  /**
   * Chosen once in init(). Every query, create, update and delete in this class goes through it.
   * The private entity lookups never clear it; the public methods that call them do so in finally,
   * after all their lookups and writes.
   */
  private PushServiceStore store = null;
  /**
   * init() installs a default PushReportsServiceImpl only if nothing was set before, so a service
   * given earlier through setReportingService is kept.
   */
  private PushReportsService analytics = null;
  private PushServiceListener listener = null;
  /**
   * Created in init() only when isStoreCloudant() is set; sendMessage uses it only on that path.
   */
  private CloudantNotificationRouter cloudantNotificationRouter;
  /**
   * Worker pool for submitDatabaseReadJob tasks, sized by pw.dbQueue.connections. destroy() shuts
   * it down.
   */
  private ExecutorService requestProcessorThreadPool;

  /**
   * Wraps the store. init() replaces any instance given earlier to setPushMessagePersistence,
   * because it always builds a new one around the new store.
   */
  private PushMessagePersistence pushMessagePersistence;
  
  /**
   * Config key read by getDBQueueConnections; its value sizes both worker pools.
   */
  public static final String PROPERTY_DBQUEUE_CONNECTIONS = "pw.dbQueue.connections";

  
  /**
   * Exists only when isStoreCloudant() is set, where it is handed to the
   * CloudantNotificationRouter; destroy() shuts it down only if it was created.
   */
  private PushServiceThreadPool pushServiceThreadPool;

  @Override
  public void setConfigProperties(Properties properties) {
    // Each call rebuilds pushConfig from the given properties. The store choice is made once in
    // init(), so properties set after init() do not change it.
    this.configProperties = properties;
    pushConfig = new PushConfig(configProperties);
  }

  @Override
  @PersistenceUnit
  public void setEntityManagerFactory(EntityManagerFactory emf) {
    this.emf = emf;
  }

  @Override
  public void setNotificationsSimulationManager(NotificationsSimulationManager nsm) {
    this.nsm = nsm;
  }

  @Override
  public void setPushServiceListener(PushServiceListener listener) {
    this.listener = listener;
  }

  @Override
  public void init() {

    // When isStoreCloudant() is set, the listener must already be set: its context path and
    // platform version are written into the config under dbcontext and wlPlatformVersion before
    // the store is built from that config.
    if(this.pushConfig != null && this.pushConfig.isStoreCloudant()) {
      this.pushConfig.setProperty("dbcontext", this.getPushServiceListener().getContextPath());
      this.pushConfig.setProperty("wlPlatformVersion", this.getPushServiceListener().getWLPlatformVersion());
      this.store = new PushServiceCloudantStore(this.pushConfig);
    } else {
      // Taken whenever isStoreCloudant() is not set, and also when no config was given at all; emf
      // must already be set for this store to work.
      this.store = new PushServiceDBStore(this.emf);
    }
    
    // Built after the store because it wraps it.
    this.pushMessagePersistence = new PushMessagePersistence(this.store);

    KeyStoreManager.createInstance();
    if (this.analytics == null) {
      this.analytics = new PushReportsServiceImpl();
    }
    // The Dispatcher receives this service and must exist before the router below, which takes it
    // as a constructor argument; sendMessage, environment updates and delay estimates all go
    // through it.
    this.dispatcher = new Dispatcher(this);
    
    if(this.pushConfig != null && this.pushConfig.isStoreCloudant()) {
      
      // Both pools call getDBQueueConnections separately, so the config is read twice, and a bad
      // value logs twice and falls back to 3 each time.
      this.pushServiceThreadPool = new PushServiceThreadPool(getDBQueueConnections());
      this.cloudantNotificationRouter = new CloudantNotificationRouter((PushServiceCloudantStore) this.store, this.dispatcher, this.listener, this.pushServiceThreadPool);
      
    }
    
    // Fixed-size pool whose ThreadFactory names threads PushRequestProcessor-pool-1, -2 and so on,
    // and marks them daemon so they do not keep the JVM running at exit.
    this.requestProcessorThreadPool = Executors.newFixedThreadPool(getDBQueueConnections(), new ThreadFactory() {
      private int count = 0;
      @Override
      public Thread newThread(Runnable r) {
          Thread thread = new Thread(r, "PushRequestProcessor-pool-" + ++count);
          thread.setDaemon(true);
          return thread;
      }
    });

  }
  
  /**
   * Returns pw.dbQueue.connections, or 3 when reading the value throws. The failure is logged
   * under the init runtime-error key rather than propagated, so init() always gets a pool size.
   */
  private int getDBQueueConnections() {

    int dbQueueConnections = 3;
    try {
      dbQueueConnections = pushConfig.getInt(PROPERTY_DBQUEUE_CONNECTIONS);
    } catch (Exception e) {
      logger.error(e, "init",
          "logger.initruntimeerror");
    }
    return dbQueueConnections;

  }

  
  /**
   * Can be called before or after init(); init() only installs a default when this field is still
   * null.
   */
  public void setReportingService(PushReportsService reportService) {
    this.analytics = reportService;
  }


  @Override
  public void destroy() {
    if (this.requestProcessorThreadPool != null) {
      this.requestProcessorThreadPool.shutdown();
    }
    if (this.pushServiceThreadPool != null) {
      this.pushServiceThreadPool.shutdown();
    }
    if (this.store != null) {
      this.store.destroy();
    }
  }

  @Override
  public PushReportsService getReportsService() {
    return this.analytics;
  }

  @Override
  public boolean createApplication(String applicationId) throws PushWorksException {

    String SOURCEMETHOD = "createApplication";
    logger.entering(SOURCEMETHOD);

    try {
      PushApplication application = this.getApplicationEntity(applicationId);
      if (application == null) {
        application = new PushApplication();
        application.setName(applicationId);

        logger.debug(SOURCEMETHOD, "Creating an application with applicationId "+applicationId);
        this.store.create(application);

        return true;
      } else {

        logger.error(SOURCEMETHOD, "logger.resourceExist", "PushApplication", applicationId);
        return false;
      }
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public boolean environmentExists(String environmentId) throws PushWorksException {
    String SOURCEMETHOD = "environmentExists";
    logger.entering(SOURCEMETHOD);
    try {
      logger.debug(SOURCEMETHOD, "Check if environment exists for "+environmentId);
      return this.getEnvironmentEntity(environmentId) != null;
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public Collection<String> getAllApplications() throws PushWorksException {

    String SOURCEMETHOD = "getAllApplications";

    logger.entering(SOURCEMETHOD);

    try {

      // fields("name") limits the query to the name, the only value read from each result.
      List<PushApplication> apps = this.store.getResult(this.store
    		  												.queryBuilder(PushApplication.class)
    		  												.fields("name")
    		  												.build());
      Collection<String> appNames = new ArrayList<String>();

      for ( PushApplication app : apps) {
        appNames.add(app.getName());
      }

      return appNames;
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public void deleteApplication(String applicationId) throws PushWorksException {

    String SOURCEMETHOD = "deleteApplication";
    logger.entering(SOURCEMETHOD);

    try {

      logger.debug(SOURCEMETHOD, "Deleting the application "+applicationId);

      PushApplication application = this.getApplicationEntity(applicationId);

      if (application == null) {
        throw new PushWorksEntityNotFoundException("PushApplication", applicationId);
      } 

      if (this.store.supportsAutoCascade()) {

        List<PushDevice> devices = this.getDeviceEntities(applicationId);
        List<PushApplication> apps = new ArrayList<PushApplication>();
        apps.add(application);

        this.store.delete(this.<PushResource> merge(devices, apps));
      } else {

        List<PushEnvironment> envs = getEnvironmentEntitiesOfApp(applicationId);
        List<PushTag> tags = getTagEntitiesOfApp(applicationId);
        List<PushDevice> devices = this.getDeviceEntities(applicationId);
        List<PushSubscription> subscriptions = this.getSubscriptionEntities(applicationId);
        List<PushApplication> apps = new ArrayList<PushApplication>();
        apps.add(application);

        this.store.delete(this.<PushResource> merge(envs, tags, devices, subscriptions, apps));
      }



    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }

  }

  @Override
  public Set<Platform> getPlatforms(String applicationId) throws PushWorksException {
    String SOURCEMETHOD = "getPlatforms";
    logger.entering(SOURCEMETHOD);
    try {
      List<PushEnvironment> envs = this.store.getResult(this.store.queryBuilder(PushEnvironment.class).fields("platform").param("application.name", applicationId).build());

      Set<Platform> platforms = new HashSet<Platform>();
      for (PushEnvironment env : envs) {
        platforms.add(env.getPlatform());
      }

      logger.debug(SOURCEMETHOD, "Number of platforms for application "+applicationId+ " is "+platforms.size());
      return platforms;

    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public void updateEnvironment(String applicationId, String environmentId,
      PushEnvironmentInfo credentials) {

    try {
      PushApplication application = this.getApplicationEntity(applicationId);

      if (application == null) {
        throw new PushWorksEntityNotFoundException("PushApplication", applicationId);
      }

      Platform platform = credentials.getPlatform();

      // The environment is looked up by name alone, not scoped to applicationId.
      PushEnvironment appConfig = this.getEnvironmentEntity(environmentId);
      if (appConfig == null) {
        credentials.validate();
        appConfig = new PushEnvironment();
        appConfig.setName(environmentId);
        appConfig.setConfigData(credentials.getCertificateBlob());
        appConfig.setConfigStr(credentials.asJson());
        appConfig.setPlatform(platform);
        appConfig.setApplication(application);
        this.store.create(appConfig);
      } else {
        credentials.merge(appConfig.getConfigStr(), appConfig.getConfigData());
        appConfig.setConfigData(credentials.getCertificateBlob());
        appConfig.setConfigStr(credentials.asJson());
        this.store.update(appConfig, appConfig);
      }
      // Runs only after the store write has returned in either branch, so a create or update that
      // throws never reaches the dispatcher.
      this.dispatcher.register(environmentId, credentials);
    } finally {
      this.store.clear();
    }

  }

  @Override
  public void updateEnvironment(String environmentId, boolean enabled) throws PushWorksException {

    String SOURCEMETHOD = "updateEnvironment";
    logger.entering(SOURCEMETHOD);

    try {

      PushEnvironment environment = this.getEnvironmentEntity(environmentId);
      if (environment == null) {
        throw new PushWorksEntityNotFoundException("PushEnvironment", environmentId);
      }
      environment.setEnabled(enabled);
      logger.debug(SOURCEMETHOD, "Update the environment "+environmentId+" with enabled as "+enabled);
      this.store.update(environment, environment);
      this.setNotificationsEnabled(environmentId, enabled);

    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public boolean isEnabled(String environmentId) throws PushWorksException {
    try {

      PushEnvironment environment = this.getEnvironmentEntity(environmentId);
      return environment != null && environment.isEnabled();

    } finally {
      this.store.clear();
    }
  }

  @Override
  public void deleteEnvironment(String environmentId) {

    String SOURCEMETHOD = "deleteEnvironment";
    logger.entering(SOURCEMETHOD);
    logger.debug(SOURCEMETHOD, "Deleting environment "+environmentId);

    try {
      PushEnvironment environment = this.getEnvironmentEntity(environmentId);

      if(environment == null) {
        throw new PushWorksEntityNotFoundException("PushEnvironment", environmentId);
      }

      Platform platform = environment.getPlatform();

      if (this.store.supportsAutoCascade()) {

        List<PushDevice> devices = getDeviceEntities(environmentId);
        List<PushEnvironment> envs = new ArrayList<PushEnvironment>();
        envs.add(getEnvironmentEntity(environmentId));
        this.store.delete(this.<PushResource> merge(devices, envs));
      } else {
        List<PushDevice> devices = getDeviceEntities(environmentId);
        List<PushSubscription> subscriptions = getSubscriptionEntities(environmentId);
        List<PushEnvironment> envs = new ArrayList<PushEnvironment>();
        envs.add(getEnvironmentEntity(environmentId));
        this.store.delete(this.<PushResource> merge(devices, subscriptions, envs));
      }

      // Reached only after the store delete returns; a not-found throw skips it.
      this.dispatcher.unregister(environmentId, platform);

    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public PushEnvironmentInfo getEnvironment(String environmentId) {
    try {
      // An environment that does not exist gives null, which the callers answer as not found.
      PushEnvironment environment = getEnvironmentEntity(environmentId);
      return environment == null ? null : toEnvironmentInfo(environment);
    } finally {
      this.store.clear();
    }
  }

  @Override
  public Map<String, PushEnvironmentInfo> getAllEnvironments() {

    try {

      Map<String, PushEnvironmentInfo> allEnvironments = new HashMap<String, PushEnvironmentInfo>();

      List<PushEnvironment> pushEnvironments = this.store.getResult(this.store.queryBuilder(PushEnvironment.class).build());

      for(PushEnvironment pushEnvironment:pushEnvironments) {
        allEnvironments.put(pushEnvironment.getName(), toEnvironmentInfo(pushEnvironment));
      }

      logger.debug("getAllEnvironments()", "Total number of environments returned are "+allEnvironments.size());
      return allEnvironments;
    } finally {
      this.store.clear();
    }

  }

  @Override
  public String getApplicationOfEnvironment(String environmentId) {
    try {

      PushEnvironment env = this.store.getSingleResult(this.store.queryBuilder(PushEnvironment.class).fields("application.name").param("name", environmentId).build());

      String appName = env.getApplication().getName();
      logger.debug("getApplicationOfEnvironment()", "The application associated with the environment "+environmentId +" is "+appName);
      return appName;
    } finally {
      this.store.clear();
    }
  }

  @Override
  public boolean applicationExists(String applicationId) throws PushWorksException{
    try {

      return this.getApplicationEntity(applicationId) != null;
    } finally {
      this.store.clear();
    }
  }

  @Override
  public boolean createTag(String applicationId, String tagName) throws PushWorksException {

    PushTag tag =new PushTag();
    tag.setName(tagName);
    logger.debug("createTag()", "Creating a tag " + tagName + " for the application "+applicationId);
    return createTag(applicationId, tag);

  }

  @Override
  public boolean tagExists(String applicationId, String tagName) throws PushWorksException {
    return this.getTag(applicationId, tagName) != null;

  }

  @Override
  public boolean createTag(String applicationId, PushTag tag) throws PushWorksException{

    String SOURCEMETHOD = "createTag";
    logger.entering(SOURCEMETHOD);
    try {
      PushApplication application = this.getApplicationEntity(applicationId);
      if (application == null) {
        throw new PushWorksEntityNotFoundException("PushApplication", applicationId);
      }

      this.validateTagName(tag.getName());

      logger.debug(SOURCEMETHOD, "Attempting to verify if the tag "+tag.getName()+ " already exits");

      PushTag existingTag = this.getTagEntity(applicationId, tag.getName());

      if (existingTag != null) {
        return false;
      } else {

        logger.debug(SOURCEMETHOD, "Creating the tag "+tag.getName());

        tag.setApplication(application);
        this.store.create(tag);
        return true;
      }
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public PushTag updateTag(String applicationId, PushTag inputTag) throws PushWorksException {
    String SOURCEMETHOD = "updateTag";
    logger.entering(SOURCEMETHOD);

    try {
      PushTag tag = this.getTagEntity(applicationId, inputTag.getName());

      if (tag == null) {
        throw new PushWorksEntityNotFoundException("PushTag", inputTag.getName());
      }

      return this.store.update(inputTag, tag);
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public PushTag getTag(String applicationId, String tagName) throws PushWorksException {
    String SOURCEMETHOD = "getTag";
    logger.entering(SOURCEMETHOD);
    try {
      return this.getTagEntity(applicationId, tagName);
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public List<PushTag> getAllTags(String applicationId, int offset, int size,
      List<String> filters) throws PushWorksException {
    String SOURCEMETHOD = "getAllTags";
    logger.entering(SOURCEMETHOD);
    PushServiceQueryBuilder<PushTag> psq = this.store.queryBuilder(PushTag.class).param("application.name", applicationId).offset(offset).size(size);
    if(filters != null && filters.size() > 0){
      psq.filter(this.store.createTagPredicateBuilder(sff.getSearchFilter(filters)));
    }
    try {
      return this.store.getResult(psq.build());
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public void deleteTag(String applicationId, String tagName) throws PushWorksException {

    String SOURCEMETHOD = "deleteTag";
    logger.entering(SOURCEMETHOD);

    try {
      PushTag tag = this.getTagEntity(applicationId, tagName);

      if (tag == null) {
        throw new PushWorksEntityNotFoundException("PushTag", tagName);
      }

      List<PushSubscription> subscriptions = this.store.getResult(this.store.queryBuilder(PushSubscription.class).param("device.applicationId", applicationId).param("tagName", tagName).build());

      List<PushTag> tags = new ArrayList<PushTag>();
      tags.add(tag);
      this.store.delete(this.<PushResource> merge(subscriptions, tags));

    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }

  }
  
  @Override
public boolean deleteMessage(String applicationId, String messageId) throws PushWorksException{
	  
	  String SOURCEMETHOD = "deleteMessage";
	    logger.entering(SOURCEMETHOD);
	    boolean deleted;

	    try {
	    	
	    	if(this.pushConfig.isStoreCloudant() && this.pushConfig.getBoolean("pw.messageStatus.enabled")){
	    	
	          List<PushMessage> message = this.getMessageEntitiesOfApp(applicationId, messageId);
	          List<PushMessageStatus> messageStatus = this.getMessageStatusEntitiesOfApp(applicationId, messageId);

	          logger.debug(SOURCEMETHOD, "message "+message);
	          logger.debug(SOURCEMETHOD, "messageStatus "+messageStatus);

	          if ((message == null &&  messageStatus == null )  || (message.size() == 0 && messageStatus.size() == 0 )) {
	            throw new PushWorksEntityNotFoundException("PushMessage", messageId);
	          }

	          this.store.delete(this.<PushResource> merge(message, messageStatus));
	          deleted = true;
	    	} else {
	    		logger.debug(SOURCEMETHOD, "delete message for relational is not available");
	    		deleted = false;
	    	}
	    } finally {
	      this.store.clear();
	      logger.exiting(SOURCEMETHOD);
	    }
	    
	    return deleted;
  }

  @Override
  public boolean registerDevice(String environmentId, PushDevice device, boolean enableBroadcast, boolean validateEnvironment, boolean generateNotificationKey)
      throws PushWorksException {

    String SOURCEMETHOD = "registerDevice";
    logger.entering(SOURCEMETHOD);
    
    try {

      if(validateEnvironment && !environmentExists(environmentId)) {
        logger.debug(SOURCEMETHOD, "The push environment for "+environmentId + " was not found");
        throw new PushWorksEntityNotFoundException("PushEnvironment", environmentId);
      }

      this.verifyDevice(device);

      // detect duplicates
      PushDevice deviceExisting = this.getDeviceEntity(environmentId, device.getDeviceId());

      if (deviceExisting == null) {

        PushDevice deviceWithSameTokenExisting = this.getDeviceByToken(environmentId, device.getToken());
        if (deviceWithSameTokenExisting == null) {
          // The device is bound to the environment id from the arguments; verifyDevice does not
          // require one in the device body.
          device.setEnvironmentId(environmentId);

          if (generateNotificationKey && device.getPlatform() == Platform.G) {
            device.setKey(this.getNotificationKey(environmentId, device.getUserId(), null, device.getToken(), null));
          }

          if (enableBroadcast) {
            PushSubscription deviceSubscription = new PushSubscription();
            deviceSubscription.setTagName("Push.ALL");
            deviceSubscription.setDevice(device);
            deviceSubscription.setUserId(device.getUserId());
            // The device is created before the subscription that references it.
            this.store.create(device);
            this.store.create(deviceSubscription);
          } else {
            this.store.create(device);
          }

          logger.debug(SOURCEMETHOD, "Successfully registered the device "+device.getDeviceId()+" for the environment "+environmentId+
        		  		" with the userId "+device.getUserId()+" with the applicationId "+device.getApplicationId());
          return true;
        } else {
          // The stored record gets the new device id and is then updated from the request's
          // device, keeping one record per token in the environment.
          deviceWithSameTokenExisting.setDeviceId(device.getDeviceId());
          this.store.update(device, deviceWithSameTokenExisting);

          logger.debug(SOURCEMETHOD, "Updated the device with DeviceID "+deviceWithSameTokenExisting.getDeviceId()+" for the environment "+environmentId
        		  						+" to DeviceID "+device.getDeviceId());
          return true;
        }

      }

      logger.debug(SOURCEMETHOD, "Unable to register the device "+device.getDeviceId()+" for the environment "+environmentId +" as the device already exists");
      return false;
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
    
  }

  @Override
  public PushDevice updateDevice(String environmentId, PushDevice inputDevice, boolean generateNotificationKey)
      throws PushWorksException {

    String SOURCEMETHOD = "updateDevice()";
    logger.entering(SOURCEMETHOD);
    
    try {
    	PushDevice updatedDevice = null;
	    String deviceId = inputDevice.getDeviceId();
	    PushDevice device = getDeviceEntity(environmentId, deviceId);
	    if (device == null) {
	      throw new PushWorksEntityNotFoundException("PushDevice", deviceId);
	    }
	    validateDevice(inputDevice, deviceId);
	
	    if (generateNotificationKey && device.getPlatform() == Platform.G) {
	      inputDevice.setKey(this.getNotificationKey(environmentId, device.getUserId(), device.getToken(), inputDevice.getToken(), device.getKey()));
	    }
	
	    updatedDevice = this.store.update(inputDevice, device);
	
	    if (!this.store.supportsAutoCascade()) {
	      // Called with offset 0 and size 0, the same pair every internal caller of
	      // _getSubscriptionsOfDevice passes.
	      List<PushSubscription> subscriptions = this._getSubscriptionsOfDevice(environmentId, deviceId, 0, 0);
	      for (PushSubscription subscription: subscriptions) {
	        subscription.setDevice(updatedDevice);
	      }
	      store.update(subscriptions);
	    }
	
	    logger.debug(SOURCEMETHOD, "Successfully updated the device "+inputDevice.getDeviceId()+" for the environment "+environmentId);
	    
	    return updatedDevice;
    
    } finally {
        this.store.clear();
        logger.exiting(SOURCEMETHOD);
    }
  }

  private void validateDevice(PushDevice device, String deviceId)
		throws PushWorksException {
	  
	if (device == null) {
	    throw new PushWorksEntityNotFoundException("PushDevice", deviceId);
	}
	
	String userId = device.getUserId();
	if (userId != null && userId.length() > 254) {
		newBadRequestException("validateDevice()", "userId");
	}
  
  }

  @Override
  public void updateDeviceStatus(String applicationId, String deviceId, int status) {

    String SOURCEMETHOD = "updateDeviceStatus";
    logger.entering(SOURCEMETHOD);
    
    try {

      logger.debug(SOURCEMETHOD, "Set the device status for the device "+deviceId+" in application "+applicationId+ " to the status "+status);
      if (applicationId == null) {
        List<PushDevice> devices = this.store.getResult(this.store.queryBuilder(PushDevice.class).param("deviceId", deviceId).build());
        for (PushDevice device : devices) {
          device.setStatus(status);
          if (!this.store.supportsAutoCascade()) {
            List<PushSubscription> subscriptions = this.store.getResult(this.store.queryBuilder(PushSubscription.class).param("device.deviceId", deviceId).build());

            for (PushSubscription subscription: subscriptions) {
              subscription.setDevice(device);
            }
            this.store.update(subscriptions);
          }
        }
        // All matched devices are saved in one batch after the loop.
        this.store.update(devices);
      } else {
        PushDevice device = this.getDeviceEntity(applicationId, deviceId);
        if (device != null) {
          device.setStatus(status);
          if (!this.store.supportsAutoCascade()) {
            List<PushSubscription> subscriptions = this.store.getResult(this.store.queryBuilder(PushSubscription.class).param("device.deviceId", deviceId).build());

            for (PushSubscription subscription: subscriptions) {
              subscription.setDevice(device);
            }
            this.store.update(subscriptions);
          }
          this.store.update(device, device);
        }
      }
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public PushDevice getDevice(String applicationId, String deviceId) throws PushWorksException {
    String SOURCEMETHOD = "getDevice";
    logger.entering(SOURCEMETHOD);
    try {
      return getDeviceEntity(applicationId, deviceId);
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public void unregisterDevice(String applicationId, String deviceId)
      throws PushWorksException {

    String SOURCEMETHOD = "unregisterDevice";
    logger.entering(SOURCEMETHOD);
    
    try {
      PushDevice device = this.getDeviceEntity(applicationId, deviceId);

      if (device == null) {
        throw new PushWorksEntityNotFoundException("PushDevice", deviceId);
      }

      logger.debug(SOURCEMETHOD, "Unregister the device "+deviceId+ " for the application "+applicationId);
      if (this.store.supportsAutoCascade()) {
        this.store.delete(device);
      } else {
        List<PushSubscription> subscriptions = _getSubscriptionsOfDevice(applicationId, deviceId, 0, 0);
        List<PushDevice> devices = new ArrayList<PushDevice>();
        devices.add(device);
        this.store.delete(this.<PushResource> merge(subscriptions, devices));
      }
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public List<PushDevice> getDevicesOfUser(String applicationId, String userId, int offset, int size, List<String> filters)
      throws PushWorksException {

	String SOURCEMETHOD = "getDevicesOfUser";
	logger.entering(SOURCEMETHOD);

	try {
	    PushServiceQueryBuilder<PushDevice> psq = this.store.queryBuilder(PushDevice.class).param("applicationId", applicationId).param("userId", userId).offset(offset).size(size);
	    if(filters != null && filters.size() > 0){
	      psq.filter(this.store.createDevicePredicateBuilder(sff.getSearchFilter(filters)));
	    }
	    return this.store.getResult(psq.build());
	 } finally {
		 this.store.clear();
		 logger.exiting(SOURCEMETHOD);
	 }
  }
  
  @Override
  public List<PushDevice> getDevices(String applicationId, int offset, int size, List<String> filters) {
    try {

      PushServiceQueryBuilder<PushDevice> psq = this.store.queryBuilder(PushDevice.class).param("applicationId", applicationId).offset(offset).size(size);

      if(filters != null && filters.size() > 0){
        psq.filter(this.store.createDevicePredicateBuilder(sff.getSearchFilter(filters)));
      }

      return this.store.getResult(psq.build());
    } finally {
      this.store.clear();
    }
  }

  /**
   * Accepts an id naming either an application or an environment and throws not-found when it
   * names neither. Each check clears the store.
   */
  private void verifyAppOrEnvExists(String applicationId) {
    if (!this.applicationExists(applicationId) && !this.environmentExists(applicationId)) {
      throw new PushWorksEntityNotFoundException("PushApplication", applicationId);
    }
  }

  @Override
  public List<PushDevice> findDevices(String applicationId, String deviceId) throws PushWorksException {

    String SOURCEMETHOD = "findDevices";
    logger.entering(SOURCEMETHOD);
    
    try {

      List<PushDevice> devices = this.store.getResult(this.store.queryBuilder(PushDevice.class).param("applicationId", applicationId).param("deviceId", deviceId).build());

      return devices;

    } finally {
      this.store.clear();
    }
  }

  @Override
  public void deleteDevice(String deviceId) throws PushWorksException {
    String SOURCEMETHOD = "deleteDevice";
    logger.entering(SOURCEMETHOD);
    logger.debug(SOURCEMETHOD, "Request to delete the devices with device Id "+deviceId);

    try {

      List<PushDevice> devices = this.store.getResult(this.store.queryBuilder(PushDevice.class).param("deviceId", deviceId).build());
      deleteDevices(devices);


    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }

  }

  @Override
  public void deleteDeviceByToken(String token) throws PushWorksException {

    String SOURCEMETHOD = "deleteDeviceByToken";
    logger.entering(SOURCEMETHOD);
    logger.debug(SOURCEMETHOD, "Request to delete device by token "+token);

    try {

      List<PushDevice> devices = this.store.getResult(this.store.queryBuilder(PushDevice.class).param("token", token).build());

      deleteDevices(devices);
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public List<PushDevice> getDevicesByToken(String token) throws PushWorksException {

    String SOURCEMETHOD = "getDevicesByToken";
    logger.entering(SOURCEMETHOD);

    try {
      return this.store.getResult(this.store.queryBuilder(PushDevice.class).param("token", token).build());
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public PushDevice getDeviceByToken(String applicationId, String token) throws PushWorksException {

    String SOURCEMETHOD = "getDeviceByAppIdAndToken";
    logger.entering(SOURCEMETHOD);

    try {
      return this.store.getSingleResult(this.store.queryBuilder(PushDevice.class).param("applicationId", applicationId).param("token", token).build());

    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public Long getDeviceCount(String appId) throws PushWorksException {
    return this.getDevicesCount(appId, null);
  }

  @Override
  public boolean subscribe(PushSubscription subscription) throws PushWorksException {

    String SOURCEMETHOD = "subscribeTag";
    logger.entering(SOURCEMETHOD);

    PushDevice device = subscription.getDevice();
    String applicationId = subscription.getDevice().getApplicationId();
    String tagName = subscription.getTagName();
    String deviceId = subscription.getDeviceId();

    logger.debug(SOURCEMETHOD, "Request to subscribe to tag "+tagName+" by the device "+deviceId+" for the application "+applicationId);
    if (device == null) {
      throw new PushWorksEntityNotFoundException("PushDevice", deviceId);
    }

    if (subscription.getAlias() == null && !this.tagExists(applicationId, tagName) && !tagName.equals("Push.ALL")) {
      throw new PushWorksEntityNotFoundException("PushTag", tagName);
    }

    try {

      PushSubscription existingSubscription = getSubscriptionOfTagAndDevice(applicationId, tagName, deviceId);
      if (existingSubscription != null) {
        return false;
      }

      this.store.create(subscription);
      return true;
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public void unsubscribe(PushSubscription subscription) {
    this.unsubscribe(subscription.getDevice().getApplicationId(), subscription.getDeviceId(), subscription.getTagName());
  }

  @Override
  public PushSubscription update(PushSubscription subscription) {
    try {
      return this.store.update(subscription, subscription);
    } finally {
      this.store.clear();
    }
  }

  @Override
  public List<PushSubscription> updateSubscriptionUser(String applicationId, String deviceId, String userId) {

    try {

      List<PushSubscription> deviceSubscriptions = getSubscriptionsOfDevice(applicationId, deviceId, 0, 0, null);

      if (deviceSubscriptions == null || deviceSubscriptions.isEmpty()) {
        return null;
      }

      for (PushSubscription subscription: deviceSubscriptions) {
        subscription.setUserId(userId);
      }

      return this.store.update(deviceSubscriptions);

    } finally {
      this.store.clear();
    }
  }

  @Override
  public void unsubscribe(String applicationId, String deviceId, String tagName) throws PushWorksException {

    String SOURCEMETHOD = "unsubscribeByTagAndDevice";
    logger.entering(SOURCEMETHOD);

    logger.debug(SOURCEMETHOD, "Request to unsubscribe for the application "+applicationId+ " with deviceId "+deviceId+" and tagName "+tagName);

    if (Utils.isStringEmpty(deviceId)) {
      newBadRequestException(SOURCEMETHOD, "deviceId");
    }

    if (Utils.isStringEmpty(tagName)) {
      newBadRequestException(SOURCEMETHOD, "tagName");
    }

    try {

      PushSubscription subscription = this.getSubscriptionEntityOfTagAndDevice(applicationId, tagName, deviceId);

      if (subscription == null) {
        throw new PushWorksEntityNotFoundException("PushSubscription", "TagName - "+tagName+ " ,DeviceId - "+deviceId);
      }

      this.store.delete(subscription);


    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public List<PushSubscription> getSubscriptions(String applicationId, String deviceId, String userId, String tagName, int offset, int size, List<String> filters)
      throws PushWorksException {

    String SOURCEMETHOD = "getSubscriptions()";
    logger.entering(SOURCEMETHOD);

    logger.debug(SOURCEMETHOD, "Get the subscriptions for the application "+applicationId+" with device Id "+deviceId+" and tagName "+tagName+" and userId " +userId);

    List<PushSubscription> subscriptions =  new ArrayList<PushSubscription>();

    if(!Utils.isStringEmpty(deviceId) && !Utils.isStringEmpty(tagName) && !Utils.isStringEmpty(userId)) {

      PushSubscription subscription = getSubscription(applicationId, tagName, deviceId, userId);
      if (subscription != null) {
        subscriptions.add(subscription);
      }

    } else if (!Utils.isStringEmpty(deviceId) && !Utils.isStringEmpty(tagName)) {

      PushSubscription subscription = getSubscriptionOfTagAndDevice(applicationId, tagName, deviceId);
      if (subscription != null) {
        subscriptions.add(subscription);
      }

    } else if (!Utils.isStringEmpty(tagName) && !Utils.isStringEmpty(userId)) {

      subscriptions = getSubscriptionsOfTagAndUser(applicationId, tagName, userId);

    } else if (!Utils.isStringEmpty(deviceId) && !Utils.isStringEmpty(userId)) {

      subscriptions = getSubscriptionsOfDeviceAndUser(applicationId, deviceId, userId);

    } else if (!Utils.isStringEmpty(deviceId)) {

      subscriptions = getSubscriptionsOfDevice(applicationId, deviceId, offset, size, filters);

    } else if (!Utils.isStringEmpty(tagName)) {

      subscriptions = getSubscriptionsOfTag(applicationId, tagName, offset, size, filters);

    } else if (!Utils.isStringEmpty(userId)) {

      subscriptions = getSubscriptionsOfUser(applicationId, userId, offset, size, filters);

    } else {

      subscriptions = getSubscriptions(applicationId, offset, size, filters);

    }

    logger.debug(SOURCEMETHOD, "Total number of subscriptions retrieved are "+subscriptions.size());
    logger.exiting(SOURCEMETHOD);

    return subscriptions;
  }

  @Override
  public Long getDeviceSubscriptionCount(String appId, Platform platform) throws PushWorksException {
    try {
      return this.store.getNumRows(this.store.queryBuilder(PushSubscription.class)
          .param("device.applicationId", appId).param("device.platform", platform).count("device.deviceId").build());
    } finally {
      this.store.clear();
    }
  }

  @Override
  public Long getUserSubscriptionCount(String appId, Platform platform) throws PushWorksException {
    try {
      return this.store.getNumRows(this.store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("device.platform", platform)
          .count("userId").build());
    } finally {
      this.store.clear();
    }
  }

  @Override
  public Long getDeviceSubscriptionCount(String appId) throws PushWorksException {
    try {
      return this.store.getNumRows(this.store.queryBuilder(PushSubscription.class)
          .param("device.applicationId", appId).count("device.deviceId").build());
    } finally {
      this.store.clear();
    }
  }

  @Override
  public Long getUserSubscriptionCount(String appId) throws PushWorksException {
    try {
      return this.store.getNumRows(this.store.queryBuilder(PushSubscription.class).param("device.applicationId", appId)
          .count("userId").build());
    } finally {
      this.store.clear();
    }
  }

  @Override
  public Long getSubscriptionCount(String appId) throws PushWorksException {

    String SOURCEMETHOD = "getCountOfSubscriptionByAppId";
    logger.entering(SOURCEMETHOD);
    try {
      return this.store.getNumRows(this.store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).count("id").build());
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public Long getDevicesCount(String applicationId, List<String> filters) throws PushWorksException {

    String SOURCEMETHOD = "getDevicesCount";
    logger.entering(SOURCEMETHOD);
    PushServiceQueryBuilder<PushDevice> psq = this.store.queryBuilder(PushDevice.class).param("applicationId", applicationId).count("id");
    if(filters != null && filters.size() > 0) {
      psq.filter(this.store.createDevicePredicateBuilder(sff.getSearchFilter(filters)));
    }

    try {

      Long retVal = this.store.getNumRows(psq.build());
      logger.debug(SOURCEMETHOD, "The number of devices for the application "+applicationId+" is "+retVal+". Number of filters applied are "+(filters != null ? filters.size(): 0));
      return retVal;
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public Long getDevicesCountOfUser(String applicationId, String userId, List<String> filters) {

	String SOURCEMETHOD = "getDevicesCount";
    logger.entering(SOURCEMETHOD);

    try {
    	// filters are not applied to the count
    	Long retVal = this.store.getNumRows(this.store.queryBuilder(PushDevice.class).param("applicationId", applicationId).param("userId", userId).count("id").build());
    	logger.debug(SOURCEMETHOD, "The number of devices for the user "+userId+" is "+retVal+ " for the application "+applicationId+". Number of filters applied are "+(filters != null ? filters.size(): 0));
    	return retVal;
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }
  
  @Override
  public Long getTagsCount(String applicationId, List<String> filters) {

    String SOURCEMETHOD = "getTagsCount";
    logger.entering(SOURCEMETHOD);

    try {

      return this.store.getNumRows(this.store.queryBuilder(PushTag.class).param("application.name", applicationId).count("id").build());

    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public Long getSubscriptionCount(String appId, String tagName) throws PushWorksException {

    String SOURCEMETHOD = "getCountOfSubscriptionByTag";
    logger.entering(SOURCEMETHOD);
    try {
      return this.store.getNumRows(this.store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("tagName", tagName).count("id").build());
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public Long getSubscribedUserCount(String tagName) throws PushWorksException {

    String SOURCEMETHOD = "getSubscribedUserCount";
    logger.entering(SOURCEMETHOD);
    try {
      Long numSubscribers = this.store.getNumRows(this.store.queryBuilder(PushSubscription.class).param("tagName", tagName).count("userId").build());
      logger.debug(SOURCEMETHOD, "The number of subscribed users for tag "+tagName +" are "+numSubscribers);
      return numSubscribers;
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public PushSubscription getSubscriptionOfTagAndDevice(String applicationId,
      String tag, String deviceId) throws PushWorksException {

    String SOURCEMETHOD = "getSubscriptionOfTagAndDevice";
    logger.entering(SOURCEMETHOD);
    try {
      return this.getSubscriptionEntityOfTagAndDevice(applicationId, tag, deviceId);
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public List<PushSubscription> getSubscriptionsOfTagAndUser(String applicationId,
      String tag, String userId) throws PushWorksException {

    String SOURCEMETHOD = "getSubscriptionsOfTagAndUser";
    logger.entering(SOURCEMETHOD);
    try {
      return this.getSubscriptionEntityOfTagAndUser(applicationId, tag, userId);
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public List<PushSubscription> getSubscriptionsOfDeviceAndUser(String applicationId,
      String deviceId, String userId) throws PushWorksException {

    String SOURCEMETHOD = "getSubscriptionsOfDeviceAndUser";
    logger.entering(SOURCEMETHOD);
    try {
      return this.getSubscriptionEntityOfDeviceAndUser(applicationId, deviceId, userId);
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public PushSubscription getSubscription(String applicationId, String tag, String deviceId, String userId) throws PushWorksException {

    String SOURCEMETHOD = "getSubscription";
    logger.entering(SOURCEMETHOD);
    try {
      return this.getSubscriptionEntity(applicationId, tag, deviceId, userId);
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public List<PushSubscription> getSubscriptionsOfDevice(String applicationId, String deviceId, int offset, int size, List<String> filters) {
    try {
      return _getSubscriptionsOfDevice(applicationId, deviceId, offset, size);
    } finally {
      this.store.clear();
    }
  }

  @Override
  public List<PushSubscription> getSubscriptionsOfTag(String appId, String tagName,
      int offset, int size, List<String> filters) {
    try {
      return this.store.getResult(this.store.queryBuilder(PushSubscription.class)
          .param("device.applicationId", appId).param("tagName", tagName).offset(offset).size(size).build());
    } finally {
      this.store.clear();
    }
  }

  @Override
  public List<PushSubscription> getSubscriptionsOfUser(String appId, String userId,
      int offset, int size, List<String> filters) {
    try {
      return this.store.getResult(this.store.queryBuilder(PushSubscription.class).param("device.applicationId", appId)
          .param("userId", userId).offset(offset).size(size).build());
    } finally {
      this.store.clear();
    }
  }

  @Override
  public List<PushSubscription> getSubscriptions(String appId, int offset, int size,
      List<String> filters) {
    try {
      PushServiceQueryBuilder<PushSubscription> psq = this.store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).offset(offset).size(size);
      if(filters != null && filters.size() > 0){
        psq.filter(this.store.createSubscriptionPredicateBuilder(sff.getSearchFilter(filters)));
      }
      return this.store.getResult(psq.build());
    } finally {
      this.store.clear();
    }
  }

  @Override
  public List<PushSubscription> getUserSubscriptions(String userId, String tag) {
    try {
      return _getUserSubscriptions(userId, tag);
    } finally {
      this.store.clear();
    }
  }

  @Override
  public List<PushSubscription> getDeviceSubscription(String deviceId,
      String userId, String tagName) throws PushWorksException {

    String SOURCEMETHOD = "getDeviceSubscriptionByDeviceIdAndTag";
    logger.entering(SOURCEMETHOD);

    try {
      return this.store.getResult(this.store.queryBuilder(PushSubscription.class).param("device.deviceId", deviceId).param("userId", userId).param("tagName", tagName).build());
    } finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }

  @Override
  public String getUserSubscriptionState(String userId,String tagName){

	  String SOURCEMETHOD = "getUserSubscriptionState";
	  logger.entering(SOURCEMETHOD);

	  try {

		  PushSubscription userSubscription = this.store.getSingleResult(this.store.queryBuilder(PushSubscription.class).fields("state").param("userId", userId).param("tagName",tagName).build());

		  if(userSubscription == null) {
			  return null;
		  } else {
			  logger.debug(SOURCEMETHOD, "The subscription state for the user " +userId+ " and the tagName " +tagName+ " is "+userSubscription.getState());
			  return userSubscription.getState();
		  }
	   } finally {
		   this.store.clear();
		   logger.exiting(SOURCEMETHOD);
	   }
  }

  /**
   * The listener's project and authentication context are captured on the submitting thread and
   * installed in the worker before any store access, so the job runs with the submitter's context;
   * clearContext in finally removes them from the reused pool thread. Devices between beginId and
   * endId are loaded by tag, or by platform when tagName is null, then sent to. The store is cast
   * to PushServiceCloudantStore. Any Throwable is logged, not propagated.
   */
  private void submitDatabaseReadJob(final String applicationId, final String tagName, final Platform platform, final long beginId, final long endId, final Message message) {

    final PushServiceListener listener = this.getPushServiceListener();
    final Object projectLocal = listener == null ? null : listener.getProjectLocal();
    final Object authenticationContext = listener == null ? null : listener.getAuthenticationContext();

    requestProcessorThreadPool.submit(new Runnable() {

      @Override
      public void run() {

        try {
          if(listener != null) {
            listener.setProjectLocalAndAuthenticationContext(projectLocal, authenticationContext);
          }

          List<NotificationDevice> notificationDevices;

          if(tagName != null) {
            notificationDevices = ((PushServiceCloudantStore) store).getNotificationDevices(applicationId, tagName, beginId, endId);
          } else {
            notificationDevices = ((PushServiceCloudantStore) store).getNotificationDevices(applicationId, platform, beginId, endId);
          }

          if(notificationDevices != null && notificationDevices.size() > 0) {
            sendNotificationToDevices(message, notificationDevices);
          }

        } catch (Throwable th) {
          logger.error(th, "submitNotification", "logger.submitNotificationFailed");
        } finally {
          if(listener != null) {
            listener.clearContext();
          }
        }

      }
    });
  }

  @Override
  public List<PushMessageStatus> getListMessageById(String applicationId, String messageId) {

	  if(this.pushConfig.isStoreCloudant() && this.pushConfig.getBoolean("pw.messageStatus.enabled")){
		  return this.store.getMessageStatus(applicationId, messageId);
	  } else {
		  logger.debug("getListMessageById", "delete message for relational is not available");
		  throw new WebApplicationException(404);
	  }

  }

  @Override
  public PushMessage getMessageById(String applicationId, String messageId) {
      if(this.pushConfig.isStoreCloudant() && this.pushConfig.getBoolean("pw.messageStatus.enabled")){
          PushMessage pushMessage = new PushMessage();
          pushMessage = pushMessagePersistence.getByMessageId(applicationId, messageId);
          return pushMessage;
      } else {
          logger.debug("getListMessageById", "delete message for relational is not available");
          return null;
      }
  }

  @Override
public List<PushMessage> getAllMessages(String applicationId, int offset, int size, List<String> filters) {
	  
	  String SOURCEMETHOD = "getAllMessages";
	    logger.entering(SOURCEMETHOD);

	    logger.debug(SOURCEMETHOD, "store is cloudant "+this.pushConfig.isStoreCloudant());
	    logger.debug(SOURCEMETHOD, "message status enabled is "+this.pushConfig.getBoolean("pw.messageStatus.enabled"));
	    if(this.pushConfig.isStoreCloudant() && this.pushConfig.getBoolean("pw.messageStatus.enabled")){
		    logger.debug(SOURCEMETHOD, "get all messages will be called");
		    PushServiceQueryBuilder<PushMessage> psq = this.store.queryBuilder(PushMessage.class).param("applicationId", applicationId).offset(offset).size(size);
		    if(filters != null && filters.size() > 0){
		      logger.debug(SOURCEMETHOD, "in if ");
		      psq.filter(this.store.createTagPredicateBuilder(sff.getSearchFilter(filters)));
		    }

		    try {
		      return this.store.getResult(psq.build());
		    } finally {
		      this.store.clear();
		      logger.exiting(SOURCEMETHOD);
		    }
	    }else {
	    	logger.debug("getListMessageById", "get all message for relational is not available");
	    	return null;
	    }
	  }

  @Override
public List<PushMessageStatus> getMessagesByStatus(String applicationId, String messageStatus, int offset, int size) throws PushWorksException {
	  
	  String SOURCEMETHOD = "getMessagesByStatus";
	    logger.entering(SOURCEMETHOD);
	    
	      if (this.pushConfig.isStoreCloudant() && this.pushConfig.getBoolean("pw.messageStatus.enabled")) {
	          return this.store.getMessageByStatus(applicationId, messageStatus, offset, size);
	      }else {
		    logger.debug("getListMessageById", "get message by status for relational is not available");
	    	return null;
	    }
	   
  }

  @Override
  public Long getMessageStatusCount(String applicationId, final String Status)  throws PushWorksException{
      
	  String SOURCEMETHOD = "getMessagesStatusCount";
	    logger.entering(SOURCEMETHOD);
	    
	    if(this.pushConfig.isStoreCloudant() && this.pushConfig.getBoolean("pw.messageStatus.enabled")){
	    	return this.store.getMessagesStatusCount(applicationId, Status);
	    }  else {
	    	logger.debug("getListMessageById", "get message status count for relational is not available");
	    	throw new WebApplicationException(404);
	    }
 }

  @Override
  public Long getMessagesCount(String applicationId, List<String> filters) {

	  String SOURCEMETHOD = "getMessagesCount";
	    logger.entering(SOURCEMETHOD);
	    
	    if(this.pushConfig.isStoreCloudant() && this.pushConfig.getBoolean("pw.messageStatus.enabled")){
	    	
	    	try {

	    	      PushServiceQueryBuilder<PushMessage> psq = this.store.queryBuilder(PushMessage.class).param("applicationId", applicationId).count("applicationId");
	    	     
	    	      Long retVal = this.store.getNumRows(psq.build());
	    	      return retVal;
	    	    } finally {
	    	      this.store.clear();
	    	      logger.exiting(SOURCEMETHOD);
	    	    }
	    } else {
	    	logger.debug("getListMessageById", "get message count for relational is not available");
	    	throw new WebApplicationException(404);
	    }
  }

  @Override
public PushMessageStatus getMessageStatus(String applicationId, String messageId) throws PushWorksException {

	  String SOURCEMETHOD = "getMessageStatus()";
	    logger.entering(SOURCEMETHOD);

	    PushMessageStatus pushMessageStatusLog = new PushMessageStatus();
	    
	    if(this.pushConfig.isStoreCloudant() && this.pushConfig.getBoolean("pw.messageStatus.enabled")){
	    	
	    	
		    
		    try {
		    	
		    	List<PushMessageStatus> pushMessageList = this.getListMessageById (applicationId, messageId);
		    	
		    	logger.debug("getMessageStatus()", "no of message status doc is "+pushMessageList.size());

		    	List<String> validUserIds = new ArrayList<String>();
		    	List<String> inValidUserIds = new ArrayList<String>();

		    	Map<Integer, String> batchStatus = new HashMap<Integer, String>();
		    	
		    	for (int i=0; i < pushMessageList.size(); i++){
		    		if(i==0) {
		    			pushMessageStatusLog = pushMessageList.get(i);
		    		} else {
		    			try {
		    			MessageStatus messageStatus = pushMessageList.get(i).getStatus();
		    			if( (batchStatus.get(pushMessageList.get(i).getBatchNumber()) != null) && !messageStatus.equals(MessageStatus.COMPLETE)){
		    				batchStatus.put(new Integer(pushMessageList.get(i).getBatchNumber()),pushMessageList.get(i).getStatus().toString());
		    			} 
		    			String additionalInfo = pushMessageList.get(i).getAdditionalInfo();    			
		    			if(additionalInfo != null) {
		    				JSONObject additionInfoJson = (JSONObject) JSON.parse(additionalInfo);
		    				logger.debug("getMessageStatus()","additionalInfo is "+additionalInfo);
		    				if(additionInfoJson.get("Success") != null) {
		    					validUserIds.addAll(Arrays.asList(((String)additionInfoJson.get("Success")).split("\\s*,\\s*")));
		    				}
		    				if(additionInfoJson.get("Failure") != null){
		    					inValidUserIds.addAll(Arrays.asList(((String)additionInfoJson.get("Failure")).split("\\s*,\\s*")));
		    				}
		    			}
		    			} catch (Exception ex){
		    				ex.printStackTrace();
		    				logger.error("getMessageStatus", "Exception eoccured");
		    				
		    			}
		    			
		    		}
		 	    }
		    	
	    	
		    	// Overwrites additionalInfo only when some id was collected, so with no Success or
		    	// Failure entries the summary keeps its own. With no documents at all, an empty
		    	// new PushMessageStatus is returned.
		    	if( ( (validUserIds != null) && (validUserIds.size() > 0) ) || ( (inValidUserIds != null) && (inValidUserIds.size() > 0) ) )
		    	{
		    		pushMessageStatusLog.setAdditionalInfo(getUserIdJson(validUserIds, inValidUserIds).toString());
		    	}
		    } finally {
		      logger.exiting(SOURCEMETHOD);
		    }
		    return pushMessageStatusLog;
	    	
	    } else {
	    	logger.debug("getListMessageById", "get all message for relational is not available");
	    	return null;
	    }
 }

  /**
   * Each key appears only when its list is non-empty. The values are the lists' toString() text
   * rather than JSON arrays: valid ids a and b with no invalid ones give {"Success":"[a, b]"}.
   */
  private String getUserIdJson(List<String> validUserIds, List<String> invalidUserIds) throws PushWorksException {

	    JSONObject res = new JSONObject();
	    if(validUserIds != null && validUserIds.size() > 0){
	      res.put("Success", validUserIds.toString());
	    }

	    if(invalidUserIds != null && invalidUserIds.size() > 0){
	      res.put("Failure", invalidUserIds.toString());
	    }

	    logger.debug("getUserIdJson()", res.toString());
	    return res.toString();
	  }

  public String replaceSpecial (String originalStr) {
	  return originalStr.replaceAll("\\\"", "\"");
  }

  @Override
  public long sendMessage(String applicationId, Message message) throws PushWorksException {

    String SOURCEMETHOD = "sendMessage()";
    logger.entering(SOURCEMETHOD);

    long delayTimeout = 0;
    try {
    	// A null applicationId skips the existence check; in single-target mode
    	// getPushServiceQuery then rejects it as a bad request.
    	if (applicationId != null) {
    	  this.verifyAppOrEnvExists(applicationId);
    	}
  
    	//use this boolean to indicate when message are sent to any devices
  
    	boolean msgSentToAtLeastOneDevice = false;
  
    	final String PROPERTY_SEND_MESSAGE_BATCH_SIZE = "pw.sendMessage.batchSize";
  
    	String pushMessageBatchSize = this.pushConfig.getProperty(PROPERTY_SEND_MESSAGE_BATCH_SIZE);
  
    	logger.debug(SOURCEMETHOD, "PROPERTY_SEND_MESSAGE_BATCH_SIZE value is "+ pushMessageBatchSize);
    	logger.debug(SOURCEMETHOD, "PROPERTY_MESSAGE_STATUS_ENABLED value is "+this.pushConfig.getBoolean("pw.messageStatus.enabled"));
    	
    	boolean handledAsSpecialCase = false;
  
    	// A null applicationId takes the paging path even when isStoreCloudant() is set.
    	if (this.pushConfig.isStoreCloudant() && applicationId != null ) {
  
    		PushServiceCloudantStore cloudantStore = (PushServiceCloudantStore) this.store;
  
    		if(this.pushConfig.getBoolean("pw.messageStatus.enabled")){
  
    			/* create push message */
  
    			PushMessageBuilder pmb = new PushMessageBuilder();
    			pmb.setApplicationId(applicationId);
    			pmb.setMessage(message);  		
    			PushMessage pushMessage = pmb.buildMessage();
    			// The message gets the id only after its PushMessage record is created, and the
    			// status record below carries the same id so the two can be matched later.
    			String messageId = generateUniqueMessageId();
    			pushMessage.setMessageId(messageId);
    			cloudantStore.create(pushMessage);
    			message.setMessageId(messageId);
    			logger.debug(SOURCEMETHOD, "message ID is "+message.getMessageId());
  
    			PushMessageStatus pushMessageStatus = pmb.buildMessageStatus();
    			pushMessageStatus.setStatus(MessageStatus.ACCEPTED); 		
    			pushMessageStatus.setMessageId(messageId);
    			logger.debug("BatchedSender", "message ID is "+message.getMessageId());
    			pushMessageStatus.setBatchNumber(0);
    			cloudantStore.create(pushMessageStatus);
  
    		}
  
    		handledAsSpecialCase = true;
    		
    		int batchSize = 0;
    		
    		// A missing or empty batch size leaves 0; a value that is not an integer throws
    		// NumberFormatException out of sendMessage.
    		if (pushMessageBatchSize != null && !pushMessageBatchSize.equals("")) {
    			batchSize = Integer.parseInt(pushMessageBatchSize);
    		} 
  
    		NotificationSummary ns = this.cloudantNotificationRouter.sendMessage(applicationId, message, message.getTarget(), batchSize, 
    				this.pushConfig.getBoolean("pw.messageStatus.enabled"));

    		// The summary's device count is what decides whether the no-devices error is thrown
    		// after this branch.
    		if(ns.getNumDevices() > 0) {
    			msgSentToAtLeastOneDevice = true;
    		}
  
    		delayTimeout = this.getDelayTimeoutInMilliSecs();
  
    	} 
  
    	if (!handledAsSpecialCase) {
  
    		// Keyset paging: after a full page, offset becomes the id of that page's last device,
    		// and a page shorter than size ends the loop. Example: size 500 and 1200 devices give
    		// pages of 500, 500 and 200, stopping after the 200. With size 0 no page is shorter
    		// than size, so the loop ends only when the store returns an empty page.
    		long offset = 0;
    		int size = 0;
    		if (pushMessageBatchSize != null && !pushMessageBatchSize.equals("")) {
    			size = Integer.parseInt(pushMessageBatchSize);
    		}
  
    		boolean hasMoreRecords = true;
    		PushServiceQuery<?> pushServiceQuery = this.getPushServiceQuery(applicationId, message);
  
    		while (hasMoreRecords) {
    			List<NotificationDevice> notificationDevices = this.store.getResult((PushServiceQuery<NotificationDevice>) pushServiceQuery, offset, size);
  
    			if(notificationDevices != null && notificationDevices.size() > 0) {
    				msgSentToAtLeastOneDevice = true;
  
    				if (logger.isDebugEnabled()) logger.debug(SOURCEMETHOD, "Number of devices to send the notification are "+notificationDevices.size());
  
    				// Each page adds its own per-platform estimate, so the returned delay is the
    				// sum over all pages.
    				delayTimeout += this.sendNotificationToDevices(message, notificationDevices);
  
    				if(notificationDevices.size() < size) {
    					hasMoreRecords = false;
    				} else {
    					offset =  notificationDevices.get(notificationDevices.size() -1).getId();
    				}
    			} else {
    				hasMoreRecords = false;
    			}
  
        }
      }

      if (!msgSentToAtLeastOneDevice) {
        logger.debug(SOURCEMETHOD, "There are no devices to send the notification");
        throw new PushWorksException("logger.noDevicesFound", new Object[0]);
      }

    } /* end of try */
    finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
    
    return delayTimeout;
  }
  
  /**
   * Concatenates four dash-free random UUIDs, the current millisecond time and the local host's
   * address bytes read as a String. It then takes 32 characters at a random offset. If anything
   * throws, such as resolving the local host, it falls back to one dash-free UUID cut to 32
   * characters, which is its full length.
   */
  private String generateUniqueMessageId(){
	  String messageId = null;
	  try {
		  String time = UUID.randomUUID().toString().replace("-", "");
		  String time2 = UUID.randomUUID().toString().replace("-", "");
		  String time3 = UUID.randomUUID().toString().replace("-", "");
		  String time4 = UUID.randomUUID().toString().replace("-", "");
		  
		  String now = Long.toString(System.currentTimeMillis());
	  	  String ipAddress = new String(InetAddress.getLocalHost().getAddress());
	  	  
	  	  StringBuffer data = new StringBuffer();
	  	  data.append(time);
	  	  data.append(time2);
	  	  data.append(time3);
	  	  data.append(time4);
	  	  data.append(now);
	  	  data.append(ipAddress);
	  	  SecureRandom random = new SecureRandom();

	  	  // The id is a 32-character window starting at a random offset in 0..99. The buffer holds
	  	  // 4 × 32 hex characters plus the timestamp and address, so endIndex, at most 131, stays
	  	  // inside it.
	  	  int beginIndex = random.nextInt(100);
	  	  int endIndex = beginIndex + 32;
	  	  
	  	  messageId = data.substring(beginIndex, endIndex);
	  	  logger.debug("generateUniqueMessageId", "message id is "+messageId);
	  	  
	  } catch(Exception ex){
		  ex.printStackTrace();
		  messageId = UUID.randomUUID().toString().replace("-", "").substring(0, 32);
	  }
  	  
  	  return messageId;
  }

  /**
   * Fetches all matching devices in one call, with offset 0 and Integer.MAX_VALUE as the size,
   * instead of paging as sendMessage does.
   */
  protected List<NotificationDevice> getNotificationDevices(String appId,  Message message) throws PushWorksException {

    String SOURCEMETHOD = "getNotificationDevices";

    try {

      PushServiceQuery<?> pushServiceQuery = getPushServiceQuery(appId, message);

      List<NotificationDevice> notificationDevices = this.store.getResult((PushServiceQuery<NotificationDevice>) pushServiceQuery, 0L, Integer.MAX_VALUE);

      if(logger.isDebugEnabled()) {
        if(notificationDevices != null && notificationDevices.size() > 0) {
          logger.debug(SOURCEMETHOD, "Number of devices to send the notification are "+notificationDevices.size());
        }
      }
      return notificationDevices;
    } 
    finally {
      this.store.clear();
      logger.exiting(SOURCEMETHOD);
    }
  }


  @Override
  public void maintain() {
    this.dispatcher.maintain();
  }

  /**
   * Builds a new PushConfig from configProperties on each call rather than returning the
   * pushConfig field that init() used.
   */
  public PushConfig getConfig() {
    return new PushConfig(this.configProperties);
  }

  public NotificationsSimulationManager getNotificationsSimulationManager() {
    return nsm;
  }

  public PushServiceListener getPushServiceListener() {
    return listener;
  }

  public Dispatcher getDispatcher() {
    return this.dispatcher;
  }

  /**
   * Deletes all of the application's devices in one store call, without the subscription cleanup
   * or listener calls of the list overload. logger.exiting is skipped when the delete throws,
   * because it sits after the try block.
   */
  protected void deleteDevices(String applicationId) throws PushWorksException {

    String SOURCEMETHOD = "deleteSubscriptionsOfApp";
    logger.entering(SOURCEMETHOD);

    try {

      this.store.delete(this.<PushResource> merge(getDeviceEntities(applicationId)));
    } finally {
      this.store.clear();
    }

    logger.exiting(SOURCEMETHOD);
  }

  /**
   * Builds the environment-info type matching the environment's platform. It seeds that object
   * from the stored config string and blob through merge and copies the enabled flag. A platform
   * not named in the switch falls through to null.
   */
  protected PushEnvironmentInfo toEnvironmentInfo(PushEnvironment environment) {
    switch(environment.getPlatform()) {
    case G:
      PushGcmEnvironmentInfo gcmCreds = new PushGcmEnvironmentInfo();
      gcmCreds.merge(environment.getConfigStr(), environment.getConfigData());
      gcmCreds.setEnabled(environment.isEnabled());
      return gcmCreds;
    case A:
      PushApnsEnvironmentInfo apnsCreds = new PushApnsEnvironmentInfo();
      apnsCreds.merge(environment.getConfigStr(), environment.getConfigData());
      apnsCreds.setEnabled(environment.isEnabled());
      return apnsCreds;
    case M:
      PushMpnsEnvironmentInfo mpnsCreds = new PushMpnsEnvironmentInfo();
      mpnsCreds.merge(environment.getConfigStr(), environment.getConfigData());
      mpnsCreds.setEnabled(environment.isEnabled());
      return mpnsCreds;
    case W:
      PushWnsEnvironmentInfo wnsCreds = new PushWnsEnvironmentInfo();
      wnsCreds.merge(environment.getConfigStr(), environment.getConfigData());
      wnsCreds.setEnabled(environment.isEnabled());
      return wnsCreds;
    case S:
      PushSmsEnvironmentInfo smsCreds = new PushSmsEnvironmentInfo();
      smsCreds.merge(environment.getConfigStr(), environment.getConfigData());
      smsCreds.setEnabled(environment.isEnabled());
      return smsCreds;
    }
    return null;
  }

  /**
   * Passes the flag on to the dispatcher, which is called after the environment's stored flag has
   * been updated.
   */
  protected void setNotificationsEnabled(String environmentId, boolean enabled) {
    logger.debug("setNotificationsEnabled()", "The Notifications for "+environmentId + " will be set to "+enabled);
    if (enabled) {
      this.dispatcher.enableNotificationsFor(environmentId);
    } else {
      this.dispatcher.disableNotificationsFor(environmentId);
    }
  }

  /**
   * Builds the device query for a message target without running it. An invalid target, a
   * single-target mode without an application id, and an unknown or Platform.S platform name are
   * bad requests. With tag names it queries subscriptions, narrowed by user and device ids and,
   * given an appId, by the device's application. With an appId and no tags it queries devices
   * themselves.
   */
  protected PushServiceQuery<?> getPushServiceQuery(String appId,  Message message) throws PushWorksException {

    String SOURCEMETHOD = "getPushServiceQuery";
    logger.entering(SOURCEMETHOD);

    Message.Target target = message.getTarget();

    if (!target.isValid()) {
      newBadRequestException(SOURCEMETHOD, "target");
    }

    if (target.isSingleTargetMode() && Utils.isStringEmpty(appId)) {
      newBadRequestException(SOURCEMETHOD, "applicationId");
    }

    List<String> deviceIds = target.getDeviceIds();
    List<String> userIds = target.getUserIds();
    List<String> tagNames = target.getTagNames();
    List<String> platformNames = target.getPlatforms();

    // Filled only when the target lists platforms; the device branch passes it even when it is
    // empty.
    List<Platform> platforms = new ArrayList<Platform>();

    if (target.hasPlatforms()) {
      for (String platform: platformNames) {
        if (platform != null) {
          Platform env = Utils.getPlatform(platform);
          if (env == null || env == Platform.S) {
            newBadRequestException(SOURCEMETHOD, "platforms");
          }
          platforms.add(env);
        }
      }
    }


    Class<?> find = PushSubscription.class;
    // The fields name the columns the query returns; the subscription variant adds alias, tagName
    // and options to the device columns.
    String[] fields ={ "device.id", "device.applicationId", "device.environmentId", "device.token", "device.platform", "device.key", "alias", "tagName", "options" };

    Map<String, Object> params = new HashMap<String, Object>();

    // With no appId and no tag names, params stays empty.
    if (appId == null) {
      if (target.hasTagNames()) {
        // device subscription
        params.put("tagNames", tagNames);
        if (target.hasUserIds()) {
          // user subscription
          params.put("userIds", userIds);
        } // if

        if (target.hasDeviceIds()) {
          // device specific
          params.put("deviceIds", deviceIds);
        } // if
      } 
    } else if (target.hasTagNames()){
      // app specific subscription
      params.put("device.applicationId", appId);
      params.put("tagNames", tagNames);
      if (target.hasUserIds()) {
        // user subscription
        params.put("userIds", userIds);
      } // if

      if (target.hasDeviceIds()) {
        // device specific
        params.put("deviceIds", deviceIds);
      } // if

    } else {
      // app specific device
      find = PushDevice.class;
      fields = new String[] {"id", "applicationId", "environmentId", "token", "platform", "key"};

      params.put("applicationId", appId);

      // User ids take precedence over device ids, which take precedence over platforms; only one
      // of the three narrows the device query. Example: a target with both userIds and deviceIds
      // reaches only the listed users' devices.
      if (target.hasUserIds()) {
        // user specific
        params.put("userIds", userIds);
      } else if (target.hasDeviceIds()) {
        // device specific
        params.put("deviceIds", deviceIds);
      } else {
        // platform specific - one or more platforms are allowed
        params.put("platforms", platforms);
      }
    }

    try {

      // The parameter dump is built only when debug logging is on, since it walks every list
      // value.
      if (logger.isDebugEnabled()) {
        StringBuffer loggingBuffer = new StringBuffer();


        for (Map.Entry<String, Object> entry: params.entrySet()) {
          loggingBuffer.append("key = "+entry.getKey()+" value = ");
          if (entry.getValue() instanceof List<?>) {
            List<?> values= (List<?>) entry.getValue();
            for (Object value: values) {
              loggingBuffer.append(value);
              loggingBuffer.append(",");
            }
          } else {
            loggingBuffer.append(entry.getValue());
          }
          loggingBuffer.append("\n");
        }

        logger.debug(SOURCEMETHOD, "Query for the devices with params "+loggingBuffer.toString());

      }

      return this.store.queryBuilder(find).params(params).fields(fields).build();
    } finally {
      logger.exiting(SOURCEMETHOD);
    }
  }

  /**
   * Throws noDevicesFound for a null or empty list. A sync flag of true in the message's gcm()
   * settings makes NotificationFactory build notifications per notification key. Notifications are
   * grouped by platform, and each platform adds an estimated send time for its device count. Each
   * notification is dispatched with the message id and batch number, and a positive
   * queueFullDelayTimeout from the dispatcher is slept before the next one.
   */
  private long sendNotificationToDevices(Message message, List<NotificationDevice> notificationDevices) throws PushWorksException {

    String SOURCEMETHOD = "sendNotificationToDevices()";
    logger.entering(SOURCEMETHOD);

    long delayTimeoutInMillisecs = 0;
    boolean sync = false;
    if (notificationDevices != null) {
      logger.debug(SOURCEMETHOD, "Attempt sending notification to "+notificationDevices.size()+" devices");
    }

    if (notificationDevices == null || notificationDevices.isEmpty()) {
      logger.debug(SOURCEMETHOD, "There are no devices to send the notification");
      throw new PushWorksException("logger.noDevicesFound", new Object[0]);
    }

    Map<Platform,List<Notification>> notificationsByPlatform = new HashMap<Platform,List<Notification>>();

    if (message.getSettings() != null) {
      Message.GCMSettings gcm = message.getSettings().gcm();

      if (gcm != null && gcm.getSync() != null && gcm.getSync()) {
        sync = true;
      }
    }

    if (sync) {
      NotificationFactory.buildMulticastNotificationsForNotificationKey(notificationsByPlatform, notificationDevices, message);
    } else {
      NotificationFactory.buildMulticastNotifications(notificationsByPlatform, notificationDevices, message);
    }

    for (Platform platform: notificationsByPlatform.keySet()) {
      List<Notification> notifications = notificationsByPlatform.get(platform);
      int numDevices = getNumDevices(notifications);

      logger.debug(SOURCEMETHOD, "Number of devices for the platform "+platform.getType()+ " is "+numDevices);

      delayTimeoutInMillisecs += this.getDelayTimeoutInMilliSecs(platform, numDevices);

      for(Notification notification: notifications) {

        long queueFullDelayTimeout = dispatcher.sendNotification(notification, message.getMessageId(), message.getBatchNumber());
        if(queueFullDelayTimeout > 0) {
          try {
            Thread.sleep(queueFullDelayTimeout);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
    logger.exiting(SOURCEMETHOD);

    return delayTimeoutInMillisecs;

  }

  /**
   * For each device, its subscriptions are found with the device's environment id used as the
   * application id. Subscriptions without an alias are simply deleted. Those with an alias also
   * notify the listener. The device itself is deleted last.
   */
  private void deleteDevices(List<PushDevice> devices) {

    for (PushDevice device: devices) {

      String deviceId = device.getDeviceId();
      String applicationId = device.getEnvironmentId();
      List<PushSubscription> subscriptions = _getSubscriptionsOfDevice(applicationId, deviceId, 0, 0);

      if(subscriptions != null) {
        for (PushSubscription subscription: subscriptions) {

          if (subscription.getAlias() == null) {
            this.store.delete(subscription);
          } else {
            String userId = subscription.getUserId();
            List<PushSubscription> subscriptionsOfUser = _getUserSubscriptions(subscription.getUserId(), subscription.getTagName());

            JSONObject userJSON = subscription.getUserSubscriptionJSON();
            JSONObject deviceJSON = subscription.asJSON();

            logger.debug("unsubscribe", "Deleting user subscription - "+userId);
            this.store.delete(subscription);

            if(this.listener != null) {
              // subscriptionsOfUser was read before the delete above, so a size of 1 means the
              // deleted subscription was the user's only one to that tag, which is signalled by
              // passing true.
              if(subscriptionsOfUser.size() == 1){
                this.listener.onUnsubscribe(userJSON, deviceJSON, true);
              }else {
                this.listener.onUnsubscribe(userJSON, deviceJSON, false);
              }
            }

          }
        }
      }
      logger.debug("deleteDevices", "Deleting device device - "+deviceId);
      this.store.delete(device);
    }

  }

  /**
   * Empty deviceId, empty token and a missing platform are bad requests, checked in that order.
   * Because newBadRequestException always throws, the first failing field is the one reported.
   */
  private void verifyDevice(PushDevice device) {

    String sourceMethod = "verifyDevice";

    // check deviceId
    if (Utils.isStringEmpty(device.getDeviceId())) {
      newBadRequestException(sourceMethod, "deviceId");
    }

    // check token presence
    if (Utils.isStringEmpty(device.getToken())) {
      newBadRequestException(sourceMethod, "token");
    }

    // check platform
    Platform platform = device.getPlatform();
    if (platform == null || Utils.isStringEmpty(platform.name())) {
      newBadRequestException(sourceMethod, "platform");
    }

    // no environmentId check here ->
    // environmentId is determined using the request parameter
  }

  /**
   * Applications are stored under their name, which is the applicationId. Callers treat a null
   * result as a missing application.
   */
  private PushApplication getApplicationEntity(String applicationId) {
	logger.debug("getApplicationEntity", "Attempt fetching the application with applicationId "+applicationId);
	return this.store.getSingleResult(this.store.queryBuilder(PushApplication.class).param("name", applicationId).build());
  }

  private PushEnvironment getEnvironmentEntity(String environmentId) {
	return this.store.getSingleResult(this.store.queryBuilder(PushEnvironment.class).param("name", environmentId).build());
  }

  private List<PushEnvironment> getEnvironmentEntitiesOfApp(String applicationId) {
	return this.store.getResult(this.store.queryBuilder(PushEnvironment.class).param("application.name", applicationId).build());
  }

  private PushTag getTagEntity(String appId, String name) throws PushWorksException {
	return this.store.getSingleResult(this.store.queryBuilder(PushTag.class).param("application.name", appId).param("name", name).build());
  }

  private List<PushTag> getTagEntitiesOfApp(String applicationId) {
	return this.store.getResult(this.store.queryBuilder(PushTag.class).param("application.name", applicationId).build());
  }

  private List<PushMessageStatus> getMessageStatusEntitiesOfApp(String applicationId, String messageId) {
	  return this.store.getResult(this.store.queryBuilder(PushMessageStatus.class).param("applicationId", applicationId).param("messageId",messageId).build());
   }
  
  private List<PushMessage> getMessageEntitiesOfApp(String applicationId, String messageId) {
	  return this.store.getResult(this.store.queryBuilder(PushMessage.class).param("applicationId", applicationId).param("messageId",messageId).build());
   }

  /**
   * The id passed in is matched against the device's applicationId field; registerDevice passes an
   * environment id here, while unregisterDevice and updateDeviceStatus pass their applicationId.
   */
  private PushDevice getDeviceEntity(String environmentId, String deviceId) throws PushWorksException {
	return this.store.getSingleResult(this.store.queryBuilder(PushDevice.class).param("applicationId", environmentId).param("deviceId", deviceId).build());
  }

  private PushSubscription getSubscriptionEntityOfTagAndDevice(String appId, String tagName, String deviceId) throws PushWorksException {
	return this.store.getSingleResult(this.store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("tagName", tagName).param("device.deviceId", deviceId).build());
  }

  private List<PushSubscription> getSubscriptionEntityOfTagAndUser(String appId, String tagName, String userId) throws PushWorksException {
    return this.store.getResult(this.store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("tagName", tagName).param("userId", userId).build());
  }

  private List<PushSubscription> getSubscriptionEntityOfDeviceAndUser(String appId, String deviceId, String userId) throws PushWorksException {
    return this.store.getResult(this.store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("userId", userId).param("device.deviceId", deviceId).build());
  }

  private PushSubscription getSubscriptionEntity(String appId, String tagName, String deviceId, String userId) throws PushWorksException {
    return this.store.getSingleResult(this.store.queryBuilder(PushSubscription.class).param("device.applicationId", appId).param("tagName", tagName).param("userId", userId).param("device.deviceId", deviceId).build());
  }

  /**
   * A raw query with paging and no store.clear(), so it can run in the middle of another
   * operation; getSubscriptionsOfDevice is the public wrapper that clears.
   */
  private List<PushSubscription> _getSubscriptionsOfDevice(String appId, String deviceId, int offset, int size) {
    return this.store.getResult(this.store.queryBuilder(PushSubscription.class)
        .param("device.applicationId", appId).param("device.deviceId", deviceId).offset(offset).size(size).build());
  }

  private List<PushDevice> getDeviceEntities(String applicationId) throws PushWorksException {
	  return this.store.getResult(this.store.queryBuilder(PushDevice.class).param("applicationId", applicationId).build());
  }

  private List<PushSubscription> getSubscriptionEntities(String applicationId) throws PushWorksException {
	  return this.store.getResult(this.store.queryBuilder(PushSubscription.class).param("device.applicationId", applicationId).build());
  }

  /**
   * Matches user and tag only, across all applications, with no store.clear().
   */
  private List<PushSubscription> _getUserSubscriptions(String userId, String tagName) {
	  return this.store.getResult(this.store.queryBuilder(PushSubscription.class).param("userId", userId).param("tagName", tagName).build());
  }

  /**
   * When a key is given, oldToken is first removed from it through the Platform.G mediator, cast
   * to GCMMediator. Then the user's devices pick the key: one device plus a removal resets it to
   * null, otherwise the first non-null device key wins. If none has a key, or the user has no
   * devices, the result of the removal (or null) stays. Finally newToken is added to that key.
   * Example: registerDevice passes no key, so a user whose other device holds K gets newToken
   * added to K.
   */
  private String getNotificationKey(String applicationId, String userId, String oldToken, String newToken, String key) {
    String currentKey = null;
    boolean deleted = false;

    GCMMediator mediator = (GCMMediator)this.dispatcher.getMediator(Platform.G);

    if (key != null) {
      currentKey = mediator.deleteTokenFromAndroidKey(applicationId, oldToken, userId, key);
      deleted = true;
    }

    List<PushDevice> devices = getDevicesOfUser(applicationId, userId, 0, 0, null);

    if (devices != null && !devices.isEmpty()) {
      if (devices.size() == 1 && deleted) {
        currentKey = null;
      } else {
        for (PushDevice device: devices) {
          if (device.getKey() != null) {
            currentKey = device.getKey();
            break;
          }
        }
      }
    }
    return mediator.addTokenToAndroidKey(applicationId, newToken, userId, currentKey);
  }

  /**
   * Rejects empty names, "." and "..", and any name containing /, ;, ?, #, [, ] or %. Example:
   * "news" passes, while "a/b" and "50%" are bad requests.
   */
  private void validateTagName(String tagName) {
    if (Utils.isStringEmpty(tagName) || tagName.equals(".") || tagName.equals("..") || !(tagName.matches("[^/;?#\\[\\]%]+"))) {
      newBadRequestException("validateTagName", "name");
    }
  }

  /**
   * Always throws after logging, so code placed after a failed check never runs even though
   * callers write the call as a plain statement.
   */
  private void newBadRequestException(String sourceMethod, String name) throws PushWorksBadRequestException {
    logger.error(sourceMethod, "logger.invalidRequest", name);
    throw new PushWorksBadRequestException("logger.invalidRequest", name);
  }

  /**
   * Adds up the device counts carried by each notification, which is the count used for the
   * platform's delay estimate.
   */
  private int getNumDevices(List<Notification> notifications) {

    int numDevices = 0;

    for(Notification notification: notifications) {
      numDevices += notification.getNumDevices();
    }

    return numDevices;
  }

  /**
   * Takes the smallest remaining capacity across the five platform mediators, kept in
   * highestQueueRemainingLength, and compares it with pw.internalQueue.maxLength. A delay is
   * returned only when more than 90% of that length is used. The delay is the time, at 8000 per
   * second, to free up to half the queue, in whole seconds times 1000. Example: max 20000 and
   * remaining 0 give used 20000 > 18000 and 10000 to free; 10000/8000 = 1, so 1000 ms.
   */
  private long getDelayTimeoutInMilliSecs() {

    String SOURCE_METHOD = "getDelayTimeoutInMilliSecs";
    String MAX_QUEUE_LENGTH_PARAM = "pw.internalQueue.maxLength";
    long throughputPerSec = 8000;

    long delayTimeoutInMilliSec = 0;

    long blockingQueueRemainingLengthG = ((GCMMediator)this.dispatcher.getMediator(Platform.G)).getBlockingQueueRemainingLength();
    long blockingQueueRemainingLengthA = ((APNSMediator)this.dispatcher.getMediator(Platform.A)).getBlockingQueueRemainingLength();
    long blockingQueueRemainingLengthM = ((MPNSMediator)this.dispatcher.getMediator(Platform.M)).getBlockingQueueRemainingLength();
    long blockingQueueRemainingLengthW = ((WNSMediator)this.dispatcher.getMediator(Platform.W)).getBlockingQueueRemainingLength();
    long blockingQueueRemainingLengthS = ((SMSMediator)this.dispatcher.getMediator(Platform.S)).getBlockingQueueRemainingLength();

    logger.debug(SOURCE_METHOD, "GCM queue remaining "+ blockingQueueRemainingLengthG + " apns "+blockingQueueRemainingLengthA + " mpns "+blockingQueueRemainingLengthM + " wns "+blockingQueueRemainingLengthW + " sms "+ blockingQueueRemainingLengthS);

    long highestQueueRemainingLength = blockingQueueRemainingLengthG;

    if(highestQueueRemainingLength > blockingQueueRemainingLengthA) {
      highestQueueRemainingLength = blockingQueueRemainingLengthA;
    }
    if(highestQueueRemainingLength > blockingQueueRemainingLengthM) {
      highestQueueRemainingLength = blockingQueueRemainingLengthM;
    }
    if(highestQueueRemainingLength > blockingQueueRemainingLengthW) {
      highestQueueRemainingLength = blockingQueueRemainingLengthW;
    }
    if(highestQueueRemainingLength > blockingQueueRemainingLengthS) {
      highestQueueRemainingLength = blockingQueueRemainingLengthS;
    }

    long blockingQueueTotalLength = pushConfig.getInt(MAX_QUEUE_LENGTH_PARAM);

    // A queue with nothing used returns 0 at once, before any arithmetic.
    if(highestQueueRemainingLength == blockingQueueTotalLength) {
      return 0;
    }

    logger.debug(SOURCE_METHOD, "Total length is "+blockingQueueTotalLength);

    // amount to free so that half of the queue becomes available
    long tobeFreedForBetterPerf = (blockingQueueTotalLength/2) - highestQueueRemainingLength;

    logger.debug(SOURCE_METHOD, "tobeFreedForBetterPerf is "+tobeFreedForBetterPerf);

    // a delay timeout is calculated only above 90% of the queue length
    long minimumExpectedQueueLengthExpected = ((blockingQueueTotalLength*90)/100);

    logger.debug(SOURCE_METHOD, "minimumExpectedQueueLengthExpected is "+minimumExpectedQueueLengthExpected);


    if((blockingQueueTotalLength - highestQueueRemainingLength) > minimumExpectedQueueLengthExpected) {
      logger.debug(SOURCE_METHOD, "its almost full - return the delay timeout");
      delayTimeoutInMilliSec = (tobeFreedForBetterPerf/throughputPerSec) * 1000;
    } else {
      logger.debug(SOURCE_METHOD, "its not full - delay time out is 0");
    }


    return delayTimeoutInMilliSec;

  }

  /**
   * Converts a device count into milliseconds at a fixed rate per platform. G runs at 50000/s. A
   * runs at 12500, 20000 or 22500/s for 1, 2 or more connections on its mediator. Any other
   * platform runs at 350/s. The result is rounded up. Example: 1000 devices on G give 20 ms, while
   * 1000 on another platform give ceil(2857.14) = 2858 ms.
   */
  private long getDelayTimeoutInMilliSecs(Platform platform, int numDevices) {

    int numApnsConnections = this.dispatcher.getMediator(Platform.A).getMaxConnections();

    double throughputPerSec;
    switch(platform) {
    case G:
      throughputPerSec = 50000;
      break;
    case A:
      if(numApnsConnections == 1) {
        throughputPerSec = 12500;
      } else if(numApnsConnections == 2) {
        throughputPerSec = 20000;
      } else {
        throughputPerSec = 22500;
      }
      break;
    default:
      throughputPerSec = 350;
    }

    double delayTimeoutInMilliSecs = (numDevices/throughputPerSec) * 1000;

    return (long) Math.ceil(delayTimeoutInMilliSecs);

  }

  /**
   * Concatenates the lists in argument order into a new list, so a single delete call receives
   * entities in the order each caller arranges, children before their parents.
   */
  @SafeVarargs
  private final List<PushResource> merge(List<? extends PushResource>... resources) {
    List<PushResource> merged = new ArrayList<PushResource>();
    for (List<? extends PushResource> resource: resources) {
      merged.addAll(resource);
    }
    return merged;
  }

  @Override
  public PushApplication getApplication(String applicationId) {
    return this.getApplicationEntity(applicationId);
  }
  
  @Override
  public PushDevice updateDeviceEnvironment(PushDevice existingDevice, String newEnvironment)
	      throws PushWorksException {

	  String SOURCEMETHOD = null;
	  
	 // newDevice and existingDevice are the same object, so the old environment id is read before
	 // it is changed.
	 String oldEnvironmentId = existingDevice.getEnvironmentId();
	 PushDevice newDevice = existingDevice; 
	 newDevice.setEnvironmentId( newEnvironment );
     PushDevice updatedDevice = this.store.update(newDevice, existingDevice);
     
	 if (!this.store.supportsAutoCascade()) {
	   List<PushSubscription> subscriptions = this._getSubscriptionsOfDevice(oldEnvironmentId, existingDevice.getDeviceId(), 0, 0);
	   for (PushSubscription subscription: subscriptions) {
	     subscription.setDevice(updatedDevice);
	   }
	   store.update(subscriptions);
	 }

	 logger.debug(SOURCEMETHOD, "Successfully updated the device "+existingDevice.getDeviceId()+" for the environment "+ newEnvironment);
	 return updatedDevice;
	 
  }

    public PushMessagePersistence getPushMessagePersistence() {
        return pushMessagePersistence;
    }

    public void setPushMessagePersistence(PushMessagePersistence pushMessagePersistence) {
        this.pushMessagePersistence = pushMessagePersistence;
    }
}
