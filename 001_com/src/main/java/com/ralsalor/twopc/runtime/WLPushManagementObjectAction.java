/*
 * Transaction action that, on commit, registers push credentials for an environment with the push
 * service's dispatcher, unregisters a platform for it, or both. Which of these happens depends
 * only on which of credentials and platform were passed non-null. On rollback it installs a
 * management-object cache captured by the creator back onto the push service.
 */
package com.ralsalor.twopc.runtime;

import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.core.util.Services;
import com.ralsalor.integration.notification.WLPushManagementObjects;
import com.ralsalor.integration.notification.WLPushService;

public class WLPushManagementObjectAction implements ITransactionAction {
	private WLPushService service;
	/**
	 * Cache handed in by the creator; rollback installs it as the push service's management
	 * objects.
	 */
	private WLPushManagementObjects masterCache;
	private String environmentId;
	private PushEnvironmentInfo credentials;
	private Platform platform;
	
	public WLPushManagementObjectAction(WLPushService service, WLPushManagementObjects masterCache, String environmentId, PushEnvironmentInfo credentials, Platform platform){
		this.service = service;
		this.masterCache = masterCache;
		this.environmentId = environmentId;
		this.credentials = credentials;
		this.platform = platform;
	}

	@Override
	public StatusMessage commit() {
		// Registration runs before unregistration, so when both values are given the credentials
		// are registered first and the platform is then removed.
		if (credentials != null){
			//the passed credentials is not null, it should be registered.
			service.getDispatcher().register(environmentId, credentials);
		}
		if (platform != null){
			//the passed platform is not null, the credentials was deleted and should be unregistered.
			service.getDispatcher().unregister(environmentId, platform);			
		}
		return StatusMessage.createInfoMessage("Application environment and tag caches were updated for the environment "+ environmentId);
	}

	@Override
	public StatusMessage rollback() {
		((WLPushService) Services.getPushService()).replacePushManagementObjects(masterCache);
		return StatusMessage.createInfoMessage("Replacing the master cache with the old cache as the transaction failed.");
	}
}
