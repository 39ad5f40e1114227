/*
 * Keeps push applications, their environments and their tags in memory only, with no persistence
 * behind the application manager contract. Two maps are keyed by application id, one to
 * environment credentials and one to tag names, and createApplication and deleteApplication add
 * and remove both entries together. Environment changes are mirrored into the dispatcher from the
 * push service. Deletions first clear subscriptions and devices through the other managers, and
 * removing an application's last environment removes the application too.
 */
package com.ibm.pushworks.server.core;

import com.ibm.pushworks.server.beans.PushCredentials;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.api.PushApplicationManager;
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

public class PushApplicationManagerCacheImpl extends PushManager implements PushApplicationManager {

	private static final PushWorksLogger logger = new PushWorksLogger(
			PushApplicationManagerCacheImpl.class,
			BaseLogger.MessagesBundles.CORE);

	/**
	 * Application id to a map of environment id to credentials; an application exists when it is a
	 * key here, even with no environments.
	 */
	private Map<String, HashMap<String, PushCredentials>> appEnvironmentsCache;
	/**
	 * Application id to tag names; because it is kept in step with appEnvironmentsCache, createTag
	 * and deleteTag can call get without a null check once the application is verified.
	 */
	private Map<String, HashSet<String>> tagsCache;

	protected PushApplicationManagerCacheImpl(PushService pushService) {
		super(pushService);
		appEnvironmentsCache = new HashMap<String, HashMap<String, PushCredentials>>();
		tagsCache = new HashMap<String, HashSet<String>>();
	}

	@Override
	public boolean createApplication(String applicationId) throws PushWorksException {
		final String SOURCEMETHOD = "createApplication";

		logger.debug(SOURCEMETHOD, "applicationId=" + applicationId);
		
		// A duplicate id returns false and leaves the existing environments and tags untouched.
		if (applicationExists(applicationId))
		{
			logger.debug(SOURCEMETHOD, "app exists:"+applicationId);
			return false;
		}
		HashMap<String, PushCredentials> environments = new HashMap<String, PushCredentials>();
		appEnvironmentsCache.put(applicationId, environments);
		tagsCache.put(applicationId, new HashSet<String>());
		return true;
	}

	@Override
	public void deleteApplication(String applicationId) throws PushWorksException {
		final String SOURCEMETHOD = "deleteApplication";

		logger.debug(SOURCEMETHOD, "applicationId=" + applicationId);
		
		// Subscriptions and devices are removed before the cache entries; for an unknown id the
		// two map removes are no-ops.
		pushService.getSubscriptionManager().deleteSubscriptionByAppId(applicationId);
		pushService.getDeviceManager().deleteDeviceByAppId(applicationId);

		appEnvironmentsCache.remove(applicationId);
		tagsCache.remove(applicationId);
	}

	@Override
	public boolean applicationExists(String applicationId) throws PushWorksException {
		return appEnvironmentsCache.containsKey(applicationId);
	}

	@Override
	public Collection<String> getAllApplications() throws PushWorksException {
		final String SOURCEMETHOD = "getAllApplications";

		logger.entering(SOURCEMETHOD);
		
		// Read-only view over the live key set, so it reflects applications created or deleted
		// after the call.
		return Collections.unmodifiableCollection(appEnvironmentsCache.keySet());
	}

	@Override
	public List<Platform> getPlatforms(String pushId) throws PushWorksException {
		final String SOURCEMETHOD = "getPlatformsOfApplication";

		logger.debug(SOURCEMETHOD, "pushId=" + pushId);
		
		Set<Platform> platforms = new HashSet<Platform>();

		// The id is first tried as an application id, otherwise every application is scanned for
		// an environment with that id. Collecting into a set drops repeats, so an application with
		// three environments on two platforms returns a two-element list, in no defined order.
		if (applicationExists(pushId)) // pushId is appid
		{
			HashMap<String, PushCredentials> appEnvironments = appEnvironmentsCache.get(pushId);

			for (Map.Entry<String, PushCredentials> appEnvironment : appEnvironments.entrySet()) {
				if (logger.isDebugEnabled())
				{
					logger.debug(SOURCEMETHOD,"adding:"+appEnvironment.getValue().getPlatform());
				}
				platforms.add(appEnvironment.getValue().getPlatform());
			}
		}
		else // push id was env
		{
			Collection<HashMap<String, PushCredentials>> appEnvironmentsEntries = appEnvironmentsCache.values();
			for (HashMap<String, PushCredentials> appEnvironments : appEnvironmentsEntries) {
				if (appEnvironments.containsKey(pushId))
				{
					if (logger.isDebugEnabled())
					{
						logger.debug(SOURCEMETHOD,"adding:"+appEnvironments.get(pushId).getPlatform());
					}
					platforms.add(appEnvironments.get(pushId).getPlatform());
				}				
			}
		}

		List<Platform> resultPlatforms = new ArrayList<Platform>();
		resultPlatforms.addAll(platforms);

		return resultPlatforms;
	}

