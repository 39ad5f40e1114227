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
		// putAll copies only the outer maps. The inner HashMap and HashSet values stay shared, so
		// changing one through the clone also changes the original.
		newClone.appEnvironmentsCache.putAll(appEnvironmentsCache);
		newClone.tagsCache.putAll(tagsCache);
		return newClone;
	}

}
