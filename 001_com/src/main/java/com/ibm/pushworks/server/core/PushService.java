/*
 * Central holder that wires together configuration, JPA entity managers, the dispatcher, the
 * reports service, the listener and the manager objects. Expected order: inject the factory and
 * properties, call init() to build the entity helper and dispatcher, then ask for managers, which
 * read the helper when they are constructed. Each thread gets its own EntityManager on first use;
 * clear() closes it after that thread's work, and destroy() closes the factory at shutdown.
 */
package com.ibm.pushworks.server.core;

import com.ibm.pushworks.server.core.api.PushApplicationManager;
import com.ibm.pushworks.server.notification.Dispatcher;
import com.ibm.pushworks.server.notification.NotificationsSimulationManager;
import com.ibm.pushworks.server.notification.mpns.KeyStoreManager;
import com.ibm.pushworks.server.report.PushReportsService;
import com.ibm.pushworks.server.report.PushReportsServiceImpl;

import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

/**
 * A PushService instance manages the configuration and environment to perform its various management functions.
 */
public class PushService {

	public static final String BEAN_ID = "PushService";

	private EntityManagerFactory entityManagerFactory = null;
	/**
	 * Holds one EntityManager per thread, created by getEntityManager() and kept until clear()
	 * runs on that thread.
	 */
	private ThreadLocal<EntityManager> entityManager = new ThreadLocal<EntityManager>();

	private Properties configProperties = null;
	private Dispatcher dispatcher = null;
	private NotificationsSimulationManager notificationsSimulationManager = null;
	private PushServiceEntityHelper pushServiceEntityHelper = null;
	private PushReportsService pushReportsService = null;
	private PushServiceListener pushServiceListener = null;
	private PushApplicationManager applicationManager = null;
	private PushSubscriptionManager subscriptionManager = null;
	private PushMessageManager messageManager = null;
	private PushDeviceManager deviceManager = null;

	/**
	 * Decides which application manager class is built; it has to be set before the first
	 * getApplicationManager() call, since the built instance is reused after that.
	 */
	private boolean cacheManagementObjects = true;


	public PushConfig getConfig() {
		// A new PushConfig is built on every call from the current properties.
		return new PushConfig(configProperties);
	}

	public Properties getConfigProperties() {
		return configProperties;
	}

	public void setConfigProperties(Properties properties) {
		configProperties = properties;
	}

	@PersistenceUnit
	public void setEntityManagerFactory(EntityManagerFactory emf) {
		entityManagerFactory = emf;
	}

	public EntityManager getEntityManager() {
		EntityManager eMgr = entityManager.get();
		if(eMgr == null){
			// Needs setEntityManagerFactory() to have run first; with a null factory this call
			// throws a NullPointerException.
			eMgr = entityManagerFactory.createEntityManager();
			entityManager.set(eMgr);
		}
		return eMgr;
	}

	public void setNotificationsSimulationManager(NotificationsSimulationManager notificationsSimulationManager) {
		this.notificationsSimulationManager = notificationsSimulationManager;
	}

	public NotificationsSimulationManager getNotificationsSimulationManager() {
		return this.notificationsSimulationManager;
	}

	public void setPushServiceListener(PushServiceListener pushServiceListener) {
		this.pushServiceListener = pushServiceListener;
	}

	public PushServiceListener getPushServiceListener() {
		return this.pushServiceListener;
	}

	public void init() {

		// Built before the dispatcher and before any manager, because managers copy this helper in
		// their constructors.
		this.pushServiceEntityHelper = new PushServiceEntityHelper(this);

		KeyStoreManager.createInstance();

		this.pushReportsService = new PushReportsServiceImpl();
		this.dispatcher = new Dispatcher(this);

	}

	public void clear() {
		EntityManager eMgr = entityManager.get();
		if(eMgr != null ) {
			if( eMgr.isOpen() ) {
				eMgr.close();
			}
			// The entry is removed even when the manager was already closed, so the next
			// getEntityManager() on this thread creates a fresh one.
			entityManager.remove();
		}
	}

	public void destroy() {
		// Does nothing if no factory was ever injected.
		if( entityManagerFactory != null ) {
			if( entityManagerFactory.isOpen() ) {
				entityManagerFactory.close();
			}
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one application manager.
	 */
	public synchronized PushApplicationManager getApplicationManager() {
		if( applicationManager == null ) {
			if( cacheManagementObjects ) {
				applicationManager = new PushApplicationManagerCacheImpl(this);
			}
			else {
				applicationManager = new PushApplicationManagerImpl(this);
			}
		}
		return applicationManager;
	}

	public PushDeviceManager getDeviceManager() {
		// Built on first call and reused; its constructor reads the entity helper, so init() must
		// already have run.
		if( deviceManager == null ) {
			deviceManager = new PushDeviceManager(this);
		}
		return deviceManager;
	}

	public PushSubscriptionManager getSubscriptionManager() {
		if( subscriptionManager == null ) {
			// Built on first call and reused afterwards.
			subscriptionManager = new PushSubscriptionManager(this);
		}
		return subscriptionManager;
	}

	public PushMessageManager getMessageManager() {
		if( messageManager == null ) {
			// Built on first call and reused afterwards.
			messageManager = new PushMessageManager(this);
		}
		return messageManager;
	}

	public Dispatcher getDispatcher() {
		// Null until init() has run.
		return this.dispatcher;
	}

	public PushReportsService getReportsService() {
		return this.pushReportsService;
	}

	public void setCacheManagementObjects(boolean cacheManagementObjects) {
		this.cacheManagementObjects = cacheManagementObjects;
	}

	public PushServiceEntityHelper getEntityHelper() {
		// Null until init() has run.
		return this.pushServiceEntityHelper;
	}
}
