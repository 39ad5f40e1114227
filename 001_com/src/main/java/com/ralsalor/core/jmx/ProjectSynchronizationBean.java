/*
 * Keeps a runtime project in step with the management web application, reached as a local
 * ManagementMXBean proxy named by managementBeanName. sync sends the last ended transaction ID and
 * receives runtime content. When the IDs differ, it redeploys applications, adapters and config
 * profiles, records each deployment as a chained transaction in the transaction handler, and
 * reports an OperationResult back. pingAdmin runs under the captured ProjectLocal and project
 * class loader, triggers sync and re-registration when the admin reports a different transaction
 * ID, and marks sync as required after the admin is unreachable too long. Sync state is published
 * through static AuthenticationFilter flags.
 */
package com.ralsalor.core.jmx;

import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.server.farm.FarmNodesFactory;
import com.ralsalor.common.server.jmx.api.ManagementMXBean;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.AdapterData;
import com.ralsalor.common.type.BeaconTriggerAssociationDetailModel;
import com.ralsalor.common.type.ConfigProfile;
import com.ralsalor.common.type.NodeInformation;
import com.ralsalor.common.type.OperationResult;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.common.type.RalsalorRuntimeContent;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.common.util.jmx.MBeanConnectorFactory;
import com.ralsalor.common.util.server.runtime.RuntimeDetector;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.impl.AuthenticationFilter;
import com.ralsalor.core.exceptions.ProjectSynchronizationException;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.integration.services.api.AdapterManagementService;
import com.ralsalor.integration.services.api.BeaconService;
import com.ralsalor.integration.services.api.ConfigProfileService;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.util.ProjectLocal;
import com.ralsalor.twopc.runtime.IRuntimeTransactionHandler;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectSynchronizationBean {
	/**
	 * Fallback limit, in seconds (two hours), used by pingAdmin when the configured property
	 * cannot be read.
	 */
	private static final int DEFAULT_MAX_UNREACHABLE_DURATION = 7200; //In seconds
	private static final RalsalorServerLogger logger	= new RalsalorServerLogger(ProjectSynchronizationBean.class, RalsalorLogger.MessagesBundles.CORE);

	public static final String BEAN_ID = "projectSyncService";
	
	/**
	 * pingAdmin multiplies the property value by 60, so a value of 30 gives a 1800-second limit.
	 */
	private static final String MAX_UNREACHABLE_DURATION_PROPERTY_NAME = "mfp.admin.maxUnreachableDuration"; //The duration is in minutes
	
	/**
	 * Captured on the thread that constructs the bean, so pingAdmin can later reinstall this
	 * project's context on whatever thread calls it.
	 */
	private final ProjectLocal projectLocal = ProjectLocal.get();
	/**
	 * Per-thread context class loader saved by setProjectLocal and restored by unsetProjectLocal.
	 */
	private static final ThreadLocal<ClassLoader> previousClassLoader = new ThreadLocal<ClassLoader>();
	/**
	 * Records, per thread, whether setProjectLocal's ProjectLocal.set call reported installing the
	 * context, so unsetProjectLocal only unsets what this bean set.
	 */
	private static final ThreadLocal<Boolean> projectLocalIsSetByMe = new ThreadLocal<Boolean>();

	private final NodeInformation nodeInformation; 
	private IRuntimeTransactionHandler transactionHandler;
	
	private ProjectRegistrationBean projectRegistrationBean;
	private ApplicationManagementService applicationService;
	private AdapterManagementService adapterService;
	private ConfigProfileService configProfileService;
	private BeaconService beaconService;
    /**
     * Time in milliseconds of the first failed ping in the current failure streak; -1 means the
     * last ping succeeded or none has failed yet.
     */
    private long outOfSyncSince = -1;

	/**
	 * Autowired
	 */
	@Autowired
	public void setRuntimeTransactionHandler(IRuntimeTransactionHandler runtimeTransactionHandler) {
		this.transactionHandler = runtimeTransactionHandler;
	}
	

	/**
	 * Autowired
	 */
	@Autowired
	public void setRegistrationService(ProjectRegistrationBean registrationService) {
		this.projectRegistrationBean = registrationService;
	}

	/**
	 * @param applicationManagementService the applicationService to set
	 */
	@Autowired
	public void setApplicationManagementService(ApplicationManagementService applicationManagementService) {
		this.applicationService = applicationManagementService;
	}
	
	/**
	 * @param adapterManagementService the adapterService to set
	 */
	@Autowired
	public void setAdapterManagementService(AdapterManagementService adapterManagementService) {
		this.adapterService = adapterManagementService;
	}
	
	/**
	 * @param configProfileService the configProfileService to set
	 */
	@Autowired
	public void setConfigProfileService(ConfigProfileService configProfileService) {
		this.configProfileService = configProfileService;
	}
	
	/**
	 * @param beaconService the beaconService to set
	 */
	@Autowired
	public void setBeaconService(BeaconService beaconService) {
		this.beaconService = beaconService;
	}

	/**
	 * Stays null until set; every MBean call here resolves its proxy from this name.
	 */
	private ObjectName managementBeanName = null;
			
	public void setManagementBeanName(ObjectName managementBeanName) {
		this.managementBeanName = managementBeanName;
	}

	/**
	 * @param nodeInfoBean the bean providing the node information
	 */
	public ProjectSynchronizationBean(NodeInfoBean nodeInfoBean) {
		// Node identity is read once here and sent unchanged with every sync and completion
		// report.
		this.nodeInformation = nodeInfoBean.getNodeInformation();
	}
	
	/**
	 * This method returns true if the application is ready, false otherwise.
	 * @return True if the application is ready, false otherwise.
	 */
	public boolean isReady(String contextPath, boolean logProblems) {
		// contextPath is not read; only logProblems changes behaviour, choosing error or debug
		// logging.
		final String METHOD = "isReady";
		try {
            ManagementMXBean mbeanProxy;
            try {	
    			// A failure to obtain the proxy is always logged at debug, and additionally at
    			// error when logProblems is true, before returning false.
    			mbeanProxy = MBeanConnectorFactory.getLocalMBeanProxy(managementBeanName, ManagementMXBean.class);
            } catch (Exception e) {
    			logger.debug(e, METHOD, e.getMessage());
    			if (logProblems){
    				logger.error(e, METHOD, Messages.logger.isAdminReadyFailed);
    			}			
    			return false;
            }
            // Any exception from the remote isReady call lands in the outer catch and also yields
            // false.
            return mbeanProxy.isReady();
		} catch (Exception e) {
			if (logProblems){
				logger.error(e, METHOD, Messages.logger.isAdminReadyFailed);
			} else {
				logger.debug(e,METHOD,e.getMessage());
			}
            return false;
		}

	}
		
	/**
	 * Synchronize the runtime.
	 * 
	 * @throws ProjectSynchronizationException
	 */
	public void sync() throws ProjectSynchronizationException {
		
		final String METHOD = "sync";
		logger.entering(METHOD);
		String projectName = ProjectLocal.getProjectNameS();
		ManagementMXBean mbeanProxy ;
		
		try {	
			// Inside the try, so a null managementBeanName or a missing MBean becomes a
			// ProjectSynchronizationException rather than an unchecked exception.
			logger.debug(METHOD, "Management WAR MBean object name = " + managementBeanName.getCanonicalName());
			mbeanProxy = MBeanConnectorFactory.getLocalMBeanProxy(managementBeanName, ManagementMXBean.class);
		} catch (Exception e) {
			logger.debug(e, METHOD, e.getMessage());
			throw new ProjectSynchronizationException(e);
		}

		Long temp = transactionHandler.getLastEndedTransaction();
		// A handler with no ended transaction reports null, which is mapped to -1, the value the
		// up-to-date check treats as "never synced".
		long lasteEndedTransactionID = temp == null ? -1 : temp.longValue();
		
		RalsalorRuntimeContent content = null;
		StatusMessage sm = null;
		
		List<StatusMessage> results = new ArrayList<StatusMessage>();
		
		// The registration bean's name is passed to both updateContent and initializationComplete
		// so the admin side can identify this runtime.
		String mbeanName = this.projectRegistrationBean.getCanonicalName();
		
		/*
		 * If any step in the initialization process fails, stop processing and send an error message.
		 */
		boolean success = true;
		
		// We want to return the original exception for the MBean so keep it if it is thrown.
		Exception thrownException = null;
		// Any exception in the main block is kept in thrownException and turned into error status
		// messages, so the finally block can still report to the admin before the method throws.
		try{
			// Get the content for synchronization from the Management webapp.
			content = mbeanProxy.updateContent(projectName, nodeInformation, null, lasteEndedTransactionID, mbeanName);
			
			// If the runtime content from management is null, then log error
			if (content == null){
				logger.error(METHOD, Messages.logger.nullRuntimeContent, projectName);
				sm = StatusMessage.createErrorMessage("Null content");
			} else {  // We successfully received content and will try to initialize the server runtime.
				// Update the heartBeatRate for farm environments.
				if (RuntimeDetector.isFarm()){
					// The heartbeat rate from the admin is applied on every sync in a farm, even
					// when the content turns out to be up to date.
					FarmNodesFactory.setHeartBeatRate(content.getHeartBeatRate());
				}

				// If we are up to date, do nothing.
				// A transactionId of -1 is never treated as up to date.
				if ((lasteEndedTransactionID == content.getTransactionId() && -1 != content.getTransactionId()) && -1 != lasteEndedTransactionID){
					sm = StatusMessage.createInfoMessage("The runtime was up to date");
				} else{  // Initialize the runtime
					// Flags are set before any deployment, so requests see sync as required and
					// the handler sees a sync in progress until the finally block clears it.
					AuthenticationFilter.setSyncRequired(true);
					transactionHandler.reset(lasteEndedTransactionID);
					transactionHandler.setSyncInProgress(true);
					transactionHandler.setSynchronizationFailed(false);

					// Delete the resource directory on synchronization
					File resourceRoot = GadgetUtils.getProps().getGadgetResourcesRootFolder();
					if (resourceRoot != null) {
						logger.info(METHOD, Messages.logger.resource_dir, resourceRoot.getAbsolutePath());
						// The whole gadget resources folder is wiped and then recreated empty, so
						// stale resources from earlier deployments cannot survive a redeploy.
						boolean res = FileUtils.deleteQuietly(resourceRoot);
						if (!res){
							logger.warn(METHOD, Messages.logger.cannot_delete_resource_dir, resourceRoot.getAbsolutePath());
						}
						resourceRoot.mkdirs(); // recreate empty directory
					} else {
						logger.error(METHOD, Messages.logger.undefined_resource_dir);
					}
					
					// add all application types
					long previousTransactionId = lasteEndedTransactionID;
					RalsalorApplication[] applications = content.getApplications();
					if(applications!= null && applications.length > 0){
						logger.debug(METHOD, "Content applications size = " +applications.length);
						// The loop stops at the first failed deployment because success is part of
						// the loop condition; later entries are neither deployed nor recorded.
						for(int i = 0; i < applications.length && success; i++){
							if (applications[i] != null){
								String appName = applications[i].getDisplayName();
								logger.debug(METHOD, "we are going to install " + appName + " application");
								StatusMessage tmpMessage = this.applicationService.deployApplication(applications[i]);
								// Non-short-circuit AND; once success is false it stays false for
								// the rest of sync.
								success = success & tmpMessage.successful();
								
								logger.debug(METHOD, appName+ " application was successfully installed - " + success);
								results.add(tmpMessage);

								// generate new transaction ID for the current deployment operation
								long currentTransactionId = generateNewTxId(previousTransactionId);
								
								TransactionDetails transactionDetails = new TransactionDetails(currentTransactionId, previousTransactionId);
								// The transaction is started only after the deployment has run,
								// and then committed or rolled back according to the accumulated
								// success flag.
								this.transactionHandler.startTransaction(transactionDetails);
								if (success){
									this.transactionHandler.commit(transactionDetails);
								} else {
									this.transactionHandler.rollback(transactionDetails);
								}
								
								previousTransactionId = currentTransactionId;
								
								// Beacon trigger associations are added only for an application
								// whose deployment succeeded.
								if (success) {
									BeaconTriggerAssociationDetailModel[] beaconTriggerAssocs = applications[i].getBeaconTriggerAssociations();
									this.beaconService.addAssociations(appName, beaconTriggerAssocs);
									logger.debug(METHOD, appName+ " beacon trigger associations were added successfully - " + success); 
								}
							}
						}
					}
					
					// Add all adapter types 
					AdapterData[] adapters = content.getAdapters();
					// Adapters are skipped entirely if any application deployment failed.
					if(adapters != null && adapters.length > 0 && success) {
						logger.debug(METHOD, "Content adapters size = " +adapters.length);
						for(int i = 0 ; i < adapters.length && success; i++){
							AdapterData adapter = adapters[i];
							if (adapter != null){
								// URL payloads are replaced with downloaded bytes before the
								// empty-data check, so an adapter is deployed and given a
								// transaction only when it has non-empty data.
								adapter = convertAdapter(adapter);
								if (adapter.getData() != null && adapter.getData().length > 0) {
									StatusMessage tmpMessage = this.adapterService.deployAdapter(adapter);
									success = success & tmpMessage.successful();
									results.add(tmpMessage);

									// generate new transaction ID for the current deployment operation
									long currentTransactionId = generateNewTxId(previousTransactionId);
									
									TransactionDetails transactionDetails = new TransactionDetails(currentTransactionId, previousTransactionId);
									this.transactionHandler.startTransaction(transactionDetails);
									if (success){
										this.transactionHandler.commit(transactionDetails);
									} else {
										this.transactionHandler.rollback(transactionDetails);
									}
									
									previousTransactionId = currentTransactionId;
								}
							}
						}
					}

					// Add all config profiles
					ConfigProfile[] configProfiles = content.getConfigProfiles();
					// No success guard here beyond the loop condition, which still keeps every
					// profile from deploying after an earlier failure.
					if(configProfiles != null && configProfiles.length > 0){
						logger.debug(METHOD, "Content config profiles size = " +configProfiles.length);
						for(int i = 0; i < configProfiles.length && success; i++){
							if (configProfiles[i] != null){
								logger.debug(METHOD, "Attempting to add Config Profile to runtime: " + configProfiles[i]);
								StatusMessage tmpMessage = this.configProfileService.addConfigProfile(configProfiles[i]);
								success = success & tmpMessage.successful();
								results.add(tmpMessage);

								// generate new transaction ID for the current deployment operation
								long currentTransactionId = generateNewTxId(previousTransactionId);
								
								TransactionDetails transactionDetails = new TransactionDetails(currentTransactionId, previousTransactionId);
								this.transactionHandler.startTransaction(transactionDetails);
								if (success){
									this.transactionHandler.commit(transactionDetails);
								} else {
									this.transactionHandler.rollback(transactionDetails);
								}
								
								previousTransactionId = currentTransactionId;
							}
						}
					}
					
					// After all deployments, the handler is reset to the admin's transaction ID,
					// whatever IDs were generated above, and that reset status is reported as one
					// of the children.
					results.add(transactionHandler.reset(content.getTransactionId()));
				
					if(success) {
						sm = StatusMessage.createInfoMessage("Runtime was synchronized successfully");
					} else {
						sm = StatusMessage.createErrorMessage("Runtime synchronization failed");
					}
				}
			}
			
			logger.debug(METHOD, "content update finished " + sm);
			
		} catch (Exception e){
			thrownException = e;

			logger.error(e, METHOD, Messages.logger.syncFailed, e.getMessage());
			
			results.add(StatusMessage.createErrorMessage("Synchronize operation failed.", e));
			sm = StatusMessage.createErrorMessage("Runtime synchronization failed");
			
		} finally {
			
			// Cleared on every path, including exceptions, so pingAdmin is not blocked from
			// starting later syncs.
			transactionHandler.setSyncInProgress(false);

			try{
				// Reached with sm still null only when an exception occurred before any status was
				// assigned.
				if (sm == null){
					sm = StatusMessage.createWarningMessage("StatusMessage is null");
				}
				OperationResult opResult;
				// Both branches report transaction details built from the ID that was current when
				// sync began, not the generated IDs.
				if (results.isEmpty()) {
					opResult = new OperationResult(sm, new TransactionDetails(lasteEndedTransactionID, lasteEndedTransactionID), nodeInformation);
				} else {
					StatusMessage[] children = results.toArray(new StatusMessage[results.size()]);
					opResult = new OperationResult(sm, children, new TransactionDetails(lasteEndedTransactionID, lasteEndedTransactionID), nodeInformation);
				}

                mbeanProxy.initializationComplete(projectName, opResult, nodeInformation, mbeanName);
            } catch (IOException e1){
                logger.debug(e1, METHOD, e1.getMessage());
                transactionHandler.setSynchronizationFailed(true);
                AuthenticationFilter.setExceptionDuringSync(e1);
                throw new ProjectSynchronizationException(e1);
            }

		}
        // A failed status is turned into a ProjectSynchronizationException after the admin has
        // been told; the original exception is attached when there was one.
        if(!sm.successful()){
            if(thrownException != null){
				transactionHandler.setSynchronizationFailed(true);
                AuthenticationFilter.setExceptionDuringSync(thrownException);
				throw new ProjectSynchronizationException(sm.getMessage(), thrownException);
			} else{
				transactionHandler.setSynchronizationFailed(true);
                ProjectSynchronizationException pe = new ProjectSynchronizationException(sm.getMessage());
				AuthenticationFilter.setExceptionDuringSync(pe);
				throw pe;
			}
        }

        logger.exiting(METHOD);
	}

	/**
	 * Returns the adapter unchanged unless its data bytes hold an HTTP URL; in that case it
	 * downloads the URL and wraps the fetched bytes in a new AdapterData.
	 */
	private AdapterData convertAdapter(AdapterData adapter) throws URISyntaxException, IOException {
		final String METHOD = "convertAdapter";
		
		byte[] content = adapter.getData();
		
		if (HttpUtil.isHTTPUrl(content)){
			logger.debug(METHOD, "detected a transfer of a adapter remote URL");
	
			String url = HttpUtil.toUrlString(content);
			content = HttpUtil.getBytesFromURL(url);
			
			return new AdapterData(content);
		} else {
			return adapter;
		}		
	}

	/**
	 * Uses the current wall-clock millis as the ID; only an exact collision with the previous ID
	 * is altered. Example: previous 1000 and now 1000 gives 211 * 1000 + 1 = 211001.
	 */
	private long generateNewTxId(long previousTransactionId) {
		// generate new transaction ID for the current deployment operation
		long result = System.currentTimeMillis();
		if (result == previousTransactionId) {
			// if current time is exactly the same as last transaction ID, we need to avoid possible ID clash
			result = 211 * result + 1;
		}
		return result;
	}

	/**
	 * Registers the calling farm node with the Administration Services.
	 * 
	 * @param contextPath Context path used to detect the application server type.
	 * @param overwrite Whether an existing registration is overwritten.
	 * @throws Exception
	 */
	public void registerFarmNode(String contextPath, boolean overwrite) throws Exception {
		final String METHOD = "registerFarmNode";
		try {	

			ManagementMXBean mbeanProxy = MBeanConnectorFactory.getLocalMBeanProxy(managementBeanName, ManagementMXBean.class);
			String pRuntimeName = ProjectLocal.getProjectNameS();
			// Liberty is checked first, then Tomcat based on the context path; anything else is
			// reported as WAS.
			String pAppServerType = ((RuntimeDetector.isLiberty()) ? "Liberty" : (RuntimeDetector.isTomcat(contextPath)) ? "Tomcat" : "WAS");
			// A false return from the admin marks this runtime as needing sync, so requests are
			// gated until a later sync clears the flag.
			if(!mbeanProxy.registerFarmMember(pRuntimeName, FarmNodesFactory.getServerId(), pAppServerType, FarmNodesFactory.getHost(), FarmNodesFactory.getPort(), 
					FarmNodesFactory.getTomcatPort(), FarmNodesFactory.getAdminUser(), FarmNodesFactory.getAdminPassword(), overwrite)) {
				AuthenticationFilter.setSyncRequired(true);
			}
			
		} catch (Exception e) {
			// Logged only at debug, then rethrown unchanged to the caller.
			logger.debug(e, METHOD, e.getMessage());
			throw e;
		}
		
	}
	
	/**
	 * Unregisters farm nodes when server stopping.
	 */
	public void unregisterFarmNode(){
		final String METHOD = "unregisterFarmNode";
		try {				
			ManagementMXBean mbeanProxy = MBeanConnectorFactory.getLocalMBeanProxy(managementBeanName, ManagementMXBean.class);
			String pRuntimeName = ProjectLocal.getProjectNameS();
			String pServerId = FarmNodesFactory.getServerId();
			mbeanProxy.unregisterFarmMember(pRuntimeName, pServerId);
		} catch (Exception e) {
			// Failures are swallowed, since the admin may already be gone while this server stops.
			logger.debug(e, METHOD, "The call to the unregisterFarmMember MBean method failed. You can ignore this if the server is shutting down.");
		}
	}
		
	/**
	 * Pings the admin service to verify out-of-sync status.
	 */
	public void pingAdmin() {

		final String METHOD = "pingAdmin";
        logger.entering(METHOD);

        try {

		// Installs this bean's project context and class loader on the calling thread; the finally
		// block undoes both, including on the early return below.
		this.setProjectLocal();
		
        // Nothing is checked while the runtime is not yet synchronized.
        if (!AuthenticationFilter.isSynchronized()){
            return;
        }

        try {	
			ManagementMXBean mbeanProxy = MBeanConnectorFactory.getLocalMBeanProxy(managementBeanName, ManagementMXBean.class);
			String projectName = ProjectLocal.getProjectNameS();
			String pingResult = mbeanProxy.pingAdmin(projectName, FarmNodesFactory.getServerId());
			// A transaction in progress on the admin side counts as a successful contact: the
			// failure streak is reset and no sync is attempted.
			if(!pingResult.equals("TRANSACTION_IN_PROGRESS")){
				// An empty result means the admin has no transaction ID, which is treated as in
				// sync; any other text must parse as a long or the call falls into the catch.
				Long transactionID = pingResult.equals("") ? null : Long.parseLong(pingResult);
				if((!pingResult.equals("") && !(transactionID.equals(transactionHandler.getLastEndedTransaction())))){
					AuthenticationFilter.setSyncRequired(true);
					// When another sync is already running, only the sync-required flag is raised;
					// that sync is left to finish.
					if(!transactionHandler.isSyncInProgress()) {
						transactionHandler.setSynchronizationFailed(false);
						this.sync();
						AuthenticationFilter.setSyncRequired(false);
						// After a successful resync the node re-registers with overwrite enabled.
						// If sync throws, these steps are skipped and the exception is handled as
						// an unreachable admin.
						this.registerFarmNode(projectLocal.getServletContext().getContextPath(), true);
					}
				}
				outOfSyncSince = -1;
			}
			else {
				outOfSyncSince = -1;
			}
		}
		catch(Exception e){
			logger.errorNoExternalization(e, METHOD, "The call to the pingAdmin MBean method failed.");
			
			// The first failure only starts the clock, so the duration check runs from the second
			// consecutive failure onward.
			if(outOfSyncSince == -1){
				outOfSyncSince = System.currentTimeMillis();
				return;
			}
			
			// Elapsed seconds since the first failure; for example, first failure at 1,000,000 ms
			// and now 1,450,000 ms gives 450 seconds.
			long outOfSyncDuration = (System.currentTimeMillis()-outOfSyncSince)/1000;
			
			logger.errorNoExternalization(METHOD, "This runtime cannot reach the admin service for "+outOfSyncDuration +" seconds.");
			int maxDurationInSeconds = DEFAULT_MAX_UNREACHABLE_DURATION;
			
			// A missing or unreadable property leaves the default of 7200 seconds in place.
			try{
				maxDurationInSeconds = RalsalorConfiguration.getInstance().getIntProperty(MAX_UNREACHABLE_DURATION_PROPERTY_NAME)*60;
			}
			catch(Exception ex){
				//We will use the default max
			}
			
			// Beyond the limit, the runtime is marked as needing sync, which the log describes as
			// stopping service; outOfSyncSince is kept, so later failures keep exceeding it until
			// a ping succeeds.
			if(outOfSyncDuration > maxDurationInSeconds){
				AuthenticationFilter.setSyncRequired(true);
				logger.errorNoExternalization(METHOD, "This runtime has not been able to reach the admin service for longer that it is allowed. This runtime will stop serving.");
			}
		}
        }
        finally {
            // Runs after every return above, so the thread's class loader and ProjectLocal are
            // always restored.
            this.unsetProjectLocal();
            
            logger.exiting(METHOD);
        }
	}
	
	public static void main(String ars[]){
		
		long outOfSyncDuration = (long) 2;
		
		System.out.println(outOfSyncDuration);
	}
	
	private void setProjectLocal() {
		// ProjectLocal.set's boolean result is stored so unsetProjectLocal only clears the context
		// when this call installed it.
		projectLocalIsSetByMe.set(ProjectLocal.set(this.projectLocal));

		this.previousClassLoader.set(Thread.currentThread().getContextClassLoader());
		// The project class loader replaces the thread's loader so that the MBean calls and sync
		// run with project classes visible.
		Thread.currentThread().setContextClassLoader(
                ProjectLocal.getRalsalorBundlesS().getProjectClassLoader());
	}

	private void unsetProjectLocal() {
		// Restores the loader saved by setProjectLocal and clears the saved value so the thread
		// keeps no reference to it.
		Thread.currentThread().setContextClassLoader(previousClassLoader.get());
        previousClassLoader.remove();

		// Leaves a ProjectLocal that was already present before setProjectLocal in place for its
		// owner.
		if (projectLocalIsSetByMe.get()) {
			ProjectLocal.unset();
			projectLocalIsSetByMe.set(false);
		}
	}
}
