/*
 * Drives the runtime's start-up and shutdown for one servlet context. initialize works out the
 * management MBean name and hands it to the project sync bean. It then syncs at once if the
 * management service is already ready; otherwise a task polls until the service is ready, running
 * inline or on a daemon thread. Farm nodes also register and get a heartbeat thread.
 * AuthenticationFilter's sync-required flag and stored exception report progress, and
 * RuntimeTransactionHandler is marked in progress, then failed on error. uninitialize undoes this
 * in turn: farm node and heartbeat, project MBean, sync thread, then the Rhino debugger.
 */
package com.ralsalor.core.init;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.server.farm.FarmNodesFactory;
import com.ralsalor.common.server.jmx.api.ManagementMXBean;
import com.ralsalor.common.util.JNDIUtils;
import com.ralsalor.common.util.jmx.JMXBeanRegister;
import com.ralsalor.common.util.jmx.JMXUtil;
import com.ralsalor.common.util.jmx.LibertyJMXRegister;
import com.ralsalor.common.util.jmx.MBeanConnectorFactory;
import com.ralsalor.common.util.jmx.MBeanRegisterServiceFactory;
import com.ralsalor.common.util.server.runtime.RuntimeDetector;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.impl.AuthenticationFilter;
import com.ralsalor.core.jmx.ProjectRegistrationBean;
import com.ralsalor.core.jmx.ProjectSynchronizationBean;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.dev.RhinoDebuggerEnabler;
import com.ralsalor.server.util.ProjectLocal;
import com.ralsalor.twopc.runtime.RuntimeTransactionHandler;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.management.MBeanRegistrationException;
import javax.management.ObjectName;
import javax.servlet.ServletContext;

import org.springframework.beans.factory.BeanFactory;

/**
 * Starts and stops the per-context runtime, which covers the project sync, farm heartbeat,
 * management MBean lookup and Rhino debugger. The sync thread is held per instance, and the
 * heartbeat threads are kept in a static map keyed by the sync bean of each context.
 */
