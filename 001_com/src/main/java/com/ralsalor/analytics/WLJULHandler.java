package com.ralsalor.analytics;

import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.mobile.analytics.sdk.InvalidEventException;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.model.Level;
import com.ibm.mobile.analytics.sdk.model.ServerLogs;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Handler that forwards log records from selected packages to the analytics SDK. Until the
 * configuration and the SDK provider can be reached, records are held in a queue, up to a byte
 * cap.
 */
public class WLJULHandler extends Handler {
	
	public static final String ANALYTICS_LOGS_FORWARD = "wl.analytics.logs.forward";
	public static final String ANALYTICS_LOGS_PACKAGES = "wl.analytics.logs.packages";
	/**
	 * Cap, in bytes, on the summed message sizes of queued records.
	 */
	private static final int MAX_QUEUE_MEMORY_CONSUMPTION = 50000042;
	private static int consumedMemory = 0;
	/**
	 * These are static, so every handler instance shares them. Once continueQueueing turns false,
	 * nothing here sets it back to true. consumedMemory only ever grows: forwarding or clearing
	 * the queue does not reduce it.
	 */
	private static boolean continueQueueing = true;
        
	protected ArrayList<LogRecord> logRecordQueue = new ArrayList<LogRecord>();
	private RalsalorConfiguration config = null;
	private boolean forwardLogs = false;
	/**
	 * These flags guard against re-entry. If fetching the config or the provider logs through this
	 * handler, the nested publish skips the lookup and queues its record.
	 */
	private boolean tryingToGetConfig = false;
	private boolean tryingToGetService = false;
        
	private ArrayList<String> logPackages = new ArrayList<String>();

	public WLJULHandler() {
		// Records from this prefix are always accepted. Packages from the configuration are added
		// to it.
		logPackages.add("com.ralsalor");
	}
    
        @Override
	public void publish(LogRecord record) {
		if (doNotProcessLog(record)) {
			return;
		}

		//Calculate the size of the log record. In case of double-byte or multi-byte this isn't 100% accurate, but we'll live with it
		int messageSize = 0;
		// getBytes uses the platform default charset. For example, "héllo" counts as 6 bytes in
		// UTF-8.
		if ((record != null)
				&& (record.getMessage() != null)
				&& (record.getMessage().getBytes() != null)){
			messageSize = record.getMessage().getBytes().length;
		}
		int currentRecordMessageSize = messageSize; 
		
		//Discard future records if it will lead to breaching the queue memory limit
		synchronized (WLJULHandler.class) {
			if ((consumedMemory + currentRecordMessageSize) > MAX_QUEUE_MEMORY_CONSUMPTION){
				continueQueueing = false;
			}
		}
		
		// Check if the wl config has been initialised
		if (!getRalsalorConfig()) {
			if (addQueuedMemory(currentRecordMessageSize)){
				// Config hasn't yet been initialised, therefore queue the logs until it is 
				synchronized (logRecordQueue) {
					logRecordQueue.add(record);
				}				
			}	
		} else // Ralsalor config is initialised
		if (isForwardLogs() && (!isForwardServiceReady())){
			if (addQueuedMemory(currentRecordMessageSize)){
				// Config is initialised but the forward service isn't ready yet, therefore queue the logs until it is
				synchronized (logRecordQueue) {
					logRecordQueue.add(record);
				}
			}
		} else // The ralsalor config is initialised, and the forward service is ready
		if (isForwardLogs() && isForwardServiceReady()) {
			// We know that the logs need to be forwarded and the service is ready, so it 
			// is now necessary to forward any logs that have been queued.
			forwardQueuedLogs();

			// Forward the new log record. NB This order ensures that the logs will 
			// be forwarded in the correct order.
			forwardLog(record);

		} else {
			// We know that the logs don't need to be forwarded, so discard
			// any that have been queued previously and drop this record on the floor.
			synchronized (logRecordQueue) {
				logRecordQueue.clear();
			}
		}
	}

	private static synchronized boolean addQueuedMemory(int size) {
		if ((consumedMemory + size) > MAX_QUEUE_MEMORY_CONSUMPTION) {
			continueQueueing = false;
		}
		if (continueQueueing) {
			consumedMemory = consumedMemory + size;
		}
		return continueQueueing;
	}

	/**
	 * Returns false on re-entry, so a record logged while the provider is being resolved gets
	 * queued rather than forwarded.
	 */
	private boolean isForwardServiceReady() {
		
		boolean result = false;
		
		if (!tryingToGetService){
			tryingToGetService = true;
			
			AnalyticsSDKProvider sdkProvider = null;
			try {
				// Any exception here, including one from a bean factory that is not up yet, counts
				// as "not ready".
				sdkProvider = (AnalyticsSDKProvider)
						RssBrokerUtils.getBeanFactoryOrNull().getBean("analyticsSDKProvider");
			} catch (Exception e) {
				// The provider isn't available yet; treat the service as not ready
			}
			if (sdkProvider != null){
				result = sdkProvider.getAnalyticsSDK() != null;
			}
			
			tryingToGetService = false;
		}
		
		return result;
	}
	
