/*
 * Abstract cache action for one application environment, storing the environment runtime for
 * subclass commits and inheriting the info-only rollback.
 */
package com.ralsalor.twopc.runtime;

import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.status.StatusMessage;

public abstract class SingleAppEnvCacheAction extends ApplicationCacheAction{
	protected final RalsalorApplicationEnvironmentRuntime applicationEnvironmentRuntime;

	public SingleAppEnvCacheAction(
			ApplicationManagementService applicationManagementService,
			RalsalorApplicationEnvironmentRuntime applicationEnvironmentRuntime) {
		super(applicationManagementService);
		this.applicationEnvironmentRuntime = applicationEnvironmentRuntime;
	}
	
	/**
	 * Redeclared abstract, so each concrete subclass must supply its own commit.
	 */
	@Override
	public abstract StatusMessage commit();

}
