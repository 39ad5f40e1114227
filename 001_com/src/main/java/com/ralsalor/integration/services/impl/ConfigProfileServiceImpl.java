/*
 * Add, update and delete do not write to the DAO directly: they check the profile, then queue a
 * ConfigProfileUpdateAction built from this service, the profile and an UpdateType with the
 * runtime transaction handler, and return a message saying the change was prepared.
 * commitConfigProfileUpdate is the step that applies a change of a given type to the DAO. Reads go
 * straight to the DAO.
 */
package com.ralsalor.integration.services.impl;

import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.ConfigProfile;
import com.ralsalor.gadgets.bean.ConfigProfileDAO;
import com.ralsalor.integration.services.api.ConfigProfileService;
import com.ralsalor.twopc.runtime.ConfigProfileUpdateAction;
import com.ralsalor.twopc.runtime.IRuntimeTransactionHandler;
import com.ralsalor.twopc.runtime.ITransactionAction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ConfigProfileServiceImpl implements ConfigProfileService {

	private ConfigProfileDAO configProfileDAO = null;
	private IRuntimeTransactionHandler runtimeTransactionHandler;
	
	/**
	 * Setter injection; the handler must be set before any add, update or delete call, since
	 * setupCommitAction uses it unchecked.
	 */
	@Autowired
	public void setRuntimeTransactionHandler(IRuntimeTransactionHandler runtimeTransactionHandler) {
		this.runtimeTransactionHandler = runtimeTransactionHandler;
	}
	

	/**
	 * The DAO is the shared instance from ConfigProfileDAO.getInstance(), taken once at
	 * construction.
	 */
	public ConfigProfileServiceImpl() {
		configProfileDAO = ConfigProfileDAO.getInstance();
	}

	@Override
	public StatusMessage addConfigProfile(final ConfigProfile profile) {
		// On a failed check nothing is queued and only an error message is returned.
		if(!validateProfile(profile)){
			return StatusMessage.createErrorMessage("ConfigProfile add was not prepared successfully");
		}
		// The info message means queued, not stored; the store happens on commit.
		setupCommitAction(profile, UpdateType.ADD);
		return StatusMessage.createInfoMessage("ConfigProfile add prepared successfully");
	}

	@Override
	public List<ConfigProfile> getAllConfigProfiles() {
		return configProfileDAO.getAllProfiles();
	}

	@Override
	public ConfigProfile getConfigProfileById(long id) {
		return configProfileDAO.getConfigProfile(id);
	}

	@Override
	public StatusMessage deleteConfigProfile(long id) {
		// The profile is queued even if the lookup returns null; commitConfigProfileUpdate then
		// skips the DAO and returns an ERROR status.
		ConfigProfile configProfile = configProfileDAO.getConfigProfile(id);
		setupCommitAction(configProfile, UpdateType.DELETE);
		return StatusMessage.createInfoMessage("ConfigProfile delete prepared successfully");
	}

	@Override
	public StatusMessage updateConfigProfile(final ConfigProfile updatedProfile) {
		if(!ConfigProfile.isConfigProfileValid(updatedProfile)){
			return StatusMessage.createErrorMessage("ConfigProfile update was not prepared successfully");
		}
		// Only the static validity check runs for updates, not the DAO validate used by add; an
		// unknown dbId queues nothing and still returns an info message.
		ConfigProfile profileToUpdate = configProfileDAO.getConfigProfile(updatedProfile.getDbId());
		StatusMessage sm = null;
		if(profileToUpdate != null){
			setupCommitAction(updatedProfile, UpdateType.UPDATE);
			sm = StatusMessage.createInfoMessage("ConfigProfile update was prepared successfully");
		}else{
			sm = StatusMessage.createInfoMessage("ConfigProfile update nothing to update");
		}
		return sm;
	}

	@Override
	public StatusMessage commitConfigProfileUpdate(UpdateType type, ConfigProfile updatedProfile) {
		// A null type or profile returns an ERROR status without touching the DAO; DELETE is the
		// last case, so it needs no break.
		if(type != null && updatedProfile != null){
			switch (type){
			case ADD:
				configProfileDAO.store(updatedProfile);
				break;
			case UPDATE:
				configProfileDAO.update(updatedProfile);
				break;
			case DELETE:
				configProfileDAO.delete(updatedProfile);
			}
			return StatusMessage.createInfoMessage("Done");
		}
		return StatusMessage.createStatusMessage(StatusMessage.Severity.ERROR);
	}

	private void setupCommitAction(ConfigProfile updatedProfile, UpdateType updateType) {
		ITransactionAction action = new ConfigProfileUpdateAction(this, updatedProfile, updateType);
		runtimeTransactionHandler.addTransactionAction(action);
	}

	/**
	 * The DAO validation runs only after the profile's own check passes.
	 */
	private boolean validateProfile(ConfigProfile profile) {
		boolean isProfileValid = true;
		//first validate the config profile information
		if(!ConfigProfile.isConfigProfileValid(profile)){
			isProfileValid = false;
		}else{
			//then validate against the DAO
			if(!configProfileDAO.validate(profile)){
				isProfileValid = false;
			}
		}
		return isProfileValid;
	}
}
