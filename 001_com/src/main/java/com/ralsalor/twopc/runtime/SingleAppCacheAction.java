/*
 * Abstract cache action for one application, storing its runtime for subclasses to use in commit.
 */
package com.ralsalor.twopc.runtime;

import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.applications.bean.RalsalorApplicationRuntime;

public abstract class SingleAppCacheAction extends ApplicationCacheAction{
	/**
	 * Not final, unlike the environment runtime held by the environment action.
	 */
	protected RalsalorApplicationRuntime application;

	public SingleAppCacheAction(
			ApplicationManagementService applicationManagementService,
			RalsalorApplicationRuntime application) {
		super(applicationManagementService);
		this.application = application;
	}
}
