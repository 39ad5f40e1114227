/*
 * Keeps push applications, their environments and their tags in in-memory maps, in place of the
 * storage used by the base push service. appEnvironmentsCache maps an application id to its
 * environments keyed by environment id, and tagsCache maps an application id to its tag names.
 * Both maps come from one WLPushManagementObjects holder and must gain and lose application
 * entries together. Lookups by environment id scan every application and take the first match.
 * Environment changes can also be forwarded to the dispatcher from the base class, and the whole
 * holder can be swapped through replacePushManagementObjects.
 */
package com.ralsalor.integration.notification;

import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.PushServiceImpl;
import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.entities.PushTag;
import com.ibm.pushworks.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WLPushService extends PushServiceImpl {

	private static final PushWorksLogger logger = new PushWorksLogger(WLPushService.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * Holder that the two map fields below are read from, both at construction and in
	 * replacePushManagementObjects.
	 */
	private WLPushManagementObjects cache;
	private Map<String, HashMap<String, PushEnvironmentInfo>> appEnvironmentsCache;
	private Map<String, HashSet<String>> tagsCache;

	public WLPushService() {
		// Local copy of applications, environments and tags
		cache = new WLPushManagementObjects();
		appEnvironmentsCache = cache.getAppEnvironments();
		tagsCache = cache.getTags();
	}
	
	/*
	 * Application
	 */
	
	@Override
	public boolean createApplication(String applicationId) throws PushWorksException {
		final String SOURCEMETHOD = "createApplication";
		logger.entering(SOURCEMETHOD);
		
		// An id that is already known returns false without touching either map, so its
		// environments and tags are not reset.
		if (applicationExists(applicationId)) {
			logger.exiting(SOURCEMETHOD);
			return false;
		}
		
		HashMap<String, PushEnvironmentInfo> environments = new HashMap<String, PushEnvironmentInfo>();
		// Both maps get an entry here because the tag methods check existence only against
		// appEnvironmentsCache and then call tagsCache.get directly, which would return null if
		// only one map held the id.
		appEnvironmentsCache.put(applicationId, environments);
		tagsCache.put(applicationId, new HashSet<String>());
		
		logger.exiting(SOURCEMETHOD);
		return true;
	}
	
	@Override
	public void deleteApplication(String applicationId) throws PushWorksException {
		final String SOURCEMETHOD = "deleteApplication";
		logger.entering(SOURCEMETHOD);
		
		// Devices are removed first, then the application's entry in both maps.
		deleteDevices(applicationId);
		appEnvironmentsCache.remove(applicationId);
		tagsCache.remove(applicationId);
	}
	
	@Override
	public boolean applicationExists(String applicationId) throws PushWorksException {
		logger.debug("applicationExists", "Check if application exists in the cache");
		return appEnvironmentsCache.containsKey(applicationId);
	}
	
	@Override
	public Collection<String> getAllApplications() throws PushWorksException {
		final String SOURCEMETHOD = "getAllApplications";
		logger.entering(SOURCEMETHOD);
		
		// A read-only view backed by the live key set, so applications created or deleted later
		// show through it.
		return Collections.unmodifiableCollection(appEnvironmentsCache.keySet());
	}
	
	@Override
	public Set<Platform> getPlatforms(String pushId) throws PushWorksException {
		final String SOURCEMETHOD = "getPlatformsOfApplication";
		logger.entering(SOURCEMETHOD);
		
		Set<Platform> platforms = new HashSet<Platform>();
		// pushId may be an application id or an environment id. If app1 holds dev (iOS) and prod
		// (Android), app1 gives {iOS, Android} and dev gives {iOS}. An id matching neither gives
		// an empty set.
		if (applicationExists(pushId)) {
			HashMap<String, PushEnvironmentInfo> appEnvironments = appEnvironmentsCache.get(pushId);
			for (Map.Entry<String, PushEnvironmentInfo> appEnvironment : appEnvironments.entrySet()) {
				platforms.add(appEnvironment.getValue().getPlatform());
			}
		} else {
			// We received an environmentID instead of an application
			Collection<HashMap<String, PushEnvironmentInfo>> appEnvironmentsEntries = appEnvironmentsCache.values();
			for (HashMap<String, PushEnvironmentInfo> appEnvironments : appEnvironmentsEntries) {
				if (appEnvironments.containsKey(pushId)){
					platforms.add(appEnvironments.get(pushId).getPlatform());
				}
			}
		}
		return platforms;
	}

	/*
	 * Environment
	 */

	@Override
	public void updateEnvironment(String applicationId, String environmentId, PushEnvironmentInfo credentials) throws PushWorksException {
		// Stores the environment and registers its credentials with the dispatcher
		updateEnvironment(applicationId, environmentId, credentials, true);
	}

	/**
	 * Throws PushWorksEntityNotFoundException when the application is unknown; when
	 * updateDispatchers is false, only the in-memory map changes.
	 */
	public void updateEnvironment(String applicationId, String environmentId, PushEnvironmentInfo credentials, boolean updateDispatchers) throws PushWorksException {
		verifyIfApplicationExists(applicationId);
		HashMap<String, PushEnvironmentInfo> appEnvironments = appEnvironmentsCache.get(applicationId);
		/*
		When an environment already exists, the information provided is merged with it so existing information is not lost.
		 */
		if (appEnvironments.containsKey(environmentId)) {
			PushEnvironmentInfo existingCredentials = appEnvironments.get(environmentId);
			// The incoming credentials take in the stored entry's JSON and certificate blob before
			// they replace that entry, so what the stored entry held is not simply dropped.
			credentials.merge(existingCredentials.asJson().toString(), existingCredentials.getCertificateBlob());
		}
		appEnvironments.put(environmentId, credentials);

		// Update dispatcher´s stored credentials for the environmentId
		if (updateDispatchers) {
			// Registration happens after the map is updated, so the dispatcher receives the same
			// merged object that is now stored.
			getDispatcher().register(environmentId, credentials);
		}
	}

	@Override
	public void updateEnvironment(String environmentId, boolean enabled) throws PushWorksException {
		// The enabled flag is not kept in the maps; it goes through setNotificationsEnabled, and
		// isEnabled reads it back from the dispatcher.
		this.setNotificationsEnabled(environmentId, enabled);
	}
	
	@Override
	public void deleteEnvironment(String environmentId) throws PushWorksException {
		deleteEnvironment(environmentId, true);
	}

	public void deleteEnvironment(String environmentId, boolean updateDispatchers) throws PushWorksException {
		// A null result from the scan means no application holds this environment id.
		String applicationId =  getApplicationOfEnvironment(environmentId);
		if (applicationId == null) {
			throw new PushWorksEntityNotFoundException("PushEnvironment", environmentId);
		}
		deleteDevices(environmentId);

		HashMap<String, PushEnvironmentInfo> appEnvironments = appEnvironmentsCache.get(applicationId);
		// The platform is read before the entry is removed because unregister needs it after the
		// entry is gone.
		Platform platform = appEnvironments.get(environmentId).getPlatform();
		PushEnvironmentInfo pushEnvInfo = appEnvironments.remove(environmentId);
		// Remove the app ID when we delete the last environment
		if (appEnvironments.isEmpty()) {
			deleteApplication(applicationId);
		}

		if (updateDispatchers) {
			logger.debug("deleteEnvironment()", "Unregister the environmentId " + environmentId + " with platform " + platform);
			getDispatcher().unregister(environmentId, platform);
		}

	}
	
	@Override
	public boolean environmentExists(String environmentId) throws PushWorksException {
		Collection<HashMap<String, PushEnvironmentInfo>> appEnvironmentsEntries = appEnvironmentsCache.values();
		for (HashMap<String, PushEnvironmentInfo> appEnvironments : appEnvironmentsEntries) {
			if (appEnvironments.containsKey(environmentId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isEnabled(String environmentId) throws PushWorksException {
		return getDispatcher().isNotificationsEnabledFor(environmentId);
	}
	
	@Override
	public Map<String, PushEnvironmentInfo> getAllEnvironments() throws PushWorksException {
		// Environments from all applications are flattened into a new map; if two applications
		// held the same environment id, whichever is iterated last wins.
		Map<String, PushEnvironmentInfo> allEnvironments = new HashMap<String, PushEnvironmentInfo>();
		Collection<HashMap<String, PushEnvironmentInfo>> appEnvironmentsEntries = appEnvironmentsCache.values();
		for (HashMap<String, PushEnvironmentInfo> appEnvironments : appEnvironmentsEntries) {
			allEnvironments.putAll(appEnvironments);
		}
		return Collections.unmodifiableMap(allEnvironments);
	}
	
	@Override
	public String getApplicationOfEnvironment(String environmentId) throws PushWorksException {
		// Returns the first application, in map iteration order, whose environments contain the
		// id, or null when none does.
		for (Map.Entry<String, HashMap<String, PushEnvironmentInfo>> appEnvironment : appEnvironmentsCache.entrySet()) {
			if (appEnvironment.getValue().containsKey(environmentId)) {
				return appEnvironment.getKey();
			}
		}
		return null;
	}
	
	/*
	 * Tag
	 */
	
	@Override
	public boolean createTag(String applicationId, String tagName) throws PushWorksException {
		verifyIfApplicationExists(applicationId);

		// Set semantics: adding a tag that is already present returns false and changes nothing.
		return tagsCache.get(applicationId).add(tagName);
	}
	
	@Override
	public void deleteTag(String applicationId, String tagName) throws PushWorksException {
		verifyIfApplicationExists(applicationId);
		
		// Removing a tag the application does not have is a no-op.
		tagsCache.get(applicationId).remove(tagName);
	}
	
	@Override
	public boolean tagExists(String applicationId, String tagName) throws PushWorksException {
		// An unknown application yields false instead of the exception that createTag and
		// deleteTag throw.
		HashSet<String> tags = tagsCache.get(applicationId);
		return tags != null && tags.contains(tagName);
	}

	/*
	 * Push Management Objects
	 */

	public WLPushManagementObjects getPushManagementObjects() {
		return cache;
	}

	public void replacePushManagementObjects(WLPushManagementObjects toReplace) {
		cache = toReplace;
		// The map fields are re-read only for a non-null holder.
		if (toReplace != null) {
			appEnvironmentsCache = toReplace.getAppEnvironments();
			tagsCache = toReplace.getTags();
		}
	}

	@Override
	public PushEnvironmentInfo getEnvironment(String environmentId) throws PushWorksException {
		for (Map.Entry<String, HashMap<String, PushEnvironmentInfo>> appEnvironment : appEnvironmentsCache.entrySet()) {
			if (appEnvironment.getValue().containsKey(environmentId)) {
				return appEnvironment.getValue().get(environmentId);
			}
		}
		return null;
	}

	/*
	 * Tag methods taking PushTag objects
	 */
	@Override
	public boolean createTag(String applicationId, PushTag tag) throws PushWorksException {
		verifyIfApplicationExists(applicationId);

		// Only the tag's name is stored, so getTag and getAllTags rebuild PushTag objects that
		// carry nothing but the name.
		return tagsCache.get(applicationId).add(tag.getName());
	}

	@Override
	public PushTag updateTag(String applicationId, PushTag inputTag) throws PushWorksException {
		// Do nothing
		return null;
	}

	@Override
	public PushTag getTag(String applicationId, String tagName) throws PushWorksException {
		HashSet<String> tags = tagsCache.get(applicationId);
		if (tags != null && tags.contains(tagName)) {
			PushTag t = new PushTag();
			t.setName(tagName);
			return t;
		}

		return null;
	}

	@Override
	public List<PushTag> getAllTags(String applicationId, int offset, int size, List<String> filters) throws PushWorksException {
		// Every stored name is wrapped as a PushTag in hash-set order; an unknown application
		// gives an empty list, not null.
		HashSet<String> tags = tagsCache.get(applicationId);
		List<PushTag> tagList = new ArrayList<PushTag>();
		if (tags != null) {
			for (String pushTag : tags) {
				PushTag t = new PushTag();
				t.setName(pushTag);
				tagList.add(t);
			}
		}
		return tagList;
	}

	/*
	 * Verify existence of application
	 */

	private void verifyIfApplicationExists(String applicationId) throws PushWorksException {
		// Existence is judged by appEnvironmentsCache alone, which is why createApplication fills
		// both maps together.
		if (!applicationExists(applicationId)) {
			throw new PushWorksEntityNotFoundException("PushApplication", applicationId);
		}
	}

}
