/*
 * Base for a per-type push channel that queues notifications onto its own bounded thread pool and
 * lets subclasses do the actual sending. submitNotification checks that the application is not
 * disabled, then computes a back-off delay from how full the queue is. It then hands the work to a
 * pool thread, which runs sendNotification under the ProjectLocal and authentication context
 * captured when that thread was made. The disabled-id set is filled by registerApplication and
 * cleared by unregisterApplication or enableNotificationsFor. Mediator settings are read through a
 * two-second cache of all stored mediator data and written straight back through the DAO,
 * encrypted when a key exists.
 */
package com.ralsalor.integration.notification;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.SymmetricEncryption;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.integration.services.api.PushReportsService;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.util.ProjectLocal;

import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;

public abstract class Mediator {
	
    //Defines the max number of entries allowed in the queue before the messages are discarded
    private static final String MAX_QUEUE_LENGTH_PARAM = "push.internalQueue.maxLength";
	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(Mediator.class, RalsalorLogger.MessagesBundles.CORE);
	
	/**
	 * Lifetime of dataCache in seconds; once it has passed, getPersistentProperty reloads all
	 * entries from the DAO.
	 */
	private static final int CACHE_TIMEOUT_SEC = 2;
	
    private final Map<MediatorType, MediatorData> dataCache = new HashMap<MediatorType, MediatorData>();
    
	/**
	 * Starts at zero, so the first getPersistentProperty call always reloads the cache.
	 */
	private long cacheTimestamp;

    /**
     * Holds lower-cased ids, so enabling, disabling and checking ignore case.
     */
    private final Set<String> disabledApplicationIds = new HashSet<String>();

	public final MediatorType type;
    
    private ExecutorService threadPool;
    private BlockingQueue<Runnable> blockingQueue;
    private int maxQueueLength;
    private NotificationDAO dao;
    private SecretKeySpec encryptionKey;
    protected RalsalorConfiguration ralsalorConf;

	protected Mediator(MediatorType type, boolean useEncryption, int nThreads) {
		this.type = type;
		this.ralsalorConf = RalsalorConfiguration.getInstance();
        // The configured length bounds the queue; LinkedBlockingQueue rejects a value below 1 with
        // IllegalArgumentException, so the property must be positive.
        this.maxQueueLength = ralsalorConf.getIntProperty(MAX_QUEUE_LENGTH_PARAM);
		this.blockingQueue = new LinkedBlockingQueue<Runnable>(maxQueueLength);
		// Core and maximum size are both nThreads, so the pool never grows past it. Once all
		// threads are busy and the queue holds maxQueueLength tasks, submit throws
		// RejectedExecutionException under the default abort policy.
		this.threadPool = new ThreadPoolExecutor(nThreads, nThreads, 0l, TimeUnit.MILLISECONDS,
		        blockingQueue,
		        new ThreadFactory() {
            private int count;

            @Override
			public Thread newThread(Runnable arg0) {
                // The pool makes threads lazily while a task is being submitted. The ProjectLocal
                // and authentication context given to the wrapper are therefore those of that
                // submitting thread, and they stay with the pool thread for its whole life.
                ProjectLocal projectLocal = ProjectLocal.get(); //inherit projectlocal value from the creating thread
                return new Thread(new MediatorRunnableWrapper(Mediator.this, projectLocal, arg0, AuthenticationContext.getCurrentContext()), Mediator.this.type+"-pool-"+(++this.count));
			}
		});

	       String password = System.getenv("ralsalor_enc_password");
	       // If the environment value is empty or useEncryption is false, encryptionKey stays
	       // null, and that null is what MediatorData receives on every property read and write.
	       if(!StringUtils.isEmpty(password) && useEncryption) {
	           this.encryptionKey = SymmetricEncryption.createKey(password, SymmetricEncryption.Strength.STRONG);
	       }
	}
	
	public void setDao(NotificationDAO dao) {
		this.dao = dao;
	}
	
    public boolean isSimulationMode() {
        return Dispatcher.getInstance().getNotificationsSimulationManager().isSimulationMode();
    }
	    
