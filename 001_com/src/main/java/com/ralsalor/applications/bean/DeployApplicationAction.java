package com.ralsalor.applications.bean;

import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.applications.deployers.base.EnvironmentDeployer;
import com.ralsalor.applications.deployers.optimization.EnvironmentDeployerFactory;
import com.ralsalor.applications.resources.ApplicationResource;
import com.ralsalor.common.lang.ApplicationDeploymentException;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.SkinDeploymentData;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.impl.SecurityTestArray;
import com.ralsalor.core.util.Services;
import com.ralsalor.twopc.runtime.IRuntimeTransactionHandler;
import com.ralsalor.twopc.runtime.SingleAppCacheAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Implements deploy application action. First it prepares the deployment folders for the new application and only then it adds a
 * {@link SingleAppCacheAction} which commits or rolls back the deployment.
 */
public class DeployApplicationAction {	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(DeployApplicationAction.class, RalsalorLogger.MessagesBundles.CORE);
	
    /**
     * When the SHA changed, each skin present in both environments records the old skin checksum
     * as its previous deploy checksum. Does nothing when there is no previous environment or the
     * SHA is equal. Skins found in only one of them are skipped.
     */
    private static void storePreviousChecksumForDiffDU(RalsalorApplicationEnvironmentRuntime newEnv, RalsalorApplicationEnvironmentRuntime previousEnv) {
    	if (previousEnv != null && !previousEnv.getSha().equals(newEnv.getSha())) {
    		
    		for (String skin : previousEnv.getAvailableSkins()) {
	    		SkinDeploymentData sddNew = newEnv.getSkinData(skin);
	    		SkinDeploymentData sddOld = previousEnv.getSkinData(skin);
	    		
	    		if (sddNew != null && sddOld != null) {
	    			sddNew.setPreviousDeployChecksum(sddOld.getChecksum());
	    		}
    		}
    	}
    }
    
