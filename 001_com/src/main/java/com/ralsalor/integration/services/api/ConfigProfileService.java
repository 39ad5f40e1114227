/*
 * Contract for config profiles. It lists them, fetches one by numeric id, and adds, updates or
 * deletes them, with each change returning a StatusMessage. commitConfigProfileUpdate pairs a
 * profile with an ADD, DELETE or UPDATE kind.
 */
package com.ralsalor.integration.services.api;

import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.ConfigProfile;

import java.util.List;

public interface ConfigProfileService {
	
	public enum UpdateType{ADD, DELETE, UPDATE};

	static public final String BEAN_ID = "configProfileService";
	
	List<ConfigProfile> getAllConfigProfiles();
	ConfigProfile getConfigProfileById(long id);
	StatusMessage deleteConfigProfile(long id);
	StatusMessage addConfigProfile(ConfigProfile configProfile);

	StatusMessage updateConfigProfile(ConfigProfile configProfile);
	
	StatusMessage commitConfigProfileUpdate(UpdateType updateType, ConfigProfile configProfile);
}
