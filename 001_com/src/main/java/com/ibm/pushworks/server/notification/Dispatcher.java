package com.ibm.pushworks.server.notification;

import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.PushServiceImpl;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.apns.APNSMediator;
import com.ibm.pushworks.server.notification.apns.APNSSimulator;
import com.ibm.pushworks.server.notification.gcm.GCMMediator;
import com.ibm.pushworks.server.notification.gcm.GCMSimulator;
import com.ibm.pushworks.server.notification.mpns.MPNSMediator;
import com.ibm.pushworks.server.notification.mpns.MPNSSimulator;
import com.ibm.pushworks.server.notification.sms.SMSMediator;
import com.ibm.pushworks.server.notification.sms.SMSSimulator;
import com.ibm.pushworks.server.notification.wns.WNSMediator;
import com.ibm.pushworks.server.notification.wns.WNSSimulator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The dispatcher class is responsible for the communication with the notification providers through the appropriate mediators.
 * The class can dispatch push notification (depending on the provider's availability) to APNS, GCM, MPNS, WNS and SMS providers. Basically, the given send push request will be submitted to
 * the proper provider by the passed mediator.
 *
 */
public class Dispatcher
{
    private static final PushWorksLogger logger = new PushWorksLogger(Dispatcher.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * Map containing mediators for each platform.
	 */
	private final Map<Platform, Mediator> mediators= new HashMap<Platform, Mediator>();

    /** The instance of the {@link PushServiceImpl} */
    private PushServiceImpl pushService = null;

    /**
     * The IDs of the disabled environment IDs.
     * Disabling/enabling the environment IDs is a global operation which is propagated for all the mediators.
     */
    private final Set<String> disabledEnvironmentIds = new HashSet<String>();

    /**
     * Constructor.
     * Creates a new instance of the {@link Dispatcher}.
     * @param pushService - The instance of {@link PushServiceImpl}.
     */
    public Dispatcher(PushServiceImpl pushService)
    {
        // pushService must be set before init runs, because init reads all environments from it.
        this.pushService = pushService;
        // Registration runs in the constructor, so every known environment has been handed to its
        // mediator once construction returns.
        init();
    }

    //------------------------------------ Lifecycle API ---------------------------------------------------------------------------

    /**
     * The init of the Dispatcher.
     */
    public void init()
    {
        // If init is called again, it re-registers every environment and reapplies each enabled
        // flag.
        Map<String, PushEnvironmentInfo> environments = this.pushService.getAllEnvironments();
        logger.debug("init", "The number of environments to register are " + environments.size());
        for (Map.Entry<String, PushEnvironmentInfo> environment : environments.entrySet()){
            String environmentId = environment.getKey();
            PushEnvironmentInfo creds = environment.getValue();
            // A failure for one environment is logged and does not stop the others from
            // registering.
            try {
                register(environmentId, creds);
            }catch(Throwable e){
                logger.error(e, "init", "logger.mediatorRegistrationFailed", environmentId, creds.getPlatform().name());
            }
        }
    }

    /**
     * Registers a new environment.
     * @param environmentId - The environment ID of the registered environment.
     * @param credentials - The credentials for the registration.
     */
    public void register(String environmentId, PushEnvironmentInfo credentials)
    {
        logger.debug("register", "Register the Environment " + environmentId + " for the platform " + credentials.getPlatform());
        // Creates and caches the platform's mediator on first use.
        Mediator mediator = getMediator(credentials.getPlatform());
        // With no mediator for the platform, the environment is neither registered nor given an
        // enabled state.
        if (mediator != null) {
            mediator.register(environmentId, credentials);

            //In the case of registration of the environment we check if the environment is enabled.
            if (!credentials.isEnabled()){
                disableNotificationsFor(environmentId);
            } else {
                enableNotificationsFor(environmentId);
            }
        }
    }

    /**
     * Unregister the application from the mediator.
     *
     * @param environmentId
     *           - Environment of the application to unregister.
     * @param platform
     *           - Platform of the application to unregister.
     */
    public void unregister(String environmentId, Platform platform)
    {
        logger.debug("unregister", "Unregister the Environment " + environmentId + " for the platform " + platform);
        Mediator mediator= getMediator(platform);
        if (mediator == null){
            logger.warn("unregisterApplication", "logger.mediatorUnregistrationFailed", environmentId, platform.name());
        } else {
            mediator.unregister(environmentId);
            //If the application is unregistered we want to treat it as 'disabled' state.
            disableNotificationsFor(environmentId);
        }
    }

    //------------------------------------ Send Notifications API ------------------------------------------------------------------------------

    /**
     * Sends the notification objects to the given platform.
     * @param notification - The {@link Notification} object to send.
     * @param messageId - The ID of the message
     * @return The delay timeout accumulated per environment ID of the given notification.
     */
    public long sendNotification(Notification notification, String messageId, int batchNumber)
    {
        // The notification's own submit decides the routing. The returned delay comes from there.
        return notification.submit(this, messageId, batchNumber);
    }


    //------------------------------------ Commands Specific to Provider's Mediators -------------------------------------------------------
    /**
     * per mediator, perform maintenance when all applications and notifications have been sent
     */
    public void maintain()
    {
        for (Mediator mediator : mediators.values()){
            mediator.maintain();
        }
    }


    //----------------------------------------------------------------------------------------------------------------------
    //------------------------------------ Mediators Routing -----------------------------------------------------------------

    /**
     * Returns the map of mediators.
     * @return map of mediators.
     */
    public Map<Platform, Mediator> getMediators()
    {
        // Returns the live map, not a copy, so changes made through it affect routing.
        return mediators;
    }

    /**
     * Returns the mediator object for the given platform.
     * @param platform the platform of the notifications that were sent.
     * @return The mediator object appropriate for the given platform; null if no such mediator exist.
     */
    public Mediator getMediator(Platform platform)
    {
        //If the mediator is already cached return it.
        if (mediators.containsKey(platform)){
            // containsKey is used so that a cached null is also returned, without building a
            // mediator again.
            return mediators.get(platform);
        }

        //If there is no mediator in the cache create a new one and store in the cache.
        NotificationsSimulationManager simulationMgr= pushService.getNotificationsSimulationManager();
        // Simulation mode is read only when a platform's mediator is first built. Later changes do
        // not replace cached mediators.
        boolean isSimulation  = simulationMgr != null && simulationMgr.isSimulationMode();
        Mediator mediator= null;
        //If the simulation mode is true we need to set up the simulators.
        if (isSimulation){
            //create simulator instead of mediator
            mediator = getSimulatorOfPlatform(platform);
        }else{
            mediator= getMediatorOfPlatform(platform);
        }
        // Null is cached as well, so a platform without a mediator keeps returning null.
        mediators.put(platform, mediator);
        return mediator;
    }

    //------------------------------------ Enable/Disable Notifications ------------------------------------------------------------

    /**
     * Disabling the notification for an environment ID.
     * @param environmentId - The ID of the environment.
     */
    public void disableNotificationsFor(String environmentId)
    {
        // IDs are lowercased in the default locale, so enable, disable and lookup ignore case. A
        // null ID throws NullPointerException.
        boolean res = disabledEnvironmentIds.add(environmentId.toLowerCase());
        logger.debug("disableNotificationsFor", "Disable the Push Notifications for environment Id " + environmentId + " The result of this operation is " + res);
    }

    /**
     * Enable the notification for an environment ID.
     * @param environmentId - The ID of the environment.
     */
    public void enableNotificationsFor(String environmentId)
    {
        // Removing an ID that was never disabled changes nothing, and res is then false.
        boolean res = disabledEnvironmentIds.remove(environmentId.toLowerCase());
        logger.debug("enableNotificationsFor", "Enable the Push Notifications for environment Id " + environmentId + " The result of this operation is " + res);
    }

    /**
     * Method that returns if the notifications are enabled.
     *
     * @param environmentId - The ID of the environment.
     * @return - The if the Push Notifications for the requested environment is enabled.
     */
    public boolean isNotificationsEnabledFor(String environmentId)
    {
        // Unknown IDs count as enabled. Only explicitly disabled or unregistered IDs are off.
        boolean isEnabled = !disabledEnvironmentIds.contains(environmentId.toLowerCase());
        logger.debug("isNotificationsEnabledFor", "The Push Notifications for environment Id " + environmentId + " is " + isEnabled);
        return isEnabled;
    }

    //------------------------------------ Private methods ---------------------------------------------------------------------------

    /**
     * Returns the mediator object for the given platform.
     */
    private Mediator getMediatorOfPlatform(Platform platform)
    {
        // Platforms without a case get null, which callers treat as no mediator. A null platform
        // throws NullPointerException in the switch.
        switch (platform) 
        {
            case G: return new GCMMediator(pushService);
            case A: return new APNSMediator(pushService);
            case M: return new MPNSMediator(pushService);
            case W: return new WNSMediator(pushService);
            case S: return new SMSMediator(pushService);
            default: return null;
        }
    }

    /**
     * Returns the simulator object for the given platform.
     */
    private Mediator getSimulatorOfPlatform(Platform platform)
    {

        // Covers the same platforms as getMediatorOfPlatform, so both switches must be kept in
        // step.
        switch (platform)
        {
            case G: return new GCMSimulator(pushService);
            case A: return new APNSSimulator(pushService);
            case M: return new MPNSSimulator(pushService);
            case W: return new WNSSimulator(pushService);
            case S: return new SMSSimulator(pushService);
            default: return null;
        }
    }
}