    /**
     * Deploys a new application to the server. This method "deploys" an application by copying the application's content
     * under the proper folders on the server and adds an action into the transaction object that knows to perform a roll forward and roll back in case of
     * failure in the deployment.
     * 
     * @param newApplication
     *            The newly created application into which we merge the previously deployed environments, to support partial upgrades
     * @param iRuntimeTransactionHandler			Transaction handler                    
     */
    public static void deploy(RalsalorApplicationRuntime newApplication, IRuntimeTransactionHandler iRuntimeTransactionHandler)
		throws ApplicationDeploymentException {
    	
    	logger.debug("deploy", "deploying application:" + newApplication.getName());
		boolean actionAdded = false;
		// Collects each prepared directory as it is created, so a failure partway through can
		// delete what was already written.
		List<File> deployDirs = new ArrayList<File>();
		try {
			Collection<RalsalorApplicationEnvironmentRuntime> newEnvironments = newApplication.getEnvironmentRuntimes();
			ApplicationManagementService applicationManagement = Services.getApplicationManagementService();

			for (RalsalorApplicationEnvironmentRuntime environment : newEnvironments) {
				logger.debug("deploy", "deploying environment: " + environment.getId());
				// Checked before deployPrepare, so a missing security test fails before anything
				// is written for that environment. Directories already prepared for earlier
				// environments are cleaned up in finally.
				validateSecurityTest(environment.getSecurityTest());
				
				RalsalorApplicationEnvironmentRuntime previousEnv = applicationManagement.getApplicationEnvironment(environment.getId());
				storePreviousChecksumForDiffDU(environment, previousEnv);
				
				// actually copy all the files to disk
				EnvironmentDeployer deployer = EnvironmentDeployerFactory.get().get(environment.getEnvironment());
				File deployEnvDir = deployer.deployPrepare(environment);
				deployDirs.add(deployEnvDir);
			}

			String appName = newApplication.getName();

			logger.debug("deploy", "merging old application environments into new application: " + newApplication.getName());
			// Runs after every environment is prepared, so a failure above leaves the cached
			// application as it was. Only environment ids absent from the new application are
			// copied over, so redeployed environments replace the old ones.
			newApplication.merge(applicationManagement.getApplication(appName));
			// Rollback deletes only the directories prepared in this call. Environments merged in
			// from the previous application have no entry here and are never touched.
			final List<File> rollbackDirs = Collections.unmodifiableList(deployDirs);

			// add a transaction action to be executed upon the commit of the deployment transaction.
			// we will add the application to the applications cache and will delete the files of the replaced environments
			iRuntimeTransactionHandler.addTransactionAction(new SingleAppCacheAction(null, newApplication) {
				public StatusMessage commit() {
					try {
						// Every environment currently in the application gets deployCommit, not
						// only the ones prepared above.
						for (RalsalorApplicationEnvironmentRuntime environment : application.getEnvironmentRuntimes()) {
							EnvironmentDeployer deployer = EnvironmentDeployerFactory.get().get(environment.getEnvironment());
							deployer.deployCommit(environment);
						}
						
						// Must run before updateApplication, so each lookup by id still returns
						// the environment cached before this commit. newEnvironments is a live
						// view of the application's map, so it also holds environments added by
						// merge. Those are the same objects as the cached ones and keep their SHA,
						// so they are never scheduled for deletion.
						ArrayList<File> previousEnvsToDelete = getReplacedEnvironments(newEnvironments);
						
						DeployApplicationAction.logger.debug("deploy", "updating application '" + application.getName() + "' in applications cache");
						StatusMessage updateApplicationStatus = applicationManagement.updateApplication(application);
						
						// Old environment directories are removed only when the cache update did
						// not end in ERROR. After a failed update the previous files stay on disk.
						if (updateApplicationStatus.getSeverity() != StatusMessage.Severity.ERROR) {
							deleteEnvsIfNecessary(previousEnvsToDelete, updateApplicationStatus);
						}
						
						return updateApplicationStatus;
					} catch (Exception e) {
						String message = "Commit of application deployment with name '" + 
								appName + "' failed.";
						DeployApplicationAction.logger.debug(e, "deploy", message);
						return StatusMessage.createErrorMessage(message, e);
					}
				}
				

				private ArrayList<File> getReplacedEnvironments(
						Collection<RalsalorApplicationEnvironmentRuntime> newEnvironments) {
					ArrayList<File> previousEnvsToDelete = new ArrayList<File>();
					for (RalsalorApplicationEnvironmentRuntime newEnv: newEnvironments) {
						RalsalorApplicationEnvironmentRuntime previousEnv = applicationManagement.getApplicationEnvironment(newEnv.getId());
						if (previousEnv != null && !previousEnv.getSha().equals(newEnv.getSha())) {
							previousEnvsToDelete.add(new ApplicationResource(previousEnv).getFile());
						}
					}
					return previousEnvsToDelete;
				}

				private void deleteEnvsIfNecessary(
						ArrayList<File> previousEnvsToDelete,
						StatusMessage updateApplicationStatus) {
					try {
						for (File previousEnvToDelete : previousEnvsToDelete) {
							FileUtils.deleteQuietly(previousEnvToDelete);
						}
					}
					catch (Exception e) {
					}
				}

				public StatusMessage rollback() {
					for (File deployEnvDir : rollbackDirs) {
						DeployApplicationAction.logger.debug("deploy","deleting: " + deployEnvDir.getAbsolutePath());
						FileUtils.deleteQuietly(deployEnvDir);
					}
					return StatusMessage.createInfoMessage("Rollback of application deployment with name '" + appName + "'");
				}
			});
			
			// Set only after the action is registered. If addTransactionAction throws, the finally
			// block deletes the prepared directories. Once the action is registered, its rollback
			// owns them instead.
			actionAdded = true;
		}
		catch (Exception e) {
			logger.error(e, "deploy", Messages.logger.applicationDeploymentFailed, e.getLocalizedMessage());
			// Any failure, checked or not, reaches the caller as ApplicationDeploymentException.
			throw new ApplicationDeploymentException(e);
		} finally {
		    // If no action was added, intermediate directories are deleted
		    // in order to prevent leaving of unreachable garbage files
		    if (!actionAdded) {
                for (File deployEnvDir : deployDirs) {
                    logger.debug("deploy", "deleting: " + deployEnvDir.getAbsolutePath());
                    FileUtils.deleteQuietly(deployEnvDir);
                }
		    }
		}
    }

    /**
     * A null name means no security test is set and passes. A name the login service does not know
     * aborts the deployment.
     */
    protected static void validateSecurityTest(String securityTestName) throws ApplicationDeploymentException {
        
        // check that the security test defined in the application descriptor exists in the realms configuration
        if (securityTestName != null) {            
            SecurityTestArray securityTest = Services.getLoginService().getSecurityTest(securityTestName);
            if (securityTest == null) {
                throw new ApplicationDeploymentException("Application descriptor uses a security test '" + securityTestName +
                        "'. However, authentication config xml does not contain a security test element " +
                        "with that name.");
            }
        }
    }
}
