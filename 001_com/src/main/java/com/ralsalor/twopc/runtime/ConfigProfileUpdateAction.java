/*
 * Applies a configuration profile update at commit time by delegating to the config profile
 * service.
 */
package com.ralsalor.twopc.runtime;

import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.ConfigProfile;
import com.ralsalor.integration.services.api.ConfigProfileService;

public class ConfigProfileUpdateAction implements ITransactionAction {
	
	ConfigProfileService configService;
	ConfigProfile updatedProfile;
	ConfigProfileService.UpdateType updateType;
	
	public ConfigProfileUpdateAction(ConfigProfileService configService, ConfigProfile updatedProfile, ConfigProfileService.UpdateType updateType) {
		this.configService = configService;
		
		this.updatedProfile = updatedProfile;
		this.updateType = updateType;
		
	}
	@Override
	public StatusMessage commit() {
		// The update type and profile are forwarded unchanged, and the service's status becomes
		// this action's result.
		return configService.commitConfigProfileUpdate(updateType, updatedProfile);
	}

	@Override
	public StatusMessage rollback() {
		// Nothing is applied before commit, so rollback only reports, naming the profile through
		// its string form.
		return StatusMessage.createInfoMessage("Operation to update configuration profile " + updatedProfile + " was rollbacked");
	}

}