	/**
	 * Null records and the analytics SDK's own loggers are dropped. A logger name is kept only if
	 * it starts with a listed prefix, with no dot boundary, so "com.worklightx" matches
	 * "com.ralsalor". A null logger name is kept.
	 */
	private boolean doNotProcessLog(LogRecord record) {
		if (record == null) {
			return true;
		}
		
		String loggerName = record.getLoggerName();
		
		if (loggerName != null) {
			if (loggerName.startsWith("com.ibm.mobile.analytics.sdk")) {
				// Avoiding an infinite loop. Otherwise there will be log messages added while
				// processing log messages...
				return true;
			}
			
			for (String p : logPackages) {
				if (loggerName.startsWith(p)) {
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}

	@Override
	public void flush() {}

	@Override
	public void close() throws SecurityException {}

	@SuppressWarnings("unchecked")
	private void forwardQueuedLogs() {
		
		// Importantly, empty the existing queue, so that further requests will be allowed in
		@SuppressWarnings("rawtypes")
		ArrayList newLogRecordQueue = new ArrayList();
		// Copy under the lock and forward outside it, so other threads can keep queueing while
		// forwarding runs.
		synchronized (logRecordQueue) {
			for (LogRecord lr : logRecordQueue) {
				newLogRecordQueue.add(lr);
			}
			logRecordQueue.clear();
		}
		
		// If there were log records in the cache, forward them now.
		if (newLogRecordQueue.size() > 0){
			// forward the logs
			for (Object lr : newLogRecordQueue ){
				forwardLog((LogRecord) lr);
			}
		}
	}

	private void forwardLog(LogRecord record) {
		// Level and filter are checked when the record is forwarded, not when it is queued.
		if (this.isLoggable(record)) {
			ServerLogs log = new ServerLogs();
			try {
				log.setTimestamp(new Date(record.getMillis()));
				log.setLevel(Level.fromJavaLevel(record.getLevel()));
				log.setMessage(record.getMessage());
				log.setLoggerName(record.getLoggerName());
				log.setSourceClass(record.getSourceClassName());
				log.setSourceMethodName(record.getSourceMethodName());
				log.setThreadID((long)record.getThreadID());
				log.setServerIpAddress(getServerIPAddress());
			} catch (AnalyticArgumentException ex) {
				ex.printStackTrace();
			}
			
			AnalyticsThreadParameters threadParams = AnalyticsThreadParameters.getCurrentInstance();
			
			if (threadParams != null) {
				String trackingId = threadParams.getTrackingId();
				
				if (trackingId != null) {
					try {
						log.setTrackingID(trackingId);
					} catch (AnalyticArgumentException ex) {
						ex.printStackTrace();
					}
				}
			}
			
			{
				Throwable throwable = record.getThrown();
				if (throwable != null) {
					String throwableMessage = throwable.getMessage();
					
					StackTraceElement [] stacktrace = throwable.getStackTrace();
					List<String> newStacktrace = new ArrayList<String>();
					if ((throwableMessage != null) && !throwableMessage.isEmpty()) {
						newStacktrace.add(throwableMessage);
					}
					for (int i = 0; i < stacktrace.length; i++) {
						newStacktrace.add(stacktrace[i].toString());
					}
				}
			}
			
			// Uses getBeanFactory here, which relies on isForwardServiceReady having just found
			// the provider.
			AnalyticsSDKProvider sdkProvider = (AnalyticsSDKProvider) 
					RssBrokerUtils.getBeanFactory().getBean("analyticsSDKProvider");
					
			AnalyticsSDK sdk = sdkProvider.getAnalyticsSDK();
			if (sdk != null) {
				try {
					sdk.reportEvent(log);
				} catch (InvalidEventException iee) {
					// Written to stderr rather than to a logger, so the failure does not pass back
					// through this handler.
					System.err.println(iee.getMessage());
				}
			}
		}
	}
	
	public static String getServerIPAddress() {
		return AnalyticsUtils.getServerIPAddress();
	}

	protected boolean isForwardLogs() {
		return forwardLogs;
	}

	/**
	 * The config is cached after the first success. forwardLogs and the extra packages are read
	 * only on that first success.
	 */
	@SuppressWarnings("unchecked")
	private boolean getRalsalorConfig() {
		if (config != null){
			return true;
		}
		
		
		if (!tryingToGetConfig){
			tryingToGetConfig = true;
			// If the config is initialised, get, otherwise don't touch
			try{
				config = RalsalorConfiguration.getInstance();
				if (config != null) {
					try {
						// Forwarding is on when the property is absent.
						forwardLogs = config.getBooleanProperty(ANALYTICS_LOGS_FORWARD, true);
						addAdditionalPackages();
					} catch (Exception e){
						// If the test fails for some reason, assume true
						forwardLogs = true;
					}
				}
			}catch (Exception e){
				// If the config isn't yet initialised, this exception will be thrown.
			}finally{
				tryingToGetConfig = false;
			}
		}
        return (config != null);
	}

	private void addAdditionalPackages() {
		try {
			String packages = config.getStringProperty(ANALYTICS_LOGS_PACKAGES);
			if (packages == null) {
				return;
			}
			
			// For example, "a.b, ,c.d,a.b" adds "a.b" and "c.d". Blank entries and duplicates are
			// skipped.
			String[] packagesArr = packages.split(",");
			
			for (String pack : packagesArr) {
				String packName = pack.trim();
				if (packName.length() > 0) {
					if (!logPackages.contains(packName)) {
						logPackages.add(packName);
					}
				}
			}
		}
		catch(IllegalArgumentException e){
			//ensuring that getStringProperty() will not fail if analytics is not configured.
		}
	}
}
