/*
 * Routes notification work to one mediator per mediator type and keeps the stored records of
 * registered applications in step with those mediators. The bean is wired with a DAO, a simulation
 * manager and a list of mediators. After that, init loads every stored application of each
 * mediator's type into that mediator. Later calls register or unregister single applications, hand
 * a notification the whole mediator map so it picks its own mediator, and run maintenance on each
 * mediator.
 */
package com.ralsalor.integration.notification;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.util.RssBrokerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;

public class Dispatcher {
	
    public static final String BEAN_ID = "notificationDispatcher";
    
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(Dispatcher.class, RalsalorLogger.MessagesBundles.CORE);
    
    private NotificationDAO dao;
    
    /**
     * Keyed by each mediator's own type field, so a second mediator of the same type in the list
     * replaces the first.
     */
    private final Map<MediatorType, Mediator> mediators = new HashMap<MediatorType, Mediator>();
    
    private NotificationsSimulationManager notificationsSimulationManager;
    
    /**
     * Looks the dispatcher up as a Spring bean under BEAN_ID and returns null instead of throwing
     * when the bean factory cannot supply it, so callers must be ready for null.
     */
    public static Dispatcher getInstance() {
        try {
            //Singleton, locate through Spring bean factory
            return (Dispatcher)RssBrokerUtils.getBeanFactory().getBean(BEAN_ID);
        } catch(BeansException e) {
            //This can only happen in unit tests. Send a warning.
            logger.warnNoExternalization("getInstance", "No notification dispatcher found. This should only happen in unit tests.");
            return null;
        }
    }

    public void setNotificationDAO(NotificationDAO dao) {
        this.dao = dao;
    }

    public void setNotificationsSimulationManager(NotificationsSimulationManager notificationsSimulationManager) {
        this.notificationsSimulationManager = notificationsSimulationManager;
    }
    
    
    public void setMediators(List<Mediator> los) {
        for(Mediator m:los) {
            this.mediators.put(m.type, m);
        }
    }

    /**
     * Needs the DAO and the mediators to be set first. A failure for one application is logged and
     * skipped, so the remaining applications and mediators still get registered.
     */
    public void init() {
        for(Map.Entry<MediatorType, Mediator> e: this.mediators.entrySet()) {
            MediatorType type = e.getKey();
            List<RegisteredApplication> apps = this.dao.getRegisteredApplications(type);
            for(RegisteredApplication app: apps) {
                try {
                    e.getValue().registerApplication(app);
                }catch(Throwable t) {
                    logger.errorNoExternalization("init", "Failed to register application '" + app.getApplicationId() + "' for mediator '" + type + "'. The notifications will not be delivered to that application:" + t.getMessage());
                }
            }
        }
    }
    
    /**
     * Returns whatever delay the notification's submit reports, for the caller to wait before
     * sending the next one.
     */
    public long sendNotification(Notification notification) {
    	return notification.submit(this.mediators);
    }
    
    public void registerApplication(MediatorType mediatorType, String applicationId, Object applicationData, boolean updateDB) {
        Mediator mediator = this.mediators.get(mediatorType);
        if(mediator != null) {
            // When several records match, the loop keeps only the last one.
            List<RegisteredApplication> registeredApplications = dao.getRegisteredApplications(applicationId, mediatorType);
            RegisteredApplication registeredApplication = null;
            for (RegisteredApplication registeredApp : registeredApplications) {
                registeredApplication = registeredApp;
            }
            // With updateDB, mediator-specific data is built from the raw applicationData and
            // stored on a new or existing record before saving. Without it, an existing record is
            // only loaded into the mediator.
            if(updateDB) {
                Object mediatorData = mediator.createApplicationData(applicationData);
                if(registeredApplication == null) {
                    registeredApplication = new RegisteredApplication(applicationId, mediatorType, mediatorData, true);
                } else {
                	registeredApplication.setData(mediatorData);
                }
                this.dao.saveRegisteredApplication(registeredApplication);
            }
           
            if(registeredApplication != null) {
                mediator.registerApplication(registeredApplication);
            } else {
                logger.warnNoExternalization("registerApplication", "Expected mediator data for application id " + applicationId + " to exist in DB, but it wasn't found.");
            }
        } else {
            logger.warnNoExternalization("registerApplication", "Can't register application '" + applicationId + "' with push mediator '" + mediatorType + "' because the mediator doesn't exist. The notifications will not be delivered.");
        }
    }

    public void unregisterApplication(MediatorType mediatorType, String applicationId) {
        Mediator mediator = this.mediators.get(mediatorType);
        if(mediator != null) {
            // The row is removed before the mediator forgets the application; the base
            // Mediator.unregisterApplication just drops the id from its disabled set.
            this.dao.deleteRegisteredApplication(applicationId, mediatorType);
            mediator.unregisterApplication(applicationId);
        } else {
            logger.warnNoExternalization("unregisterApplication", "Can't unregister application '" + applicationId + "' for push mediator '" + mediatorType + "' because the mediator doesn't exist.");
        }
    }
    
    public void maintain() {
        for(Mediator m : this.mediators.values()) {
            m.maintain();
        }
    }

	/**
	 * Returns the live map rather than a copy, so changes made through it affect routing.
	 */
	public Map<MediatorType, Mediator> dispatcherMediators() {
		return mediators;
	}
	
	public NotificationsSimulationManager getNotificationsSimulationManager() {
        return notificationsSimulationManager;
    }
}