	@Override
	public void updateEnvironment(String applicationId, String environmentId, PushCredentials credentials)
			throws PushWorksException {
		
		logger.entering("updateEnvironment3");

		verifyIfApplicationExists(applicationId);

		HashMap<String, PushCredentials> appEnvironments = appEnvironmentsCache.get(applicationId);

		// For an existing environment, the stored JSON and certificate blob go to the incoming
		// credentials' merge before the entry is replaced; a new environment is stored as given.
		if (appEnvironments.containsKey(environmentId))
		{
			PushCredentials existingCredentials = appEnvironments.get(environmentId);
			credentials.merge(existingCredentials.asJson().toString(), existingCredentials.getCertificateBlob());
		} else {
			logger.debug("updateEnvironment", "app env doesn't contain:"+environmentId);
		}
		appEnvironments.put(environmentId, credentials);

		// Registered after the map update so the dispatcher and the map hold the same credentials
		// object.
		pushService.getDispatcher().register(environmentId, credentials);
	}

	@Override
	public void updateEnvironment(String environmentId, boolean enabled) throws PushWorksException {
		logger.debug("updateEnvironment", "environmentId:"+environmentId+",enabled="+enabled);
		// No map entry changes here; isEnabled answers from the dispatcher rather than from the
		// maps.
		setNotificationsEnabled(environmentId, enabled);
	}

	@Override
	public void deleteEnvironment(String environmentId) throws PushWorksException {

		logger.debug("deleteEnvironment", "environmentId:"+environmentId);
		
		// The owner is found by scanning all applications; a null result stops the call before
		// anything is deleted.
		String applicationId = getApplicationOfEnvironment(environmentId);
		if (applicationId == null)
			throw new PushWorksEntityNotFoundException("PushEnvironment", environmentId);

		// delete subscriptions associated with the environment
		pushService.getSubscriptionManager().deleteSubscriptionByEnvId(environmentId);

		// delete device associated with the environment
		pushService.getDeviceManager().deleteDeviceByEnvId(environmentId);

		HashMap<String, PushCredentials> appEnvironments = appEnvironmentsCache.get(applicationId);

		// The platform is read before the entry is removed because unregister needs it and it
		// cannot be looked up afterwards.
		Platform platform = appEnvironments.get(environmentId).getPlatform();

		appEnvironments.remove(environmentId);

		pushService.getDispatcher().unregister(environmentId, platform);

		// if the app has no environments left we are going to delete
		// also the app
		if (appEnvironments.isEmpty())
		{
			logger.debug("deleteEnvironment", "going to delete app="+applicationId);
			// Cascades to deleteApplication, which drops the tag set and repeats the subscription
			// and device cleanup by application id.
			deleteApplication(applicationId);
		}
	}

	@Override
	public boolean environmentExists(String environmentId) throws PushWorksException {
		Collection<HashMap<String, PushCredentials>> appEnvironmentsEntries = appEnvironmentsCache.values();
		for (HashMap<String, PushCredentials> appEnvironments : appEnvironmentsEntries) {
			if (appEnvironments.containsKey(environmentId))
				return true;
		}
		return false;
	}

	@Override
	public boolean isEnabled(String environmentId) throws PushWorksException {
		return pushService.getDispatcher().isNotificationsEnabledFor(environmentId);
	}

	@Override
	public Map<String, PushCredentials> getAllEnvironments() throws PushWorksException {
		Map<String, PushCredentials> allEnvironments = new HashMap<String, PushCredentials>();
		Collection<HashMap<String, PushCredentials>> appEnvironmentsEntries = appEnvironmentsCache.values();
		for (HashMap<String, PushCredentials> appEnvironments : appEnvironmentsEntries) {
			// Environments are flattened into one fresh map; if two applications shared an id, the
			// one iterated later wins, and HashMap order is unspecified.
			allEnvironments.putAll(appEnvironments);
		}
		return Collections.unmodifiableMap(allEnvironments);
	}

	@Override
	public String getApplicationOfEnvironment(String environmentId) throws PushWorksException {

		for (Map.Entry<String, HashMap<String, PushCredentials>> appEnvironment : appEnvironmentsCache.entrySet()) {
			if (appEnvironment.getValue().containsKey(environmentId))
				return appEnvironment.getKey();
		}

		return null;
	}

	@Override
	public boolean createTag(String applicationId, String tagName) throws PushWorksException {
		verifyIfApplicationExists(applicationId);

		// HashSet.add returns false for a name already present, so a duplicate tag is reported,
		// not rejected.
		return tagsCache.get(applicationId).add(tagName);
	}

	@Override
	public void deleteTag(String applicationId, String tagName) throws PushWorksException {
		verifyIfApplicationExists(applicationId);

		// Removing a tag that is not there is silently ignored.
		tagsCache.get(applicationId).remove(tagName);
	}

	@Override
	public boolean tagExists(String applicationId, String tagName) throws PushWorksException {
		// Unlike createTag, an unknown application is not an error here: the null check turns it
		// into false.
		HashSet<String> tags = tagsCache.get(applicationId);
		return tags != null && tags.contains(tagName);
	}

}
