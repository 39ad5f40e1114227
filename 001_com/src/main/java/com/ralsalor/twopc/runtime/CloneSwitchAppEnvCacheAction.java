/*
 * Commits a cloned or switched application environment by replacing it in the application
 * management service, which updates the application cache.
 */
package com.ralsalor.twopc.runtime;

import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.status.StatusMessage;

public class CloneSwitchAppEnvCacheAction extends SingleAppEnvCacheAction {

	public CloneSwitchAppEnvCacheAction(ApplicationManagementService applicationManagementService,
			RalsalorApplicationEnvironmentRuntime applicationEnvironmentRuntime) {
		super(applicationManagementService, applicationEnvironmentRuntime);
	}

	@Override
	public StatusMessage commit() {
		try {
			//replace the application environment to update the application cache
			return applicationManagementService.replaceApplicationEnvironment(applicationEnvironmentRuntime);
		} catch (Exception e) {
			// Thrown exceptions become an error status.
			return StatusMessage.createErrorMessage("CloneSwitchAppEnvCacheAction failed.", e);
		}
	}
}
