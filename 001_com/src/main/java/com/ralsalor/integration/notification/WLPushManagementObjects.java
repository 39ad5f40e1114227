package com.ralsalor.integration.notification;

import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Holds two string-keyed caches: environments per key and tag sets per key.
 */
public class WLPushManagementObjects implements Cloneable {

	private Map<String, HashMap<String, PushEnvironmentInfo>> appEnvironmentsCache;
	private Map<String, HashSet<String>> tagsCache;
	
	public WLPushManagementObjects() {
        appEnvironmentsCache = new HashMap<String, HashMap<String, PushEnvironmentInfo>>();
        tagsCache = new HashMap<String, HashSet<String>>();
    }
	
	/**
	 * Returns the live map, so changes made by callers affect this object.
	 */
	public Map<String, HashMap<String, PushEnvironmentInfo>> getAppEnvironments() {
		return appEnvironmentsCache;
	}

	public Map<String, HashSet<String>> getTags() {
		return tagsCache;
	}
	
	@Override
	public WLPushManagementObjects clone() throws CloneNotSupportedException {
		WLPushManagementObjects newClone = (WLPushManagementObjects)super.clone();
		// give the clone its own maps instead of sharing the original ones
		newClone.appEnvironmentsCache = new HashMap<String, HashMap<String, PushEnvironmentInfo>>();
		newClone.tagsCache = new HashMap<String, HashSet<String>>();
		// The inner HashMap and HashSet values are copied as well, so changing one through the
		// clone does not change the original.
		for (Map.Entry<String, HashMap<String, PushEnvironmentInfo>> entry : appEnvironmentsCache.entrySet()) {
			newClone.appEnvironmentsCache.put(entry.getKey(), entry.getValue() == null ? null : new HashMap<String, PushEnvironmentInfo>(entry.getValue()));
		}
		for (Map.Entry<String, HashSet<String>> entry : tagsCache.entrySet()) {
			newClone.tagsCache.put(entry.getKey(), entry.getValue() == null ? null : new HashSet<String>(entry.getValue()));
		}
		return newClone;
	}

}
