/*
 * Base for application cache actions: subclasses supply commit, while rollback changes nothing and
 * returns an info message.
 */
package com.ralsalor.twopc.runtime;

import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.common.status.StatusMessage;

public abstract class ApplicationCacheAction implements ITransactionAction{

	protected final ApplicationManagementService applicationManagementService;

	public ApplicationCacheAction(ApplicationManagementService applicationManagementService) {
		this.applicationManagementService = applicationManagementService;
	}
	
	@Override
	public abstract StatusMessage commit();
	
	@Override
	public StatusMessage rollback(){
		return StatusMessage.createInfoMessage("ApplicationCacheAction was rollbacked");
	}
}