	/**
	 * Deletes the subscriptions of the given tokens
	 * @param tokens
	 */
	protected void deleteDeviceSubscriptions(Set<String> tokens) {
	    // Each token gets its own doInTransaction call, which under REQUIRED joins any transaction
	    // already open on this thread.
	    for(String token: tokens) {
	        deleteDeviceSubscriptionByToken(token);
	    }
	}
	
    /**
     * Deletes a subscription based on its token.
     * 
     * @param token
     */
    protected void deleteDeviceSubscriptionByToken(final String token) {
        // Every subscription found for the token is removed by asking its event source to
        // unsubscribe the parent user subscription from that device.
        RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
            @Override
            public Object run() {
                List<DeviceSubscription> subscriptions = Mediator.this.dao
                        .findDeviceSubscriptionsByToken(token);
                for (DeviceSubscription subscription : subscriptions) {
                    UserSubscription userSubscription = subscription.getParent();
                    EventSource eventSource = userSubscription.getEventSource();
                    eventSource.unsubscribe(userSubscription, subscription.getDevice(), null);
                }
                return null;
            }
        });
    }
	   
	 /**
	  * Updates a list of tokens  
     * @param oldToken the old token to replace
     * @param newToken the new token
     */
	 protected void updateDeviceSubscriptionByToken(String oldToken, String newToken)
    {
	     throw new RuntimeException("Not yet implemented");
    }

    protected String resolveValue(String val) {
        return ralsalorConf.parseStringValue(val);
    }
                         
    /**
     * Submits a request for the notification associated with the given subscription
     * @param notification
     * @return the optional time to wait before submitting new notification.
     */
    public long submitNotification(final Notification notification) {
        // A disabled application gets no task and no delay: the notification is dropped and 0 is
        // returned.
        if (isNotificationsEnabledFor(notification.getApplicationId())) {
            // The delay is measured before this task is queued, so it reflects the queue as the
            // caller found it.
            long fullQueueDelayTimeout = getQueueFullDelayTimeout();
            try {
                this.threadPool.submit(new Runnable() {

                    @Override
                    public void run() {
                        sendNotification(notification);
                        
                    }
                });
            } catch (RejectedExecutionException e) {
                // A rejected task is only logged; the delay is still returned so the caller slows
                // down.
                logger.error(e, "submitNotification", "logger.addNotificationToQueueFailed", type, e.getMessage());
            }
            return fullQueueDelayTimeout;
        }
        return 0;
    }

    /**
     * Calculates optimal timeout for sleeping before submitting next notification in next thread.
     *
     */
    private long getQueueFullDelayTimeout() {
        // Example with maxQueueLength 1000: 600 free gives 0.6 and no wait, and 400 free gives 0.4
        // and 2000 ms. Exactly 100 free gives 0.1, which fails every strict test and yields 10000
        // ms.
        int remainingQueueCapacity = blockingQueue.remainingCapacity();
        double remainingCapacityRelative = ((double)remainingQueueCapacity) / maxQueueLength;
        if (remainingCapacityRelative > 0.5) {
            return 0;
        } else if (remainingCapacityRelative > 0.45) {
            return 1000;
        } else if (remainingCapacityRelative > 0.35) {
            return 2000;
        } else if (remainingCapacityRelative > 0.25) {
            return 4000;
        } else if (remainingCapacityRelative > 0.20) {
            return 5000;
        } else if (remainingCapacityRelative > 0.10) {
            return 7000;
        } else { //-- at most 10% of the queue capacity left
            return 10000;
        }
    }
	
	/**
	 * The subclass hook runs for every record, including disabled ones; being disabled only stops
	 * submitNotification from queuing work for that id.
	 */
	public void registerApplication(RegisteredApplication regData) {
	    String appUniqueName = regData.getApplicationId();
		registerApplication(appUniqueName, regData.getData());
        if(regData.getEnabled() == false) {
            disableNotificationsFor(regData.getApplicationId());
        }
	}
	
	protected abstract void registerApplication(String applicationId, Object data);
	
	public void unregisterApplication(String applicationId) {
	    enableNotificationsFor(applicationId);
	}

	public void disableNotificationsFor(String applicationId) {
        this.disabledApplicationIds.add(applicationId.toLowerCase());
    }
	
    public void enableNotificationsFor(String applicationId) {
        this.disabledApplicationIds.remove(applicationId.toLowerCase());
    }
	
    private boolean isNotificationsEnabledFor(String applicationId) {
        return !this.disabledApplicationIds.contains(applicationId.toLowerCase());
    }
	
    /**
     * This method used to increment number of successfully sent notifications in application and mediator products scopes. 
     */
    public void incrementMessageSentCount(String applicationId, String mediator, String eventSourceId) {
        // The reports service is looked up from the bean factory on each call rather than held in
        // a field.
        PushReportsService pushReportsService = (PushReportsService) RssBrokerUtils.getBeanFactory().getBean("pushReportsService");
        pushReportsService.incrementCount(applicationId, mediator, eventSourceId);
    }

    /**
     * This method used to increment total number of unsuccessful notification delivery attempts in application, mediator, eventSource and deviceToken products scopes.
     */
    public void incrementMessageErrorsCount(String applicationId, String mediator, String eventSource, String errorType) {
        PushReportsService pushReportsService = (PushReportsService) RssBrokerUtils.getBeanFactory().getBean("pushReportsService");
        pushReportsService.incrementErrorsCount(applicationId, mediator, eventSource, errorType);
    }

    /**
     * This method used to increment total number of unsuccessful notification delivery attempts in application, mediator, eventSource and deviceToken products scopes.
     */
    public void incrementMessageErrorsCount(String applicationId, String mediator, String eventSource, String errorType, int incrementCount) {
        PushReportsService pushReportsService = (PushReportsService) RssBrokerUtils.getBeanFactory().getBean("pushReportsService");
        pushReportsService.incrementErrorsCount(applicationId, mediator, eventSource, errorType, incrementCount);
    }
    
	public abstract Object createApplicationData(Object b);
	    
    public abstract void maintain();

    protected abstract void sendNotification(Notification notification);
    
    protected String getPersistentProperty(String name) {
        // Double-checked reload: the first test skips the lock on most calls. The test is repeated
        // under the lock so that only one thread reloads after the timeout.
        if(System.currentTimeMillis() - this.cacheTimestamp > CACHE_TIMEOUT_SEC * 1000) {
            synchronized(this.dataCache) {
                if(System.currentTimeMillis() - this.cacheTimestamp > CACHE_TIMEOUT_SEC * 1000) {                
                    // Clearing first drops entries whose types no longer come back from the DAO,
                    // so the cache mirrors the stored data.
                    this.dataCache.clear();
                    for(MediatorData mediatorData: this.dao.getMediatorData()) {
                        this.dataCache.put(mediatorData.getType(), mediatorData);
                    }
                    this.cacheTimestamp = System.currentTimeMillis();
                }
            }
        }
        MediatorData data;
        synchronized(this.dataCache) {
            data = this.dataCache.get(this.type);
        }
        // Returns null when no data is stored for this mediator's type; otherwise MediatorData
        // resolves the named property with the encryption key.
        return data == null ? null : data.getProperty(name, this.encryptionKey);
    }
    
    /**
     * Creates this type's entry in the cache if absent, sets the value and saves the whole record,
     * all under the cache lock so that a concurrent reload cannot interleave with the write.
     */
    protected void setPersistentProperty(String name, String value) {
        synchronized(this.dataCache) {
            MediatorData data = this.dataCache.get(this.type);
            
            if(data == null) {
                data = new MediatorData(this.type);
                this.dataCache.put(this.type, data);
            }
            data.setProperty(name, value, this.encryptionKey);
            final MediatorData finalData = data;
            RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    Mediator.this.dao.saveMediatorData(finalData);
                    return null;
                }
            });
        }
    }
}
