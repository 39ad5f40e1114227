/*
 * Keeps an in-memory map of deployed application runtimes keyed by application name, and changes
 * it mostly through two-phase actions registered with the injected runtime transaction handler.
 * Most public operations check the map, register an action and return a status for the prepare
 * step, while the action's commit does the actual removal, undeploy or swap. Rule changes clone
 * the current environment runtime, set the rule on the clone and register a clone-switch action
 * that receives this bean. updateApplication and replaceApplicationEnvironment write the map
 * directly. Deployment first turns URL deployables into downloaded archive bytes, then hands the
 * runtime to DeployApplicationAction.
 */
package com.ralsalor.applications.bean;

import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.exceptions.PushWorksEntityNotFoundException;
import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.applications.deployers.base.EnvironmentDeployer;
import com.ralsalor.applications.deployers.optimization.EnvironmentDeployerFactory;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.CombineStatusMessage;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.status.StatusMessage.Severity;
import com.ralsalor.common.type.ApplicationEnvironmentAccessRule;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.AuthenticityCheckRule;
import com.ralsalor.common.type.ByteArrayWrapper;
import com.ralsalor.common.type.SkinDeploymentData;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.common.type.RalsalorApplicationEnvironment;
import com.ralsalor.common.util.FileUtilities;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.common.util.zip.UnZipper;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.bean.AuthenticityMode;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.twopc.runtime.ApplicationCacheAction;
import com.ralsalor.twopc.runtime.CloneSwitchAppEnvCacheAction;
import com.ralsalor.twopc.runtime.IRuntimeTransactionHandler;
import com.ralsalor.twopc.runtime.ITransactionAction;
import com.ralsalor.twopc.runtime.SingleAppCacheAction;
import com.ralsalor.twopc.runtime.WLPushRemoteDisableAction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ApplicationManagementServiceBean implements ApplicationManagementService {

	/**
	 * Maps application name to its runtime; the lookups read it, and updateApplication and the
	 * undeploy commit actions change it.
	 */
	private HashMap<String, RalsalorApplicationRuntime> cache = new HashMap<String, RalsalorApplicationRuntime>();

	/**
	 * Read and written only while holding this bean's monitor, either through the synchronized
	 * accessors or the synchronized block inside the commit action.
	 */
	private String test2PCString = null; // test variable for 2PC implementation
	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(ApplicationManagementServiceBean.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Collects the prepare-time actions registered by this bean; it must be injected before any
	 * operation that registers an action, or those calls reach the catch blocks.
	 */
	private IRuntimeTransactionHandler runtimeTransactionHandler;
	
	@Autowired
	public void setRuntimeTransactionHandler(IRuntimeTransactionHandler runtimeTransactionHandler) {
		this.runtimeTransactionHandler = runtimeTransactionHandler;
	}

	/**
	 * Any failure while converting or deploying becomes an error status instead of an exception;
	 * the info status reports only that preparation finished.
	 */
	@Override
	public StatusMessage deployApplication(RalsalorApplication application) {
		String appName = application.getName();
		try {
			// Conversion runs first, so deployables given as URLs are already downloaded archives
			// when the deploy action sees them.
			RalsalorApplicationRuntime modifiedApplication = convertDeployable(application);
			logger.debug("deployApplication()", "Start to deploy application " + appName);
			DeployApplicationAction.deploy(modifiedApplication, runtimeTransactionHandler);
			logger.debug("deployApplication()", "Successfully deployed application " + appName);
		} catch (Exception e) {
			logger.debug(e, "deployApplication", e.getMessage());
			return StatusMessage.createErrorMessage("Preparation to deploy '" + appName + "' failed", e);
		}
		
		return StatusMessage.createInfoMessage("Preparation to deploy '" + appName + "' finished");
	}

	/**
	 * Only checks that the application and environment exist during prepare; the environment
	 * leaves the application and is undeployed when the transaction commits.
	 */
	@Override
	public StatusMessage undeployApplicationEnvironment(final ApplicationEnvironmentId id) {
		
		logger.debug("undeployApplicationEnvironment", "undeploying application environment: " + id);
		
		String appName = id.getName();
		
		try {
			final RalsalorApplicationRuntime application = cache.get(appName);
			if (application == null) {
				return StatusMessage.createWarningMessage("There is no deployed application with name '" + appName + "'");
			} else {
				final String idName = id.toString();
				// Uses the exact id, without the default-version fallback that
				// getApplicationEnvironment applies.
				RalsalorApplicationEnvironmentRuntime applicationEnvironment = application.getApplicationEnvironment(id);
				if (applicationEnvironment == null) {
					return StatusMessage.createWarningMessage("there is no deployed application environment with id: " + idName);
				} else {
					// The deployer is resolved now, during prepare, and captured by the commit
					// action below.
					final EnvironmentDeployer deployer = EnvironmentDeployerFactory.get().get(id.getEnvironment());
					runtimeTransactionHandler.addTransactionAction(new SingleAppCacheAction(this, application) {
						
						@Override
						public StatusMessage commit() {
							logger.debug("commit", "removing application environment '" + id + "' from parent application in cache");
							// The runtime removed here, not the one found during prepare, is the
							// one passed to the deployer.
							RalsalorApplicationEnvironmentRuntime applicationEnvironment = application.removeApplicationEnvironment(id);
							try {
								deployer.undeploy(applicationEnvironment);
								return StatusMessage.createInfoMessage("Undeployment application environment with id: " + idName + " commited");
							} catch (Exception e) {
								logger.debug(e, "commit", e.getMessage());
								return StatusMessage.createStatusMessage(Severity.WARNING, "Undeployment application environment with id: " + idName + " got Exception", e);
							}
						}
					});
					
					return StatusMessage.createInfoMessage("application environment undeployed prepared successfully");
				}
			}
		} catch (Exception e) {
			logger.debug(e, "undeployApplicationEnvironment", e.getMessage());
			return StatusMessage.createErrorMessage("Undeployment application environment with name '" + appName + "' failed", e);
		}
	}

	@Override
	public Collection<RalsalorApplicationRuntime> getApplications() {
		// Returns the map's live values view, so later cache changes show through it.
		return cache.values();
	}

	@Override
	public RalsalorApplicationRuntime getApplication(String name) {
		return cache.get(name);
	}

	/**
	 * Returns null when the application is unknown; environments without multi-version support are
	 * always resolved to their version 1.0 entry.
	 */
	@Override
	public RalsalorApplicationEnvironmentRuntime getApplicationEnvironment(ApplicationEnvironmentId id) {
		RalsalorApplicationRuntime app = getApplication(id.getName());
		if (null == app) {
			return null;
		}

		// if target environment does not support multiple versions
		// get the default environment (version 1.0)
		if(!id.getEnvironment().isSupportMultipleVersion()){
			// Example: a request for version 2.3 on such an environment looks up the same name and
			// environment with version 1.0.
			ApplicationEnvironmentId defaultVersionId = new ApplicationEnvironmentId(id.getName(), id.getEnvironment(), "1.0");
			logger.debug("getApplicationEnvironment", "environment does not support multiple versions - getting application environment with default version: " + defaultVersionId);
			return app.getApplicationEnvironment(defaultVersionId);
		}
		
		return app.getApplicationEnvironment(id);
	}

	@Override
	public StatusMessage replaceApplicationEnvironment(RalsalorApplicationEnvironmentRuntime newAppEnv) {
		ApplicationEnvironmentId id = newAppEnv.getId();

		RalsalorApplicationRuntime app = getApplication(id.getName());
		if (null == app) {
			return StatusMessage.createErrorMessage("There is no deployed application with name '" + id.getName() + "'");
		} else {
			RalsalorApplicationEnvironmentRuntime currentAppEnv = app.getApplicationEnvironment(id);
			if (null != currentAppEnv) {
				logger.debug("replaceApplicationEnvironment", "replacing current application environment in cache for: " + id);
				currentAppEnv.setAsDepracated();

				// hack the pointers of the environment on the application to point to the new application environment
				RalsalorApplicationEnvironment[] envs = app.getEnvironments();
				for (int i = 0; i < envs.length; i++) {
					// Matches by reference identity, so only the exact current runtime object is
					// swapped for the new one.
					if (envs[i] == currentAppEnv) {
						envs[i] = newAppEnv;
					}
				}
			} else {
				logger.debug("replaceApplicationEnvironment", "putting new application environment in cache for: " + id);
			}
			// Runs for both branches, so a new environment is added and an existing one is
			// replaced.
			app.updateApplicationEnvironment(newAppEnv);
			return StatusMessage.createInfoMessage("Application enviroment '" + id.toString() + "' was updated");
		}
	}

	
	@Override
	public StatusMessage deleteApplication(final String name) {
		
		logger.debug("deleteApplication", "undeploying application: " + name);
		
		List<StatusMessage> childern = null;
		final CombineStatusMessage csm = new CombineStatusMessage();
		//We only "prepare" here, final commit / rollback is done by the transaction handler.
		try {
			RalsalorApplicationRuntime application = cache.get(name);
			if (application == null) {
				return StatusMessage.createWarningMessage("there was no deployed application with name: " + name);
			} else {
				runtimeTransactionHandler.addTransactionAction(new UndeployApplicationAction(name));
				csm.setMessage("Removing application with name '" + name + "' was successfully preapared");
				csm.setSeverity(Severity.INFO);
			}

		} catch (Exception e) {
			final String message = "Failed to undeploy application '" + name + "', " + e.getClass().getSimpleName() + ":" + e.getMessage() + " was thrown";
			csm.setMessage(message);
			csm.setDetailedMessage(StatusMessage.throwable2String(e));
			csm.setSeverity(Severity.ERROR);
			logger.debug(e, "deleteApplication", message);
			return csm;
		} finally {
			// Runs on the error return as well, so the combined status returned from either path
			// carries a timestamp.
			csm.setTimestamp(System.currentTimeMillis());
			csm.addChildren(childern);
		}
		return csm;
	}

	/**
	 * Commit-phase removal of a whole application: removes it from the map, deletes its SMS push
	 * environment, then undeploys each of its environments.
	 */
	private final class UndeployApplicationAction implements ITransactionAction {
		private final String name;

		private UndeployApplicationAction(String name) {
			this.name = name;
		}

		@Override
		public StatusMessage commit() {
			CombineStatusMessage csm = new CombineStatusMessage();
			Severity severity = Severity.INFO;

			logger.debug("commit", "removing application '" + name + "' from applications cache");
			// Removing first means a second commit for the same name finds nothing and reports the
			// error below.
			RalsalorApplicationRuntime removedApplication = cache.remove(name);
			if (null == removedApplication) {
				return StatusMessage.createErrorMessage("The application to remove was removed before commit. This shouldn't have happened, and means we have a transaction lock issue");
			}
			try {
				destroySmsNotifications(removedApplication);
				Collection<RalsalorApplicationEnvironmentRuntime> enviroments = removedApplication.getEnvironmentRuntimes();
				if (enviroments != null && enviroments.size() > 0) {
					// Each environment is undeployed independently; one failure adds a warning
					// child and lowers the overall severity to WARNING, but the loop continues.
					for (RalsalorApplicationEnvironmentRuntime applicationEnvironment : enviroments) {
						ApplicationEnvironmentId id = applicationEnvironment.getId();
						logger.debug("commit", "undeploying application environment: " + id);
						try {
							EnvironmentDeployer deployer = EnvironmentDeployerFactory.get().get(id.getEnvironment());
							deployer.undeploy(applicationEnvironment);
							csm.addChild(StatusMessage.createInfoMessage("Undeployment application environment with id: " + id + " commited"));
						} catch (Exception e) {
							String message = "Undeployment application environment with id: " + id + " got Exception";
							logger.debug(e, "commit", message);
							csm.addChild(StatusMessage.createStatusMessage(Severity.WARNING, message, e));
							severity = Severity.WARNING;
						}
					}
				}
			} catch (PushWorksEntityNotFoundException e) {
				logger.debug(e, "commit", e.getMessage());
				// Ignore this exception and contunue building the
				// CombineStatusMessage;
			}
			csm.setMessage("Removing application with name: " + name + " was commited");
			csm.setSeverity(severity);
			return csm;
		}

		@Override
		public StatusMessage rollback() {
			return StatusMessage.createInfoMessage("ApplicationCacheAction was rollbacked");
		}
	}
	
	/**
	 * Derives the push-service environment id from the application name and deletes it; a
	 * not-found result is only logged, so applications without SMS push still undeploy.
	 */
	private void destroySmsNotifications(RalsalorApplicationRuntime application) {
		logger.debug("destroySmsNotifications", "destroying sms notifications for application: " + application.getName());
		try {
			String applicationId = GadgetUtils.getSMSApplicationId(application.getName());
			PushService pushService = Services.getPushService();
			pushService.deleteEnvironment(applicationId);
		} catch (PushWorksEntityNotFoundException e) {
			logger.debug(e, "destroySmsNotifications", "Can't destroy SMS notifications");
		}
	}

	@Override
	public StatusMessage setApplicationAuthenticityCheckRule(ApplicationEnvironmentId id, AuthenticityCheckRule authRule) {

		logger.debug("setApplicationAuthenticityCheckRule", "setting authenticity check rule for '" + id + "' with: " + authRule);
		
		String name = id.toString();
		try {
			RalsalorApplicationEnvironmentRuntime applicationEnvironment = getApplicationEnvironment(id);
			if(applicationEnvironment == null) {
				return StatusMessage.createErrorMessage("There is no deployed application with name '" + name + "'");
			}
			
			logger.debug("setApplicationAuthenticityCheckRule", "cloning application environment: " + id);
			
			RalsalorApplicationEnvironmentRuntime newApplicationEnvironment =  applicationEnvironment.clone();
			// Converts the rule to the protected resource's AuthenticityMode (NONE disables the check,
			// BASIC and EXTENDED enable it); a rule without a mode fails into the catch below.
			newApplicationEnvironment.setAuthenticityRule(authRule);
			
			runtimeTransactionHandler.addTransactionAction(new CloneSwitchAppEnvCacheAction(this, newApplicationEnvironment));
			
			return StatusMessage.createInfoMessage("Authenticity check rule for '" + name + "' was prepared successfully");
		} catch (Exception e) {
			String message = "Set authenticity check rule for  '" + name + "' failed";
			logger.debug(e, "setApplicationAuthenticityCheckRule", message);
			return StatusMessage.createErrorMessage(message, e);
		}
	}
	

	/**
	 * Same clone-and-switch pattern as the authenticity rule, plus a second action that receives
	 * the new rule and the environment id string.
	 */
	@Override
	public StatusMessage setApplicationAccessRule(ApplicationEnvironmentId id,final ApplicationEnvironmentAccessRule accessRule) {
		logger.debug("setApplicationAccessRule", "setting access rule for '" + id + "' with: " + accessRule);
		String name = id.toString();
		try {
			
			RalsalorApplicationEnvironmentRuntime applicationEnvironment = getApplicationEnvironment(id);
			if(applicationEnvironment == null) {
				return StatusMessage.createErrorMessage("There is no deployed application with name '" + name + "'");
			}
			
			logger.debug("setApplicationAccessRule", "cloning application environment: " + id);
			
			RalsalorApplicationEnvironmentRuntime newApplicationEnvironment =  applicationEnvironment.clone();
			newApplicationEnvironment.setAccessRule(accessRule);
			
			runtimeTransactionHandler.addTransactionAction(new CloneSwitchAppEnvCacheAction(this, newApplicationEnvironment));
			// Registered after the clone switch, keyed by the cloned environment's id, which
			// matches the id of the environment it replaces.
			runtimeTransactionHandler.addTransactionAction(new WLPushRemoteDisableAction(accessRule, newApplicationEnvironment.getId().toString()));
				
			return StatusMessage.createInfoMessage("Application access rule for '" + name + "' was prepared successfully");
		} catch(Exception e) {
			String message = "Set application access rule for '" + name + "' failed.";
			logger.debug(e, "setApplicationAccessRule", message);
			return StatusMessage.createErrorMessage(message, e);
		}
	}
	
	@Override
	public StatusMessage updateApplication(RalsalorApplicationRuntime application) {

		String name = application.getName();
		logger.debug("updateApplication", "updating application '" + name + "' in cache");
		try {
			cache.put(name, application);
			return StatusMessage.createInfoMessage("Application '" + name + "' was updated");
		} catch (Exception e) {
			String message = "Update application '" + name + "' failed.";
			logger.debug(e, "updateApplication", message);
			return StatusMessage.createErrorMessage(message, e);
		}
	}
	
	@Override
	public synchronized String test2PCget() {
		return test2PCString;
	}

	@Override
	public synchronized StatusMessage test2PCset(String value, boolean failOnlyDbMaster,boolean failPrepare, boolean failCommit,TransactionDetails txDetails) {
		// we fail sometimes in preparation and sometimes in commit
		try {
			System.out.println("Entering test2PCset. value=" + value
					+ ", failOnlyDbMaster=" + failOnlyDbMaster + ", failPrepare="
					+ failPrepare + ", failCommit=" + failCommit
					+ ", txDetails=" + txDetails);
			
			runtimeTransactionHandler.addTransactionAction(new ApplicationCacheAction(this) {
				public StatusMessage commit() {
					if (failCommit) {
						if (!failOnlyDbMaster || txDetails.isDbMaster()) {
							System.out.println("Failing commit");
							return StatusMessage.createErrorMessage("Failure on request");
						}
					}
					// The outer method's lock is not held when the handler later calls commit, so
					// the write takes this bean's monitor itself to stay consistent with
					// test2PCget.
					synchronized (ApplicationManagementServiceBean.this) {
						test2PCString = value;
					}
					return StatusMessage.createInfoMessage("Done");
				}

				public StatusMessage rollback() {
					if (failCommit) {
						if (!failOnlyDbMaster || txDetails.isDbMaster()) {
							System.out.println("Failing rollback");
							return StatusMessage.createErrorMessage("Failure on request");
						}
					}
					return super.rollback();
				}
			});		
		
			// The action is already registered when this prepare failure is returned.
			if (failPrepare) {
				if (!failOnlyDbMaster || txDetails.isDbMaster()) {
					System.out.println("Failing prepare");
					return StatusMessage.createErrorMessage("Failure on request");
				}
			}
		
			return StatusMessage.createInfoMessage("test 2PC value set successfully");
		} catch (Exception e) {
			String message = "Failed to set value";
			logger.debug(e, "test2PCset", message);
			return StatusMessage.createErrorMessage(message, e);
		}
	}
	
	/**
	 * Runs two passes over the environments. The first pass handles raw HTTP URLs by downloading
	 * the archive and extracting env.wlapp and each skin's delta zip. The second pass handles the
	 * runtime copies and tries any non-zip deployable as a URL.
	 */
	private RalsalorApplicationRuntime convertDeployable(RalsalorApplication application) throws URISyntaxException, IOException {
		for (RalsalorApplicationEnvironment env : application.getEnvironments()) {
			byte[] content = env.getDeployable().getData();
			if (HttpUtil.isHTTPUrl(content)) { //convert from URL to ZIP
				logger.debug("convertDeployable", "detected a transfer of a wlapp env remote URL");
				String url = HttpUtil.toUrlString(content);
				content = HttpUtil.getBytesFromURL(url);

				// Each unpack gets a fresh stream over the same downloaded bytes; for a skin named
				// blue the entry read is blue.zip.
				final byte[] envWlapp = UnZipper.unpack(new ByteArrayInputStream(content), "env.wlapp");
				for (SkinDeploymentData skin : env.getSkinsData()) {
					skin.setDeltaZipBlob(UnZipper.unpack(new ByteArrayInputStream(content), skin.getSkinName() + ".zip"));
				}
				env.setDeployable(new ByteArrayWrapper(envWlapp));

				// add push certificate info from the wlapp to the environment
				logger.debug("convertDeployable()", "Attempt adding push certificate for env " + env.getId());
				// Runs after the deployable is replaced, and reads push certificate details from
				// the extracted env.wlapp bytes.
				RalsalorApplicationEnvironment.addPushCertificateInfo(env, envWlapp);
			}
		}
		
		// Built after the first pass, so the runtime sees the replaced deployables and skin blobs.
		RalsalorApplicationRuntime convertedApplication = new RalsalorApplicationRuntime(application);
		Collection<RalsalorApplicationEnvironmentRuntime> envs = convertedApplication.getEnvironmentRuntimes();
		for (RalsalorApplicationEnvironmentRuntime ralsalorApplicationEnvironmentRuntime : envs) {
			byte[] deployable = ralsalorApplicationEnvironmentRuntime.getDeployable().getData();
			if (FileUtilities.isZIPFile(deployable)) {
				logger.debug("convertDeployable", "detected a transfer of a full wlapp");
				// do nothing
			} else {
				// try if it is URL
				byte[] deployableAsURL = HttpUtil.getBytesFromURL(HttpUtil.toUrlString(deployable));
				// When the fetch yields null, the original bytes are kept and deployment goes
				// ahead with them as they are.
				if (deployableAsURL != null) { // convert from URL to ZIP
					logger.debug("convertDeployable", "detected a transfer of a wlapp remote URL");
					ByteArrayWrapper wrapper = new ByteArrayWrapper(deployableAsURL);
					ralsalorApplicationEnvironmentRuntime.setDeployable(wrapper);
				} else {
					logger.debug("convertDeployable", "not a URL or a wlapp");
				}
			}
		}
		return convertedApplication;
	}

	/**
	 * Exposes the injected handler, for example to the actions that receive this bean.
	 */
	public IRuntimeTransactionHandler getTransactionHandler() {
		return runtimeTransactionHandler;
	}

}
