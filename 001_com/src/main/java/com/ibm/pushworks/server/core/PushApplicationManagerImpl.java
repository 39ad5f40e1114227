/*
 * Stores applications, environments and tags as entities through the inherited helper, using named
 * queries for every lookup. Credentials travel both ways: updateEnvironment merges incoming
 * credentials with the stored JSON and certificate blob before saving, while getCredentials
 * rebuilds credential objects from stored entities. After each write the dispatcher from the push
 * service is told about registered, enabled or removed environments. Deletions first clear
 * subscriptions and devices through the other managers.
 */
package com.ibm.pushworks.server.core;

import com.ibm.pushworks.server.beans.APNSCredentials;
import com.ibm.pushworks.server.beans.GCMCredentials;
import com.ibm.pushworks.server.beans.MPNSCredentials;
import com.ibm.pushworks.server.beans.PushCredentials;
import com.ibm.pushworks.server.beans.SMSCredentials;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.core.api.PushApplicationManagerExtended;
import com.ibm.pushworks.server.entities.PushApplication;
import com.ibm.pushworks.server.entities.PushEnvironment;
import com.ibm.pushworks.server.entities.PushTag;
import com.ibm.pushworks.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushApplicationManagerImpl extends PushManager implements PushApplicationManagerExtended
{

	private static final PushWorksLogger logger = new PushWorksLogger(
			PushApplicationManagerImpl.class,
			BaseLogger.MessagesBundles.CORE);

	protected PushApplicationManagerImpl(PushService pushService) {
		super(pushService);
	}

	@Override
	public boolean createApplication(String applicationId)
			throws PushWorksException {
		final String SOURCEMETHOD = "createApplication";

		logger.debug(SOURCEMETHOD, "applicationId=" + applicationId);
		PushApplication application = new PushApplication();
		application.setName(applicationId);

		// The application's name is the id callers use; the result is whatever the helper's create
		// reports.
		return helper.create(application);
	}

	@Override
	public boolean environmentExists(String environmentId)
			throws PushWorksException {
		return getEnvironment(environmentId) != null;
	}

	@Override
	public Collection<String> getAllApplications() throws PushWorksException {
		final String SOURCEMETHOD = "getAllApplications";

		logger.entering(SOURCEMETHOD);

		return helper.getAll("PushApplication.getAll");
	}

	@Override
	public void deleteApplication(String applicationId)
			throws PushWorksException {
		final String SOURCEMETHOD = "deleteApplication";

		logger.debug(SOURCEMETHOD, "applicationId=" + applicationId);
		// Subscriptions and devices are removed before the application entity is looked up and
		// deleted.
		pushService.getSubscriptionManager().deleteSubscriptionByAppId(applicationId);
		pushService.getDeviceManager().deleteDeviceByAppId(applicationId);

		PushApplication application = getApplication(applicationId);
		helper.delete(application);
	}

	@Override
	public List<Platform> getPlatforms(String pushId) throws PushWorksException {
		final String SOURCEMETHOD = "getMediatorTypes";
		logger.entering(SOURCEMETHOD);
		// One named query filtered by pushId; the two zero arguments are passed to the helper
		// unchanged.
		return helper.getAll(0, 0, "PushEnvironment.getPlatformsOfApp", pushId);
	}

	@Override
	public void updateEnvironment( String applicationId, String environmentId, PushCredentials credentials) {

		if (logger.isDebugEnabled())
		{
			logger.debug(
					"updateEnvironment",
					"applicationId=" + applicationId
							+ " environmentId=" + environmentId + " credentials="
							+ credentials.isEnabled());
		}

		// An unknown application fails before anything is written; the entity is then loaded so a
		// new environment can be linked to it.
		verifyIfApplicationExists(applicationId);

		PushApplication application = getApplication(applicationId);

		Platform platform = credentials.getPlatform();
		PushEnvironment appConfig = getEnvironment(environmentId);

		// case we need to insert new config
		if (appConfig == null) {
			if (logger.isDebugEnabled())
			{
				logger.debug("updateEnvironment",
						"app config is null : " + applicationId);
			}
			// A new environment is validated first, then stored with the certificate blob, the
			// credentials as JSON, its platform and its owning application.
			credentials.validate();
			appConfig = new PushEnvironment();
			appConfig.setName(environmentId);

			appConfig.setConfigData(credentials.getCertificateBlob());
			appConfig.setConfigStr(credentials.asJson());
			appConfig.setPlatform(platform);
			appConfig.setApplication(application);

			helper.create(appConfig);
		} else {
			// update the config
			if (logger.isDebugEnabled())
			{
				logger.debug("updateEnvironment",
						"merge config: " + appConfig.getConfigStr());
			}
			
			// For an existing environment the stored JSON and blob are merged into the incoming
			// credentials, and the result overwrites both fields; platform and application stay as
			// set at creation.
			credentials.merge(appConfig.getConfigStr(),
					appConfig.getConfigData());
			appConfig.setConfigData(credentials.getCertificateBlob());
			appConfig.setConfigStr(credentials.asJson());

			helper.update(appConfig);
		}

		// insert into the memory cache
		pushService.getDispatcher().register(
				environmentId, credentials);

	}

	@Override
	public void updateEnvironment(String environmentId, boolean enabled) throws PushWorksException {
		if (logger.isDebugEnabled())
		{		
		logger.debug(
				"updateEnvironment",
				" environmentId=" + environmentId
						+ " environment enabled=" 
						+ enabled );
		}
		// An unknown id throws before anything changes; otherwise the flag is persisted first and
		// only then passed to setNotificationsEnabled.
		PushEnvironment environment = getEnvironment(environmentId);

		if (environment == null)
			throw new PushWorksEntityNotFoundException(PushEnvironment.class.getSimpleName(), environmentId);

		environment.setEnabled(enabled);

		helper.update(environment);
		setNotificationsEnabled(environmentId, enabled);
	}

	@Override
	public boolean isEnabled(String environmentId) throws PushWorksException {
		PushEnvironment environment = getEnvironment(environmentId);
		if (logger.isDebugEnabled())
		{		
			logger.debug(
					"isEnabled",
					" environment=" 
							+ environment
							+" environmentId=" 
							+ environmentId);
		}
		// Answers from the stored entity, so an unknown environment counts as disabled rather than
		// as an error.
		return environment != null && environment.isEnabled();
	}


	@Override
	public void deleteEnvironment( String environmentId) {

		PushEnvironment environment = getEnvironment(environmentId);
		
		if (logger.isDebugEnabled())
		{		
		logger.debug(
				"deleteEnvironment",
				" environment=" 
						+ environment
						+" environmentId=" 
						+ environmentId);
		}
		
		// Unknown ids throw before any cleanup; otherwise subscriptions, devices and the
		// dispatcher registration go before the entity itself. Unlike the in-memory manager, the
		// application is kept even when this was its last environment.
		if (environment == null)
			throw new PushWorksEntityNotFoundException(PushEnvironment.class.getSimpleName(), environmentId);

		pushService.getSubscriptionManager().deleteSubscriptionByEnvId(environmentId);

		pushService.getDeviceManager().deleteDeviceByEnvId(environmentId);

		pushService.getDispatcher().unregister(environmentId , environment.getPlatform());

		helper.delete(environment);

	}

	@Override
	public PushEnvironment getEnvironment( String environmentId) {
		// Named-query lookup by environment name; null when none matches, which environmentExists
		// and the other callers test for.
		return (PushEnvironment) helper.get("PushEnvironment.getById", environmentId);
	}

	@Override
	public Map<String, PushCredentials> getAllEnvironments() {
		Map<String, PushCredentials> allEnvironments = new HashMap<String, PushCredentials>();
		List<PushEnvironment> pushEnvironments = helper.getAll("PushEnvironment.getAll");
		for (PushEnvironment pushEnvironment : pushEnvironments) {
			if (logger.isDebugEnabled())
			{		
			logger.debug(
					"getAllEnvironments",
					"scanning env:" 
							+ pushEnvironment.getName());
			}
			// Keyed by environment name, so a repeated name keeps the last entity read; the value
			// is null for a platform getCredentials has no case for.
			allEnvironments.put(pushEnvironment.getName(), getCredentials(pushEnvironment));
		}
		return allEnvironments;
	}

	@Override
	public String getApplicationOfEnvironment( String environmentId) {
		return (String) helper.get("PushEnvironment.getApplicationNameOfEnv", environmentId);
	}

	@Override
	public boolean createTag( String applicationId, String tagName)
			throws PushWorksException {
		PushTag tag = new PushTag();
		tag.setName(tagName);
		// Wraps the bare name in a new PushTag so both overloads share validation and metadata
		// handling.
		return createTag(applicationId, tag);
	}

	@Override
	public boolean createTag( String applicationId, PushTag tag)
			throws PushWorksException {

		final String SOURCEMETHOD = "createTag";

		logger.debug(
				SOURCEMETHOD,
				"applicationId=" + applicationId + " tag=" + tag.toString());
		// The application must exist and the name must pass validateTagName before addMetadata
		// runs and the tag is linked to the application and created.
		verifyIfApplicationExists(applicationId);
		PushApplication application = getApplication(applicationId);
		validateTagName(tag.getName());
		addMetadata(tag);
		tag.setApplication(application);

		return helper.create(tag);
	}

	@Override
	public PushTag updateTag( String applicationId,
			PushTag inputTag) throws PushWorksException {
		final String SOURCEMETHOD = "updateTag";

		logger.debug(
				SOURCEMETHOD,
				"applicationId=" + applicationId
						+ " tag=" + inputTag.toString());
		// The stored tag must exist under the input's name; updateMetadata receives both the
		// stored and the input tag, and the input tag is what gets saved and returned.
		PushTag tag = getTag(applicationId, inputTag.getName());
		if (tag == null)
			throw new PushWorksEntityNotFoundException(PushTag.class.getSimpleName(), inputTag.getName());
		updateMetadata(tag, inputTag);
		return (PushTag) helper.update(inputTag);
	}

	@Override
	public boolean tagExists( String applicationId,
			String tagName) throws PushWorksException {
		return getTag(applicationId, tagName) != null;
	}

	@Override
	public PushTag getTag( String applicationId,
			String tagName) throws PushWorksException {
		final String SOURCEMETHOD = "getTag";

		logger.debug(
				SOURCEMETHOD, "applicationId=" + applicationId
						+ " tag=" + tagName);
		// Both the application id and the tag name are passed to the named query.
		return (PushTag) helper.get("Tag.getByName", applicationId, tagName);
	}

	@Override
	public List<PushTag> getAllTags( String applicationId)
			throws PushWorksException {
		final String SOURCEMETHOD = "getApplicationTags";

		logger.debug(
				SOURCEMETHOD,
				"applicationId=" + applicationId);

		return helper.getAll("Tag.getAll", applicationId);
	}

	@Override
	public void deleteTag( String applicationId, String tagName) throws PushWorksException {

		final String SOURCEMETHOD = "deleteTag";

		logger.debug(
				SOURCEMETHOD, "applicationId=" + applicationId + " tag=" + tagName);
		PushTag tag = getTag(applicationId, tagName);
		// A missing tag throws here, whereas the in-memory manager ignores it.
		if (tag == null)
			throw new PushWorksEntityNotFoundException(PushTag.class.getSimpleName(), tagName);
		helper.delete(tag);
	}

	@Override
	public boolean applicationExists( String applicationId) throws PushWorksException {
		// Existence is checked through the same lookup the private getApplication uses.
		return getApplication(applicationId) != null;
	}

	/****************************** PRIVATE METHODS ******************************/
	private PushApplication getApplication( String applicationId) {
		return (PushApplication) helper.get("PushApplication.getById", applicationId);
	}

	private void validateTagName( String tagName) {
		// Valid only when Utils.isStringEmpty rejects the name as empty, it is not "." or "..",
		// and it contains none of / ; ? # [ ] %. For example "news" passes, while "a/b", "50%" and
		// ".." each go to newBadRequestException for the name field.
		boolean isValid = false;
		if (!Utils.isStringEmpty(tagName) && !tagName.equals(".") && !tagName.equals(".."))
			isValid = tagName.matches("[^/;?#\\[\\]%]+"); // tag name must not
															// contain
															// the delimiters
		if (!isValid)
			newBadRequestException("validateTagName", "name");
	}

	private PushCredentials getCredentials(PushEnvironment environment) {
		
		if (logger.isDebugEnabled())
		{
			logger.debug("getCredentials","environment="+environment.getName()+" config="+environment.getConfigStr()+" credentialsEnabled="+environment.isEnabled());
		}
		
		// Each handled platform gets a fresh credentials object of the matching class, filled by
		// merging the stored JSON and certificate blob and then given the entity's enabled flag;
		// any other platform yields null.
		switch (environment.getPlatform()) {
		case G:
			GCMCredentials gcmCreds = new GCMCredentials();
			gcmCreds.merge(environment.getConfigStr(), environment.getConfigData());
			gcmCreds.setEnabled(environment.isEnabled());
			return gcmCreds;
		case A:
			APNSCredentials apnsCreds = new APNSCredentials();
			apnsCreds.merge(environment.getConfigStr(), environment.getConfigData());
			apnsCreds.setEnabled(environment.isEnabled());
			return apnsCreds;
		case M:
			MPNSCredentials mpnsCreds = new MPNSCredentials();
			mpnsCreds.merge(environment.getConfigStr(), environment.getConfigData());
			mpnsCreds.setEnabled(environment.isEnabled());
			return mpnsCreds;
		case S:
			SMSCredentials smsCreds = new SMSCredentials();
			smsCreds.merge(environment.getConfigStr(), environment.getConfigData());
			smsCreds.setEnabled(environment.isEnabled());
			return smsCreds;
		default:
			return null;
		}
	}

}
