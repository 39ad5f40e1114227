/*
 * Keeps configuration profiles in an in-memory list behind one lazily created shared instance.
 * Profiles enter through store, which validates the input first. They are found by linear search
 * on their database id, and update overwrites the fields of the entry found that way.
 * getAllProfiles returns a separately sorted list, so the stored order is not changed.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.ConfigProfile;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.type.RalsalorApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConfigProfileDAO {
	private static ConfigProfileDAO configProfileDAO = null;
	
	private List<ConfigProfile> configProfileList = new ArrayList<ConfigProfile>();
	
	/**
	 * The first call creates the instance, and every later call returns that same object, which
	 * holds the same list.
	 */
	public static ConfigProfileDAO getInstance(){
		if (configProfileDAO == null)
			configProfileDAO = new ConfigProfileDAO(); 
		
		return configProfileDAO;
	}
	
	protected ConfigProfileDAO (){
	}

	public ConfigProfile getConfigProfile(Long id){
		ConfigProfile cp = null;
		
		// A null id throws NullPointerException when it is unboxed for this check, and a negative
		// id is rejected. An id with no matching profile returns null.
		if (id < 0) 
			throw new IllegalArgumentException("Invalid ID " + id);
		
		for (ConfigProfile checkCp : configProfileList) {
			if (checkCp.getDbId() == id.longValue()){
				cp = checkCp;
				break;
			}
		}
		
		return cp;
	}
	
	public List<ConfigProfile> getAllProfiles () {
		List<ConfigProfile> retVal = configProfileList;
	
		// Profiles with a device sort before those without one, and two device profiles compare as
		// equal. Without devices, a higher priority comes first, so priorities 1 and 5 sort as 5,
		// then 1.
		Comparator<ConfigProfile> pcomp = new Comparator<ConfigProfile>() {
			@Override
			public int compare(ConfigProfile profile1, ConfigProfile profile2) {
				if ((profile1.getDevice() != null)&&(profile2.getDevice()== null)) {
					return -1;
				}
				else if ((profile1.getDevice() == null)&&(profile2.getDevice()!= null)) {
					return 1;
				}
				else if ((profile1.getDevice() != null)&&(profile2.getDevice() != null)) {
					return 0;
				}
				if (profile1.getPriority() < profile2.getPriority()){
					return 1;
				} else if (profile1.getPriority() > profile2.getPriority()){
					return -1;
				} else {
					return 0;
				}
			}
		};
		
		// The profiles are sorted in a new list so the stored list keeps its insertion order.
		// Collections.sort is stable, so device profiles keep that order among themselves.
		List<ConfigProfile> dest = new ArrayList<ConfigProfile>(retVal);
		Collections.copy(dest, retVal);

		Collections.sort(dest, pcomp);
		retVal = dest;
		return retVal;
	}
	
	public ConfigProfile store (ConfigProfile profile) {
		if (!validate(profile))
			throw new IllegalArgumentException("ConfigProfile was invalid");
		
		// The list stores the object built by ConfigProfile.createFrom, not the argument, and that
		// stored object is returned from the end of the list.
		configProfileList.add(ConfigProfile.createFrom(profile));
		
		ConfigProfile cp = configProfileList.get(configProfileList.size()-1);
		
		return cp;
	}

	public boolean validate(ConfigProfile profile) {
		boolean retValue = true;
		// Only a profile whose dbId equals INVALID_DBID is rejected.
		if (profile.getDbId() == ConfigProfile.INVALID_DBID.longValue())
			retValue = false;
		return retValue;
	}
	
	public void delete (ConfigProfile profile) {
		configProfileList.remove(profile);
	}
	
	public Long getDeviceCountForProfile (ConfigProfile profile) {
		Long retVal = 0L;
		
		return retVal;
	}
	
	public void markProfilesInvalidForDeletedGadget (RalsalorApplication application) {
		
	}

	public Collection<Environment> getAllDeviceEnvironmentsForApplication(String applicationName) {
		return null;
	}
	
	public List<Object> getAllEnvironments() {
		return null;
	}
	
	public List<String> getModelsForDeviceEnvironment(String deviceEnvironment) {
		return null;
	}

	public List<String> getOSListForEnvironment(String deviceEnvironment) {
		return null;
	}

	public int getHighestPriorityNumber() {
		return 0;
	}

	public void update(ConfigProfile cfgProfile) {
		// If no stored profile has this dbId, nothing changes and no error is raised.
		ConfigProfile p = this.getConfigProfile(cfgProfile.getDbId());
		if (p != null){
			p.setDeviceEnvironment(cfgProfile.getDeviceEnvironment());
			p.setDeviceModel(cfgProfile.getDeviceModel());
			p.setDeviceOs(cfgProfile.getDeviceOs());
			p.setDevice(cfgProfile.getDevice());
			p.setApplication(cfgProfile.getApplication());
			p.setPriority(cfgProfile.getPriority());
			p.setVersion(cfgProfile.getVersion());
			p.setConfig(cfgProfile.getConfig());
			// After an update, the invalid-application-name mark is cleared.
			p.setInvalidappname(null);
		}
	}

	public void deleteAllProfiles() {
		configProfileList.clear();
		
	}
}