public class RalsalorServletInitializer{
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(RalsalorServletInitializer.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Set only when the wait-and-sync task runs on its own thread. That task clears it on exit
	 * through setSyncThread, and stopSyncThread reads it under the instance lock.
	 */
	private Thread syncThread = null;
	/**
	 * Identity map, so a heartbeat is found by the exact sync bean instance, not by equals. It is
	 * synchronized because entries are added from the init or sync thread and removed from the
	 * shutdown thread.
	 */
	private static final Map<ProjectSynchronizationBean, Thread> farmHeartBeats =
			Collections.synchronizedMap(new IdentityHashMap<ProjectSynchronizationBean, Thread>());
	
	/**
	 * Any Exception from start-up is logged and rethrown, while a failure starting the Rhino
	 * debugger is printed and swallowed. When sync is deferred and not async, initialize returns
	 * before sync has finished.
	 */
	public void initialize(final ServletContext context) throws Exception {
		final String sourceMethod = "initialize";
		logger.entering(sourceMethod);
		
		try {
			final BeanFactory beanFactory = RssBrokerUtils.getBeanFactory();
			RuntimeDetector.isFarm();
			// The environment variable takes precedence over the system property, and any non-null
			// value selects stand-alone mode, which skips the management service and sync.
			String standalone = System.getenv("STANDALONE_RUNTIME");
			if (standalone == null){
				standalone = System.getProperty("STANDALONE_RUNTIME");
			}
			if (standalone == null){
				long timeStart = System.currentTimeMillis();
				final ProjectSynchronizationBean projSync = (ProjectSynchronizationBean)beanFactory.getBean("projectSyncService");
				final String contextPath = context.getContextPath();
	
				// Sync is marked required before any sync work so AuthenticationFilter knows
				// start-up has not finished, and any exception stored by an earlier run is
				// cleared.
				AuthenticationFilter.setSyncRequired(true);
				AuthenticationFilter.setExceptionDuringSync(null);
	
				JMXBeanRegister register =  MBeanRegisterServiceFactory.createJMXRegister(contextPath);
				String projectName = ProjectLocal.getProjectNameS();
				// On Liberty clusters the default query name is replaced by the controller's
				// MBean, so the factory must return a LibertyJMXRegister there. On WAS clusters
				// without symmetric deployment it is replaced by the name the admin service
				// connector resolves.
				ObjectName managementBeanName =	register.getMBeanQuery(ManagementMXBean.class.getPackage().getName(),
							JMXUtil.getAdminMBeanType(projectName), "worklightadmin");  
				if (RuntimeDetector.isLiberty() && RuntimeDetector.isCluster()){
					managementBeanName = ((LibertyJMXRegister)register).getControllerMBeanQuery(ManagementMXBean.class.getPackage().getName(),
							JMXUtil.getAdminMBeanType(projectName), "worklightadmin");
				}
				if(RuntimeDetector.isWAS(contextPath) && RuntimeDetector.isCluster() && !JMXUtil.isSymmetricDeployment(managementBeanName)){
					managementBeanName = MBeanConnectorFactory.getAdminServiceMBean(ManagementMXBean.class.getPackage().getName(),
							JMXUtil.getAdminMBeanType(projectName), managementBeanName);
				}
	
				// The sync bean needs this name before isReady, registerFarmNode or sync are
				// called below.
				projSync.setManagementBeanName(managementBeanName);
				
				// Set flag that synch is in progress.
				RuntimeTransactionHandler.markSynchInProgress();
				
				// Four timestamps feed the init-time log: setup, first readiness check, waiting
				// (logged as 0 when ready at once) and sync duration.
				long timeBeforeReady = System.currentTimeMillis();
	
				// Passes false here and in the polling loop, and only the last attempt after the
				// timeout passes true.
				boolean ready = projSync.isReady(contextPath, false);
	
				long timeAfterFirstReadyCheck = System.currentTimeMillis();
	
				final ProjectLocal projectLocal = ProjectLocal.get();
				
				// When ready at once, farm registration, heartbeat and sync all run on the calling
				// thread. A failure here leaves through the outer catch without marking sync
				// failed.
				if (ready) {
					if(RuntimeDetector.isFarm()){
						projSync.registerFarmNode(contextPath, false);
						startNodeHeartBeat(projSync, projectLocal);
					}
	
					projSync.sync();
	
					long timeAfterSync = System.currentTimeMillis();
					
					logger.info(sourceMethod, Messages.logger.runtime_initTime,
								projectLocal.getProjectName(),
								timeBeforeReady - timeStart, timeAfterFirstReadyCheck - timeBeforeReady, 0, timeAfterSync - timeAfterFirstReadyCheck);
					
					AuthenticationFilter.setSyncRequired(false);
				}
	
				else {
					// When async is true the task runs inline on this thread, without setting
					// ProjectLocal or clearing syncThread. When it is false the task runs on a new
					// daemon thread that installs the captured ProjectLocal itself.
					final boolean async = RalsalorConfiguration.getInstance().isAsyncStart();

					Runnable syncCall = new Runnable() {
						public void run() {
							final String METHOD = "initialize.run";
							JNDIUtils.startDebugJNDILookup();
							// Records whether this thread installed ProjectLocal, so finally
							// unsets only what it set.
							boolean setByMe = false;
							if (!async) {
								setByMe = ProjectLocal.set(projectLocal);
							}
							try {
								long t = System.currentTimeMillis();
	
								// The timeout comes from the wlMgmtWaitTimeout system property in
								// milliseconds, default 120000. Polling every 2 seconds, the
								// default gives about 60 checks before the error reports 120000 /
								// 1000 = 120 secs.
								long maxWaitTime = Long.getLong("wlMgmtWaitTimeout", 120000l);
	
								while (!projSync.isReady(contextPath, false)) {
	
									if (System.currentTimeMillis() - t > maxWaitTime) {
										final long timeOutInSecs = maxWaitTime / 1000;
										
										try { // final attempt before giving up
											// The result of this last check is ignored, and the
											// timeout is thrown whatever it returns.
											projSync.isReady(contextPath, true);
										} catch(Throwable e) {
											// ignore
										}
										
										throw new RuntimeException("Timeout while waiting for the management service to start up." + timeOutInSecs + " secs.");
									}
	
									// An interrupt from stopSyncThread surfaces here as
									// InterruptedException, which the generic catch wraps and
									// records as a sync failure.
									Thread.sleep(2000);
								}
	
								if(RuntimeDetector.isFarm()){
									projSync.registerFarmNode(contextPath, false);
									startNodeHeartBeat(projSync, projectLocal);
								}
	
								long timeReady = System.currentTimeMillis();
								
								projSync.sync();
	
								long timeAfterSync = System.currentTimeMillis();
								
								logger.info(METHOD, Messages.logger.runtime_initTime,
										projectLocal.getProjectName(),
										timeBeforeReady - timeStart, timeAfterFirstReadyCheck - timeBeforeReady, timeReady - timeAfterFirstReadyCheck, timeAfterSync - timeReady);
								AuthenticationFilter.setSyncRequired(false);
							}
	
							catch (RuntimeException ex) {
								// Both catches store the failure for AuthenticationFilter and mark
								// the transaction handler failed before rethrowing. Checked
								// exceptions are wrapped because run cannot throw them.
								AuthenticationFilter.setExceptionDuringSync(ex);
								
								RuntimeTransactionHandler.markSynchronizationFailed();
								
								throw ex;
							}
	
							catch (Exception ex) {
								AuthenticationFilter.setExceptionDuringSync(ex);
								
								RuntimeTransactionHandler.markSynchronizationFailed();
								
								throw new RuntimeException("Inner exception while synchronizing", ex);
							}
	
							finally {
								JNDIUtils.stopDebugJNDILookup();
								
								// Only the threaded run clears syncThread, so a later
								// stopSyncThread finds nothing to interrupt.
								if (!async) {
									if (setByMe) {
										ProjectLocal.unset();
									}
									
									setSyncThread(null);
								}
							}
						}
					};
	
					if (async) {
						// Inline, so an exception from the task leaves initialize through the
						// outer catch.
						syncCall.run();
					}
	
					else {
						syncThread = new Thread(null, syncCall, "Initialization thread for Ralsalor runtime " + projectLocal.getProjectName());
						// A daemon thread, so a pending wait does not keep the JVM alive. An
						// exception on this thread ends only this thread, after it has been
						// recorded.
						syncThread.setDaemon(true);
						syncThread.start();
					}
				}
			}else{
				//This is a stand-alone mode. synch will not happen.
				logger.warn(sourceMethod, Messages.logger.stanaloneRuntimeMode);
				// With no sync, requests are let through at once, and the transaction handler is
				// reset instead of being marked in progress.
				AuthenticationFilter.setSyncRequired(false);
				RuntimeTransactionHandler transactionHandler = (RuntimeTransactionHandler) beanFactory.getBean("runtimeTransactionHandler");
				transactionHandler.reset();
			}
	
			try {
				if (RhinoDebuggerEnabler.isRhinoDebuggerEnabled()) {
					RhinoDebuggerEnabler.getInstance().startDebugger();
				}
			} catch (Throwable e) {
				// As a "last line of defense", catch everything and keep running.
				e.printStackTrace();
			}
		} catch(Exception e) {
			logger.throwing(sourceMethod, e);
			throw e;
		} finally {
			logger.exiting(sourceMethod);
		}
	}

	/**
	 * Each step tolerates a partial start-up: a heartbeat or sync thread that is missing or has
	 * ended, a registration that was never made, or no bean factory for the registration step.
	 */
	public void uninitialize(final ServletContext context) throws MBeanRegistrationException {
		final String sourceMethod = "uninitialize";
		logger.entering(sourceMethod);
		
		try {
			final BeanFactory factory = RssBrokerUtils.getBeanFactoryOrNull();
			// Only the heartbeat thread started for this context's sync bean is interrupted here.
			if (RuntimeDetector.isFarm()) {
				final ProjectSynchronizationBean projSync = (ProjectSynchronizationBean)RssBrokerUtils.getBeanFactory().getBean("projectSyncService");
				projSync.unregisterFarmNode();
				// The entry is removed under the same bean instance startNodeHeartBeat used as
				// key. The interrupt makes the heartbeat's sleep throw, which ends its loop.
				final Thread heartBeat = farmHeartBeats.remove(projSync);
				if (heartBeat != null && heartBeat.isAlive()){
					heartBeat.interrupt();
				}
			}
			
			if (factory != null) {
				final ProjectRegistrationBean projectRegistration = (ProjectRegistrationBean)factory.getBean("registrationService");
				if (projectRegistration != null) {
					projectRegistration.unregister();
				}
			}

			// Runs after the MBean cleanup, and blocks for about a second when a sync thread had
			// to be interrupted.
			stopSyncThread();
			try {
				if (RhinoDebuggerEnabler.isRhinoDebuggerEnabled() ) {
					RhinoDebuggerEnabler.getInstance().stopDebugger();
				}
			} catch (Throwable e) {
				// As a "last line of defense", catch everything and keep running.
				e.printStackTrace();
			} 
		} catch(RuntimeException e) {
			logger.throwing(sourceMethod, e);
			throw e;
		} catch (MBeanRegistrationException e) {
			logger.throwing(sourceMethod, e);
			throw e;
		} finally {
			logger.exiting(sourceMethod);
		}
	}
	
	/**
	 * Uses the instance lock so stopSyncThread sees the clear made by the sync thread itself.
	 */
	private void setSyncThread(Thread t) {
		synchronized (this) {
			syncThread = t;
		}
	}

	/**
	 * Interrupts first, then waits one second outside the lock so the sync thread can reach its
	 * finally and clear syncThread. Only a thread that is still set is stopped by force. If the
	 * caller is interrupted during the wait, a RuntimeException is thrown and the forced stop is
	 * skipped.
	 */
	private void stopSyncThread() {
		boolean interruptDone = false;

		synchronized (this) {
			if (syncThread != null) {
				interruptDone = true;
				syncThread.interrupt();
			}
		}

		if (interruptDone) {
			// Sleep a second to give the sync thread a chance to die gracefully.
			try {
				Thread.sleep(1000);
			}

			catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}

		synchronized (this) {
			if (syncThread != null) {
				syncThread.stop();
			}
		}
	}

	/**
	 * The thread is put in farmHeartBeats before it starts, so uninitialize can find it. A second
	 * call for the same bean replaces the stored thread, so uninitialize interrupts only the
	 * latest one.
	 */
	public static void startNodeHeartBeat(ProjectSynchronizationBean projSync, ProjectLocal projectLocal){
		class FarmHeartBeatRunnable implements Runnable{
			ProjectSynchronizationBean projSync;
			public FarmHeartBeatRunnable(ProjectSynchronizationBean projSync){
				this.projSync = projSync;
			}
			public void run(){
				while(!Thread.currentThread().isInterrupted()){
					try {
						// The rate is read on each cycle and taken as seconds, so a rate of 30
						// sleeps 30000 ms. Each ping follows a full sleep, and a RuntimeException
						// from pingAdmin is not caught and ends the loop.
						Thread.sleep(FarmNodesFactory.getHeartBeatRate() * 1000);
						projSync.pingAdmin();
					} catch (InterruptedException e) {
						//the expected way to interrupt this thread; restore the flag so the loop ends.
						Thread.currentThread().interrupt();
					}
				}
			}
		};

		final Thread heartBeat = new Thread(null, new FarmHeartBeatRunnable(projSync), "Farm heart beat thread for Ralsalor runtime " + projectLocal.getProjectName());
		heartBeat.setDaemon(true);
		farmHeartBeats.put(projSync, heartBeat);
		heartBeat.start();
	}

}
