/*
 * Stores push-notification entities in a Cloudant/CouchDB database and answers the store's queries
 * against it. The constructor reads connection settings from PushConfig and opens, creating it if
 * needed, a database named after the dbcontext property. It then, in this order, installs the
 * pushworks design document with its search index and map/reduce views, sets up Gson, and makes
 * sure the device id counter document exists. Creates stamp the version and draw device ids from
 * that counter, and updates copy document ids and revisions from the stored entity. Reads use
 * either the search index, paged by bookmark, or views whose array keys start with the entity
 * type, and device and subscription hits are turned into NotificationDevice objects.
 */
package com.ibm.pushworks.server.core;

import com.cloudant.client.api.CloudantClient;
import com.cloudant.client.api.Database;
import com.cloudant.client.api.Search;
import com.cloudant.client.api.View;
import com.cloudant.client.api.model.ConnectOptions;
import com.cloudant.client.api.model.DesignDocument;
import com.cloudant.client.api.model.Index;
import com.cloudant.client.api.model.Response;
import com.cloudant.client.api.model.SearchResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.common.MessageStatus;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.core.api.PushConfig;
import com.ibm.pushworks.server.entities.PushDevice;
import com.ibm.pushworks.server.entities.PushMessageStatus;
import com.ibm.pushworks.server.entities.PushResource;
import com.ibm.pushworks.server.entities.PushSubscription;
import com.ibm.pushworks.server.exceptions.PushWorksDataStoreException;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.persistence.PushMessageBuilder;
import com.ibm.pushworks.server.result.filter.ANDSearchFilter;
import com.ibm.pushworks.server.result.filter.PredicateBuilder;
import com.ibm.pushworks.server.result.filter.cloudant.DevicePredicateCloudantBuilder;
import com.ibm.pushworks.server.result.filter.cloudant.SubscriptionPredicateCloudantBuilder;
import com.ibm.pushworks.server.result.filter.cloudant.TagPredicateCloudantBuilder;
import com.ralsalor.common.util.HttpsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.lightcouch.CouchDbException;
import org.lightcouch.DesignDocument.MapReduce;
import org.lightcouch.DocumentConflictException;
import org.lightcouch.NoDocumentException;

/**
 * Cloudant-backed PushServiceStore. One instance holds a single client and database handle for its
 * whole life, and destroy releases the client.
 */
public class PushServiceCloudantStore extends PushServiceStore {
	private static final PushWorksLogger logger = new PushWorksLogger(
			PushServiceCloudantStore.class,
			BaseLogger.MessagesBundles.CORE);

	/**
	 * Appended to the lowercased dbcontext to form the database name. For example, context
	 * "/PushApp" gives "pushapp_runtime_db".
	 */
	private static final String DB_NAME_SUFFIX = "runtime_db";
	/**
	 * Together with DESIGN_DOC_NAME this forms the design document id "_design/pushworks". Views
	 * and the search index are addressed as "pushworks/<name>".
	 */
	private static final String DESIGN_DOC_SUFFIX = "_design/";
	private static final String DESIGN_DOC_NAME = "pushworks";
	/**
	 * Name of the single search index in the design document, queried as "pushworks/fields".
	 */
	private static final String SEARCH_BY_FIELDS = "fields";
	/**
	 * View names in the design document. setupIndexes skips rebuilding only when every one of them
	 * exists, so a view added here makes the next start rewrite the design document.
	 */
	private static final String MAP_SUBSCRIPTIONS = "subscriptions";
	
	private static final String MAP_USERID_SUBSCRIPTIONS = "subscriptions_userid";
	
	private static final String MAP_DEVICES = "devices";
	private static final String MAP_USERID_DEVICES = "devices_userid";
	private static final String MAP_USERID_DEVICES_BY_PLATFORM = "devices_userid_platform";
	
	private static final String MAP_DEVICEID_SUBSCRIPTIONS = "subscriptions_deviceid";	
	private static final String MAP_DEVICEID_SUBSCRIPTIONS_BY_PLATFORM = "subscriptions_deviceid_platform";		
	private static final String MAP_DEVICEID_VIEW = "deviceid_view";
	private static final String MAP_USERID_VIEW = "userid_view";
	
	
	private static final String  MAP_MESSAGE_STATUS_VIEW = "message_status_messageid_view";
	private static final String MAP_MESSAGE_STATUS_BYBATCH_VIEW = "message_status_batch_view";
	private static final String MAP_MESSAGE_BYSTATUS_VIEW = "message_bystatus_view";
	private static final String _ID = "_id";

	private CloudantClient client = null;
	private Database db = null;	
	private Gson gson = null;
	/**
	 * Platform version read from config and written onto each created document by
	 * prepareForCreate.
	 */
	private String docVersion = null;
	/**
	 * Page size for search queries. queryIndex keeps fetching pages of this size while each page
	 * comes back full.
	 */
	private static final int CLOUDANT_RESULT_LIMIT = 200;

	public PushServiceCloudantStore(PushConfig config) {
		final String SOURCEMETHOD = "PushServiceCloudantStore";
		logger.entering("PushServiceCloudantStore");
		String cloudantAccount = config.getProperty("pw.db.cloudant.url");
		String cloudantUser = config.getProperty("pw.db.cloudant.username");
		String cloudantPassword = config.getProperty("pw.db.cloudant.password");
	
		String cloudantSocketTimeout = config.getProperty("pw.db.cloudant.socketTimeout");
		String cloudantConnectionTimeout = config.getProperty("pw.db.cloudant.connectionTimeout");
		String cloudantMaxConnections = config.getProperty("pw.db.cloudant.maxConnections");
		String cloudantSSLAuthentication = config.getProperty("pw.db.cloudant.ssl.authentication");
		String cloudantSSLConfiguration = config.getProperty("pw.db.cloudant.ssl.configuration");
		String cloudantProxyHost = config.getProperty("pw.db.cloudant.proxyHost");
		String cloudantProxyPort = config.getProperty("pw.db.cloudant.proxyPort");

		logger.debug(SOURCEMETHOD, "Connecting to cloudant account '" + cloudantAccount + "' with username '" + cloudantUser
				+ "'");

		logger.debug(SOURCEMETHOD, "The connect options are socketTimeout = " + cloudantSocketTimeout
				+ " connectionTimeout = " + cloudantConnectionTimeout + " maxConnections = " + cloudantMaxConnections
				+ " SSLAuthentication = " + cloudantSSLAuthentication + " SSLConfiguration = " + cloudantSSLConfiguration
				+ " proxyHost = " + cloudantProxyHost + " proxyPort = " + cloudantProxyPort);

		// Each option is applied only when its property is non-empty. Non-numeric timeout,
		// connection or port values make Integer.parseInt throw NumberFormatException, which
		// aborts construction.
		ConnectOptions connectOptions = new ConnectOptions();

		if (isPropertySet(cloudantSocketTimeout)) {
			connectOptions.setSocketTimeout(Integer.parseInt(cloudantSocketTimeout));
		}

		if (isPropertySet(cloudantConnectionTimeout)) {
			connectOptions.setConnectionTimeout(Integer.parseInt(cloudantConnectionTimeout));
		}

		if (isPropertySet(cloudantMaxConnections)) {
			connectOptions.setMaxConnections(Integer.parseInt(cloudantMaxConnections));
		}

		// The property means "authentication enabled", so it is inverted: "true" leaves SSL
		// authentication on and "false" turns it off. When the property is unset, the library
		// default stands.
		if (isPropertySet(cloudantSSLAuthentication)) {
			connectOptions.setSSLAuthenticationDisabled(!Boolean.parseBoolean(cloudantSSLAuthentication));
		}

		// While authentication is on, a socket factory from HttpsUtil is installed. The
		// configuration string is passed, or null when it is unset.
		if (!connectOptions.isSSLAuthenticationDisabled()) {
			connectOptions.setAuthenticatedModeSSLSocketFactory(HttpsUtil.getNormalSSLFactory((isPropertySet(cloudantSSLConfiguration) == false) ? null
					: cloudantSSLConfiguration));
		}

		if (isPropertySet(cloudantProxyHost)) {
			connectOptions.setProxyHost(cloudantProxyHost);
		}

		if (isPropertySet(cloudantProxyPort)) {
			connectOptions.setProxyPort(Integer.parseInt(cloudantProxyPort));
		}

		String url;
		// The account URL wins when set; otherwise the username is passed as the account.
		if(isPropertySet(cloudantAccount)){
			url = cloudantAccount;
		}else{
			url = cloudantUser;
		}

		client = new CloudantClient(url, cloudantUser, cloudantPassword, connectOptions);

		// fetch the doc version and add it to the docs as metadata
		docVersion = config.getProperty("wlPlatformVersion");
		logger.debug(SOURCEMETHOD, "The doc version is " + docVersion);

		// Drops the first character of dbcontext, lowercases the rest and adds the suffix. With
		// prefix "dev", context "/PushApp" becomes "dev_pushapp_runtime_db".
		String currentDbName = new StringBuilder().append(config.getProperty("dbcontext").substring(1).toLowerCase())
				.append("_").append(DB_NAME_SUFFIX).toString();

		String dbNamePrefix = config.getProperty("pw.db.cloudant.dbNamePrefix");
		if (isPropertySet(dbNamePrefix)) {
			currentDbName = dbNamePrefix + "_" + currentDbName;
		}

		String cloudantPath = currentDbName;

		logger.debug(SOURCEMETHOD, "The doc version is " + docVersion + " and the cloudant path is " + cloudantPath);
		// The true flag creates the database if it is missing. setupIndexes and
		// initSequenceGenerators below both need this handle, so db must be assigned first.
		db = client.database(cloudantPath, true);		
		setupIndexes();		
		setUpGson();
		initSequenceGenerators();
		logger.exiting("PushServiceCloudantStore");
	}
	
	/**
	 * Only null and the empty string count as unset; a value of blanks counts as set.
	 */
	private boolean isPropertySet(String value) {
		if ((value == null) || (value.isEmpty())) {
			return false;
		}
		return true;
	}
	
	@Override
	/*
	 * manages mixed actions like - delete list of entities and create one entity
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void manageMessageStatusDocs(PushResource createEntity, List<PushResource> deleteEntities) {
		
		// The deleted entities are flagged and sent in one bulk request before the new entity is
		// created. A DocumentConflictException from either step is logged and not rethrown, so the
		// caller sees no failure.
		try {
			logger.debug("manageMessageStatusDocs", "in mixed actions - create + delete " + deleteEntities.size());
			for(PushResource entity: deleteEntities){
				entity.setDeleted(true);				
			}
			db.bulk(deleteEntities);			
			create(createEntity);			
		} catch (DocumentConflictException ex) {
			ex.printStackTrace();
			logger.debug("manageMessageStatusDocs", ex.getLocalizedMessage());
		}		

	}

	/**
	 * prepareForUpdate copies the stored document id and revision onto the new entity, so the
	 * write replaces that revision; CouchDB rejects an update without the current revision. An
	 * error in the response becomes a PushWorksDataStoreException. The passed entity is changed in
	 * place and returned.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <T> T update(T entity, T existing) {
		prepareForUpdate((PushResource)entity, (PushResource)existing);
		Response response = db.update(entity);
		String error = response.getError();
		if (error != null) {
			throw new PushWorksDataStoreException(error);
		}
		return entity;
	}
	
	@Override
	<T> List<T> update(List<T> entities){
		// All entities go out in one bulk request. Responses are checked only afterwards, so when
		// one reports an error the others may already be written before the exception is thrown.
		List<Response> responses = db.bulk(entities);

		for (Response r : responses) {
			String error = r.getError();
			if (error != null) {
				throw new PushWorksDataStoreException(error);
			}
		}
		
		return entities;
	}
	

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void create(PushResource entity) {
		// prepareForCreate must run before the post because it puts the device sequence id and the
		// version into the document body. post lets the server choose the document id.
		prepareForCreate(entity);
			Response response = db.post(entity);
			logger.debug("create()", "entity is "+ entity.getClass() + "response id created "+response.getId());

			String error = response.getError();
			if (error != null) {
				throw new PushWorksDataStoreException(error);
			}
	}
	
	@Override
	public void delete(List<PushResource> entities){
		// Each entity is flagged deleted and the whole list is sent in one bulk request.
		for (PushResource p : entities) {
			p.setDeleted(true);
		}
		db.bulk(entities);
	}

	@Override
	/* removes a single entity from Cloudant. */	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	void delete(PushResource entity) {
			// Removal needs both the document id and its revision; under CouchDB rules a stale
			// revision is refused.
			db.remove(entity.getDocId(), entity.getDocRev());
	}
	

	@Override
	void clear() {
	}

	@Override
	void destroy() {
		// Releases the client's connections. The store cannot be used after this.
		client.shutdown();
	}

	/**
	 * Looks only at indexes in the "_design/pushworks" design document. A "push_type" index there
	 * marks the old layout, and an empty or null index list counts as no old layout.
	 */
	private boolean isOldIndexPresent() {
		List<Index> indices = db.listIndices();
		List<String> indexNames = new ArrayList<String>();
		if (indices != null) {
			for (Index index : indices) {
				String designDocName = index.getDesignDocId();
				if (designDocName != null && designDocName.equals(DESIGN_DOC_SUFFIX + DESIGN_DOC_NAME)) {
					indexNames.add(index.getName());
				}
			}
		}
		if (indexNames.size() == 0) {
			logger.debug("isOldIndexPresent()", "No old indexes present size 0");
			return false;
		}
		if (indexNames.contains("push_type")) {
			// a push_type index in the design doc marks an old, no longer
			// supported design doc
			logger.debug("isOldIndexPresent()", "Old indexes present");
			return true;
		}
		logger.debug("isOldIndexPresent()", "No old indexes present");
		return false;
	}

	/*
	 * Setup indexes in cloudant/CouchDB
	 */
	private void setupIndexes() {
		final String sourceMethod = "setupIndexes";
		logger.entering(sourceMethod);
		// Startup fails when the old layout is found, so an old design document is never
		// overwritten by the new one.
		if (isOldIndexPresent()) {
			// Don't resync design document with the new one
			logger.error("setupIndexes()", "logger.cloudantIndexMigrationRequired");
			throw new PushWorksException("logger.cloudantIndexMigrationRequired");
		}
		// Each check below fetches the design document from the server again, and a missing
		// document makes every check false.
		boolean indexByFieldsExists = isIndexPresent(SEARCH_BY_FIELDS);
		
		boolean devicesMapExists = isViewPresent(MAP_DEVICES);
		boolean subscriptionsMapExists = isViewPresent(MAP_SUBSCRIPTIONS);
		
		boolean subscriptionsUserIdMapExists = isViewPresent(MAP_USERID_SUBSCRIPTIONS);
		
		boolean deviceUserIdMapExists = isViewPresent(MAP_USERID_DEVICES);
		boolean deviceUserIdPlatformMapExists = isViewPresent(MAP_USERID_DEVICES_BY_PLATFORM);
		
		boolean subscriptionDeviceIdMapExists = isViewPresent(MAP_DEVICEID_SUBSCRIPTIONS);		
		boolean subscriptionDeviceIdPlatformMapExists = isViewPresent(MAP_DEVICEID_SUBSCRIPTIONS_BY_PLATFORM);		
		
		boolean deviceIdViewExits = isViewPresent(MAP_DEVICEID_VIEW);
		boolean messageStatusViewExits = isViewPresent(MAP_MESSAGE_STATUS_VIEW);
		boolean messageStatusByBatchViewExits = isViewPresent(MAP_MESSAGE_STATUS_BYBATCH_VIEW);
		boolean messageByStatusViewExits = isViewPresent(MAP_MESSAGE_BYSTATUS_VIEW);
		boolean userIdView = isViewPresent(MAP_USERID_VIEW);
		// Only when the search index and all twelve views exist is the stored design document left
		// as it is. If any one is missing, the whole document is rebuilt and synchronized below.
		if (indexByFieldsExists && devicesMapExists
				&& subscriptionsMapExists
				&& subscriptionsUserIdMapExists			
				&& deviceUserIdMapExists
				&& deviceUserIdPlatformMapExists
				&& deviceIdViewExits
				&& userIdView
				&& subscriptionDeviceIdMapExists
				&& subscriptionDeviceIdPlatformMapExists				
				&& messageStatusViewExits
				&& messageStatusByBatchViewExits
				&& messageByStatusViewExits) {
			logger.debug("setupIndexes", "No change to the indexes");
			logger.exiting(sourceMethod);
			return;
		}

		// The design document is always built in full, so synchronizing it replaces every index
		// and view, not only the missing ones.
		DesignDocument dd = new DesignDocument();
		dd.setId(DESIGN_DOC_SUFFIX + DESIGN_DOC_NAME);
		
		Set<String> indexFields = new HashSet<>();
		indexFields.add("mfpEntityType");
		indexFields.add("name");
		indexFields.add("description");
		indexFields.add("application.name");
		indexFields.add("applicationId");
		indexFields.add("messageId");
		indexFields.add("environmentId");
		indexFields.add("deviceId");
		indexFields.add("userId");
		indexFields.add("token");
		indexFields.add("platform");
		indexFields.add("latitude");			
		indexFields.add("longitude");
		indexFields.add("userAgent");
		indexFields.add("status");
		indexFields.add("key");
		indexFields.add("tagName");
		indexFields.add("state");
		indexFields.add("options");
		indexFields.add("alias");
		indexFields.add("device.applicationId");
		indexFields.add("device.environmentId");
		indexFields.add("device.deviceId");
		indexFields.add("device.platform");
		indexFields.add("device.status");
		// Every listed field becomes a search field. Nested names such as device.platform are
		// guarded in buildIndexObject so documents without the parent object are skipped.
		JsonObject indexObject = buildIndexObject(indexFields);
		JsonObject indexesObject = new JsonObject();
		indexesObject.add(SEARCH_BY_FIELDS, indexObject);
		dd.setIndexes(indexesObject);

		// The reduce returns how many values it was given. getNumRows reads the number of grouped
		// rows, not these values.
		String lengthReduceFunction = "function (keys, values, rereduce) {" + 
				  "  if (rereduce) {" + 
				  "    return values.length;" + 
				  "  } else {" + 
				  "    return values.length;" + 
				  "  }" + 
				  "}";
		
		HashMap<String, MapReduce> views = new HashMap<String, MapReduce>();
		// Keys are [mfpEntityType, applicationId, platform, id] and the value is id, reduced with
		// _stats. getPlatformStats groups on the first three keys, and getNotificationDevices
		// ranges over the fourth.
		MapReduce devicesMap = buildMapStatsReduce("PushDevice", new String[] { "mfpEntityType", "applicationId",
		"platform", "id" }, "id");
		views.put(MAP_DEVICES, devicesMap);
		
		logger.debug("setupIndexes", "Add the subscription view with status");
		views.put(MAP_SUBSCRIPTIONS, getSubscriptionViewWithStatus());
		
		logger.debug("setupIndexes", "Add the subscription count view");
		
		// This and the other alias-check views emit only subscriptions that have their own alias
		// property. getNumRows counts distinct users or device ids by grouping these keys.
		MapReduce subscriptionsUserIdMap = buildMapCustomReduceAliasCheck("PushSubscription", new String[]{"mfpEntityType", "tagName", "userId"}, "userId", lengthReduceFunction);
		views.put(MAP_USERID_SUBSCRIPTIONS, subscriptionsUserIdMap);
		
		logger.debug("setupIndexes", "Add the device count view");
		MapReduce devicesUserIdPlatformMap = buildMapCustomReduceAliasCheck("PushSubscription", new String[]{"mfpEntityType", "device.applicationId", "device.platform", "userId"}, "userId", lengthReduceFunction);
		views.put(MAP_USERID_DEVICES_BY_PLATFORM, devicesUserIdPlatformMap);
		
		logger.debug("setupIndexes", "Add the device count view 2");
		MapReduce devicesUserIdMap = buildMapCustomReduceAliasCheck("PushSubscription", new String[]{"mfpEntityType", "device.applicationId", "userId"}, "userId", lengthReduceFunction);
		views.put(MAP_USERID_DEVICES, devicesUserIdMap);		
		
		logger.debug("setupIndexes", "Add the device ID view");
		// Emits only PushDevice documents whose status is strictly the number 0, keyed by [type,
		// applicationId, deviceId]. getDeviceStats and getNotificationDevices(appId, list) look up
		// exact keys here.
		MapReduce deviceIdViewSend = buildMapStatsReduceWithStatusForDev("PushDevice", 0, new String[] {
		"mfpEntityType", "applicationId", "deviceId" }, "id");
		views.put(MAP_DEVICEID_VIEW, deviceIdViewSend);
		
		MapReduce subscriptionsDeviceIdPlatformMap = buildMapCustomReduceAliasCheck("PushSubscription", new String[]{"mfpEntityType", "device.applicationId", "device.platform", "device.deviceId"}, "device.deviceId", lengthReduceFunction);
		views.put(MAP_DEVICEID_SUBSCRIPTIONS_BY_PLATFORM, subscriptionsDeviceIdPlatformMap);
		logger.debug("setupIndexes", "Add the subscriptions_deviceid_platform view ");
		
		MapReduce subscriptionsDeviceIdMap = buildMapCustomReduceAliasCheck("PushSubscription", new String[]{"mfpEntityType", "device.applicationId", "device.deviceId"}, "device.deviceId", lengthReduceFunction);
		views.put(MAP_DEVICEID_SUBSCRIPTIONS, subscriptionsDeviceIdMap);
		logger.debug("setupIndexes", "Add the subscriptions_deviceid view ");
	
		// Same as the device id view but keyed by userId, used by getUserStats and
		// getNotificationDevicesByUser.
		MapReduce userIdViewSend = buildMapStatsReduceWithStatusForDev("PushDevice", 0, new String[] {
		"mfpEntityType", "applicationId", "userId" }, "id");
		views.put(MAP_USERID_VIEW, userIdViewSend);
		
		// The three message status views emit every PushMessageStatus document with no status
		// filter. Each key starts with type and applicationId and is followed by messageId,
		// messageId and batchNumber, or status and batchNumber.
		MapReduce messageStatusView = buildMapCustomReduce("PushMessageStatus", new String[] { "mfpEntityType", "applicationId", "messageId" } ,"id", lengthReduceFunction);
		views.put(MAP_MESSAGE_STATUS_VIEW, messageStatusView);
		
		MapReduce messageStatusByBatchView = buildMapCustomReduce("PushMessageStatus", new String[] { "mfpEntityType", "applicationId", "messageId", "batchNumber" }, "id", lengthReduceFunction);
		views.put(MAP_MESSAGE_STATUS_BYBATCH_VIEW, messageStatusByBatchView);		
		
		MapReduce messageByStatusView = buildMapCustomReduce("PushMessageStatus", new String[] { "mfpEntityType", "applicationId", "status", "batchNumber" }, "id", lengthReduceFunction);
		views.put(MAP_MESSAGE_BYSTATUS_VIEW, messageByStatusView);		
		dd.setViews(views);
		try {
			// Writes the design document only when it differs from the stored one. Both an error
			// response and a CouchDbException become a PushWorksException, so the constructor
			// fails.
			org.lightcouch.Response res = db.design().synchronizeWithDb(dd);
			if (res.getError() != null) {
				logger.error( sourceMethod, "logger.cloudantStoreException", res.getError());
				throw new PushWorksException("logger.cloudantStoreException", res.getError());
			}
		} catch (CouchDbException e) {			
			logger.error(e, sourceMethod, "logger.cloudantStoreException", e.getLocalizedMessage());
			throw new PushWorksException("logger.cloudantStoreException", e.getLocalizedMessage());
		}
		logger.exiting(sourceMethod);
	}

	/**
	 * A missing design document, whether returned as null or thrown as NoDocumentException, counts
	 * as the index being absent.
	 */
	private boolean isIndexPresent(String indexName) {
		try {
			DesignDocument dd = db.design().getFromDb(DESIGN_DOC_SUFFIX + DESIGN_DOC_NAME);
			if (dd == null) {
				return false;
			}
			JsonObject indexes = dd.getIndexes();
			if (indexes == null) {
				return false;
			}
			JsonElement jsonElement = indexes.get(indexName);
			if (jsonElement == null) {
				return false;
			}
			return true;
		} catch (NoDocumentException ex) {
			return false;
		}
	}

	private boolean isSubscriptionsViewStatusPresent(DesignDocument dd) {
		Map<String, MapReduce> views = dd.getViews();
		MapReduce mapReduceSub = views.get("subscriptions");
		if (mapReduceSub.getMap().contains("status")) {
			return true;
		}
		return false;
	}

	/**
	 * The subscriptions view emits a subscription only when its device.status is strictly 0, keyed
	 * by [type, device.applicationId, tagName, device.id]. The numeric device.id as last key lets
	 * getNotificationDevices select id ranges.
	 */
	private MapReduce getSubscriptionViewWithStatus() {
		MapReduce subscriptionsMap = buildMapStatsReduceWithStatusForSubs("PushSubscription", 0,
				new String[] { "mfpEntityType", "device.applicationId", "tagName", "device.id" }, "device.id");
		return subscriptionsMap;
	}

	/**
	 * True only when the design document exists and has a view with this exact name.
	 */
	private boolean isViewPresent(String viewName) {
		try {
			DesignDocument dd = db.design().getFromDb(DESIGN_DOC_SUFFIX + DESIGN_DOC_NAME);
			if (dd == null) {
				return false;
			}
			Map<String, MapReduce> views = dd.getViews();
			if (views == null || !views.containsKey(viewName)) {
				return false;
			}
			return true;
		} catch (NoDocumentException ex) {
			return false;
		}
	}

	/*
	 * builds a json object for the index to be created. Some special handling needs to be done when
	 * the field specified is a String field that is nested (eg: nested.string.field). Here we need to check
	 * if each nested object exists before querying the inner most field. eg: to query a.b.s where b is a nested
	 * object and s is the string field. We need to check that a.b exists before checking for a.b.s
	 */
	private JsonObject buildIndexObject(Set<String> indexFields) {
		// For "device.platform" the generated code is: if (doc.device && ((doc.device.platform) ||
		// (doc.device.platform===0))){index("device.platform", doc.device.platform);}. A field
		// without a dot gets no parent guard.
		StringBuilder sb = new StringBuilder();
		sb.append("function(doc) {");
		// Every document is also indexed under "default" by its _id with faceting on.
		sb.append("index(\"default\", doc._id, {\"facet\": true});");
		for (String index : indexFields) {
			sb.append("if (");
			String[] parts = index.split("\\.");
			String check = "doc";
			for (int i = 0; i < parts.length - 1; i++) {
				check = check + "." + parts[i];
				sb.append(check + " && ");
			}
			// The ===0 test keeps numeric zero values, which JavaScript treats as false, from
			// being skipped. Other false values such as "" or false are still not indexed.
			sb.append("((doc.");
			sb.append(index);
			sb.append(") || (doc.");
			sb.append(index);
			sb.append("===0))){");
			sb.append("index(\"");
			sb.append(index);
			sb.append("\", doc.");
			sb.append(index);
			sb.append(");");
			sb.append("}");
		}
		sb.append("}");
		JsonObject res = new JsonObject();
		res.addProperty("index", sb.toString());
		// The keyword analyzer indexes each value as one token, so string matches compare whole
		// values and not separate words.
		res.addProperty("analyzer", "keyword");
		return res;
	}

	/**
	 * _stats is the built-in reduce that returns sum, count, min, max and sumsqr, read back
	 * through CloudantStatsObject.
	 */
	private MapReduce buildMapStatsReduce(String type, String[] keys, String value) {
		return buildMapCustomReduce(type, keys, value, "_stats");
	}

	private MapReduce buildMapStatsReduceWithStatusForSubs(String type, int status, String[] keys, String value) {
		return buildMapCustomReduceWithStatusForSubs(type, status, keys, value, "_stats");
	}

	private MapReduce buildMapStatsReduceWithStatusForDev(String type, int status, String[] keys, String value) {
		return buildMapCustomReduceWithStatusForDev(type, status, keys, value, "_stats");
	}
	
	/**
	 * keys must have at least one entry. For PushSubscription with keys {mfpEntityType, tagName,
	 * userId} and value userId the map is: function(doc) { if (doc.mfpEntityType ==
	 * "PushSubscription" && doc.hasOwnProperty('alias')) { emit([doc.mfpEntityType, doc.tagName,
	 * doc.userId], doc.userId);}}
	 */
	private MapReduce buildMapCustomReduceAliasCheck(String type, String[] keys, String value, String customReduceFunc) {
		StringBuffer keysString = new StringBuffer("[doc." + keys[0]);
		for (int i = 1; i < keys.length; i++) {
			keysString.append(", doc." + keys[i]);
		}
		keysString.append("]");
		String mapFunction = String.format("function(doc) { if (doc.%s == \"%s\" && doc.hasOwnProperty('alias')) { emit(%s, doc.%s);}}",
				"mfpEntityType", type, keysString, value);
		MapReduce mapReduce = new MapReduce();
		mapReduce.setMap(mapFunction);
		mapReduce.setReduce(customReduceFunc);
		return mapReduce;
	}

	/**
	 * Same key construction without the alias test. Every document of the type is emitted, with
	 * keys in the order given, so the first key is always the type name.
	 */
	private MapReduce buildMapCustomReduce(String type, String[] keys, String value, String customReduceFunc) {
		StringBuffer keysString = new StringBuffer("[doc." + keys[0]);
		for (int i = 1; i < keys.length; i++) {
			keysString.append(", doc." + keys[i]);
		}
		keysString.append("]");
		String mapFunction = String.format("function(doc) { if (doc.%s == \"%s\") { emit(%s, doc.%s);}}",
				"mfpEntityType", type, keysString, value);
		MapReduce mapReduce = new MapReduce();
		mapReduce.setMap(mapFunction);
		mapReduce.setReduce(customReduceFunc);
		return mapReduce;
	}

	private MapReduce buildMapCustomReduceWithStatusForDev(String type, int status, String[] keys, String value,
			String customReduceFunc) {
		StringBuffer keysString = new StringBuffer("[doc." + keys[0]);
		for (int i = 1; i < keys.length; i++) {
			keysString.append(", doc." + keys[i]);
		}
		keysString.append("]");
		// The strict === comparison means a status stored as the string "0" is not emitted for
		// status 0.
		String mapFunction = String.format("function(doc) { if (doc.%s == \"%s\" && doc.%s === %d) { emit(%s, doc.%s);}}",
				"mfpEntityType", type, "status", status, keysString, value);
		MapReduce mapReduce = new MapReduce();
		mapReduce.setMap(mapFunction);
		mapReduce.setReduce(customReduceFunc);
		return mapReduce;
	}

	private MapReduce buildMapCustomReduceWithStatusForSubs(String type, int status, String[] keys, String value,
			String customReduceFunc) {
		StringBuffer keysString = new StringBuffer("[doc." + keys[0]);
		for (int i = 1; i < keys.length; i++) {
			keysString.append(", doc." + keys[i]);
		}
		keysString.append("]");
		// Filters on the embedded device's status rather than the document's own status.
		String mapFunction = String.format("function(doc) { if (doc.%s == \"%s\" && doc.%s === %d) { emit(%s, doc.%s);}}",
				"mfpEntityType", type, "device.status", status, keysString, value);
		MapReduce mapReduce = new MapReduce();
		mapReduce.setMap(mapFunction);
		mapReduce.setReduce(customReduceFunc);
		return mapReduce;
	}

	private void setUpGson() {
		// This Gson instance is the one passed to every query builder. The separate builder is
		// handed to the client for its own serialization.
		gson = new GsonBuilder().create();
		GsonBuilder gsonBuilder = new GsonBuilder();
		client.setGsonBuilder(gsonBuilder);
	}

	@Override
	public <F> PushServiceQueryBuilder<F> queryBuilder(Class<F> findType) {
		// Each call gets a fresh builder bound to the requested entity type.
		return new PushServiceCloudantQueryBuilder<F>(gson).find(findType);
	}

	/*
	 * characters that need to be escaped for search and the replacements for
	 * them NOTE: they should be specified at the same indexed locations in the
	 * arrays
	 */
	protected final static String[] CLOUDANT_ESCAPED_SEARCH_CHARS = { "+", "-", "&", "|", "!",
			"(", ")", "{", "}", "[", "]", "^", "\"", "~", "*", "?", ":", "\\", "/" };

	/**
	 * Replacements are paired with CLOUDANT_ESCAPED_SEARCH_CHARS by position, so both arrays must
	 * keep the same order and length. StringUtils.replaceEach makes one pass, so backslashes it
	 * inserts are not escaped again; for example a+b becomes a\+b.
	 */
	protected final static String[] CLOUDANT_ESCAPED_SEARCH_CHARS_TO_REPLACE = { "\\+", "\\-", "\\&",
			"\\|", "\\!", "\\(", "\\)", "\\{", "\\}", "\\[", "\\]", "\\^", "\\\"", "\\~",
			"\\*", "\\?", "\\:", "\\\\", "\\/" };

	/**
	 * Fixed document id of the counter document from which device ids are drawn.
	 */
	private static final String PUSH_DEVICE_SEQUENCE_GENERATOR_ID = "pushdevice_sequence_generator";

	/**
	 * Lucene query templates filled with field name then escaped value. A square bracket is an
	 * inclusive bound and a curly brace an exclusive one, so LESS_THAN on count with 5 gives
	 * (count:[-Infinity TO 5}). LIKE matches the value anywhere and SUB_STRING as a prefix.
	 */
	public static enum IndexOperator {
		EQUAL_STRING("(%s:\"%s\")"), EQUAL_NUMBER_BOOLEAN("(%s:%s)"), LESS_THAN(
				"(%s:[-Infinity TO %s})"), LESS_THAN_EQUAL("(%s:[-Infinity TO %s])"), GREATER_THAN(
				"(%s:{%s TO Infinity])"), GREATER_THAN_EQUAL("(%s:[%s TO Infinity])"), LIKE("(%s:/.*%s.*/)"),  SUB_STRING(
						"(%s:%s*)");

		private String formatStr;

		private IndexOperator(String formatStr) {
			this.formatStr = formatStr;
		}

		/**
		 * The value is escaped first, then substituted. EQUAL_STRING with name and x"y gives
		 * (name:"x\"y").
		 */
		public String getFormatString(String indexName, String val) {
			String encodedVal = StringUtils.replaceEach(val, CLOUDANT_ESCAPED_SEARCH_CHARS,
					CLOUDANT_ESCAPED_SEARCH_CHARS_TO_REPLACE);
			return String.format(formatStr, indexName, encodedVal);
		}
	}

	public static enum CombinationOperator {
		AND, OR
	};

	/**
	 * One clause of a search query, either built from field, operator and value, or given as a
	 * ready query string.
	 */
	public static class CloudantQueryIndexOperation {
		private String indexField;
		private String val;
		private IndexOperator operation;
		private String queryString = null;

		public CloudantQueryIndexOperation(String indexField, IndexOperator operation, String val) {
			this.indexField = indexField;
			this.val = val;
			this.operation = operation;
		}

		/*
		 * Used when a lucene query needs to be directly added without any
		 * formatting etc
		 */
		public CloudantQueryIndexOperation(String queryString) {
			this.queryString = queryString;
		}

		/**
		 * A raw query string, when present, is returned untouched without escaping; otherwise the
		 * operator template builds the clause.
		 */
		public String getQueryString() {
			if (queryString != null) {
				return queryString;
			}

			return operation.getFormatString(indexField, val);
		}

	}

	/*
	 * builds a basic lucene query string joining the operations with the
	 * given combination operator (AND or OR)
	 */
	public static String buildQueryString(List<CloudantQueryIndexOperation> queryVals, CombinationOperator combinationOperator) {
		// Joins the clauses with the operator and wraps them in parentheses only when there are
		// two or more. Clauses a, b, c with AND give (a AND b AND c), one clause gives a, and an
		// empty list gives "".
		String operatorString = " " + combinationOperator + " ";
		StringBuilder sb = new StringBuilder();
		if (queryVals.size() > 1) {
			sb.append("(");
			for (int i = 0; i < queryVals.size() - 1; i++) {
				sb.append(queryVals.get(i).getQueryString() + operatorString);
			}
		}

		if (queryVals.size() > 0) {
			sb.append(queryVals.get(queryVals.size() - 1).getQueryString());
		}

		if (queryVals.size() > 1) {
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * One page of search hits together with the bookmark that continues after it.
	 */
	private static class CloudantSearchResult<S> {

		private List<S> resList;
		private String bookmark;

		public CloudantSearchResult(List<S> resList, String bookmark) {
			this.resList = resList;
			this.bookmark = bookmark;
		}

		public List<S> getResList() {
			return resList;
		}

		public String getBookmark() {
			return bookmark;
		}

	}

	/*
	 * Helper method to query the search index with a bookmark and a limit
	 */
	private <S> CloudantSearchResult<S> queryIndexWithBookmarkAndLimit(String queryString, String bookmark, int limit, Class<S> resClass) {
		// A null bookmark starts at the first page; otherwise the search resumes where the
		// bookmark points.
		Search search = db.search(DESIGN_DOC_NAME + "/" + SEARCH_BY_FIELDS);
		if (bookmark != null) {
			search = search.bookmark(bookmark);
		}
		// Sorting on _id as a string gives a fixed order, so bookmark pages neither overlap nor
		// skip rows. Documents are included and mapped to resClass.
		SearchResult<S> res = search.sort("\"_id<string>\"").limit(limit).includeDocs(true).querySearchResult(queryString,
				resClass);
		List<S> resList = new ArrayList<S>();
		for (SearchResult<S>.SearchResultRows row : res.getRows()) {
			resList.add(row.getDoc());
		}
		return new CloudantSearchResult<S>(resList, res.getBookmark());
	}

	/*
	 * Queries index by fields using the query string. Rows are fetched in
	 * pages of 200, using the bookmark to get the following pages until the
	 * limit is reached or no more rows qualify
	 */
	private <S> List<S> queryIndex(String queryString, Class<S> resClass, int limit) {
		// The first page's list collects all later pages. With limit 450 the pages give 200, 400
		// and then 600 rows before the loop stops, so the result can exceed limit and callers trim
		// it. A page shorter than 200 ends the loop.
		CloudantSearchResult<S> res = queryIndexWithBookmarkAndLimit(queryString, null, CLOUDANT_RESULT_LIMIT, resClass);
		List<S> resList = res.getResList();
		while (res.getResList().size() == CLOUDANT_RESULT_LIMIT && resList.size() < limit) {
			res = queryIndexWithBookmarkAndLimit(queryString, res.getBookmark(), CLOUDANT_RESULT_LIMIT, resClass);
			resList.addAll(res.getResList());
		}
		return resList;
	}

	/**
	 * Shape of one reduced view row; Gson fills value from the row's value object.
	 */
	private static class CloudantStatsQueryResult {
		private CloudantStatsObject value;

		public CloudantStatsQueryResult() {

		}

		public CloudantStatsObject getValue() {
			return value;
		}
	}

	/**
	 * Fields match the _stats reduce output by name. count is the number of rows reduced into the
	 * group.
	 */
	public static class CloudantStatsObject {
		private double sum;
		private double count;
		private double min;
		private double max;
		private double sumsqr;

		public CloudantStatsObject() {

		}

		public double getSum() {
			return sum;
		}

		public double getCount() {
			return count;
		}

		public double getMin() {
			return min;
		}

		public double getMax() {
			return max;
		}

		public double getSumSqr() {
			return sumsqr;
		}
	}

	/*
	 * gets the size of tag via the subscriptions map reduce
	 */
	public CloudantStatsObject getTagStats(String appId, String tagName) {
		// Start key [PushSubscription, appId, tagName] sorts before every longer key with that
		// prefix. The end key adds the string "{}", which in CouchDB collation sorts after any
		// numeric device.id, so the range covers all of the tag's subscriptions.
		JsonArray startKey = new JsonArray();
		startKey.add(new JsonPrimitive("PushSubscription"));
		startKey.add(new JsonPrimitive(appId));
		startKey.add(new JsonPrimitive(tagName));

		JsonArray endKey = new JsonArray();
		endKey.add(new JsonPrimitive("PushSubscription"));
		endKey.add(new JsonPrimitive(appId));
		endKey.add(new JsonPrimitive(tagName));
		endKey.add(new JsonPrimitive("{}"));

		// groupLevel 3 folds all device ids under one [type, app, tag] row, so at most one row
		// comes back.
		List<CloudantStatsQueryResult> statsList = db.view("pushworks" + "/" + "subscriptions").groupLevel(3).startKey(startKey)
				.endKey(endKey).query(CloudantStatsQueryResult.class);

		// No matching subscriptions gives a stats object with count 0 instead of null.
		if (statsList.size() == 0) {
			CloudantStatsObject cso = new CloudantStatsObject();
			cso.count = 0;
			return cso;

		}
		return statsList.get(0).getValue();
	}

	/*
	 * gets the number of devices of a platform via the devices map reduce
	 */
	public CloudantStatsObject getPlatformStats(String appId, Platform platform) {
		// Same range technique as getTagStats on the devices view, with the platform's enum name
		// as the third key.
		JsonArray startKey = new JsonArray();
		startKey.add(new JsonPrimitive("PushDevice"));
		startKey.add(new JsonPrimitive(appId));
		startKey.add(new JsonPrimitive(platform.name()));

		JsonArray endKey = new JsonArray();
		endKey.add(new JsonPrimitive("PushDevice"));
		endKey.add(new JsonPrimitive(appId));
		endKey.add(new JsonPrimitive(platform.name()));
		endKey.add(new JsonPrimitive("{}"));

		List<CloudantStatsQueryResult> statsList = db.view("pushworks" + "/" + "devices").groupLevel(3).startKey(startKey)
				.endKey(endKey).query(CloudantStatsQueryResult.class);

		if (statsList.size() == 0) {
			CloudantStatsObject cso = new CloudantStatsObject();
			cso.count = 0;
			return cso;

		}
		return statsList.get(0).getValue();
	}

	public List<NotificationDevice> getNotificationDevices(String appId, String tagName, long startId, long endId) {

		// Selects subscriptions of a tag whose device.id lies between startId and endId, both ends
		// included under the view's default inclusive end.
		JsonArray startKey = new JsonArray();
		startKey.add(new JsonPrimitive("PushSubscription"));
		startKey.add(new JsonPrimitive(appId));
		startKey.add(new JsonPrimitive(tagName));
		startKey.add(new JsonPrimitive(startId));

		JsonArray endKey = new JsonArray();
		endKey.add(new JsonPrimitive("PushSubscription"));
		endKey.add(new JsonPrimitive(appId));
		endKey.add(new JsonPrimitive(tagName));
		endKey.add(new JsonPrimitive(endId));

		// reduce(false) returns the mapped rows instead of the _stats summary, and includeDocs
		// loads each whole subscription document.
		List<PushSubscription> subscriptions = db.view("pushworks" + "/" + "subscriptions").startKey(startKey).endKey(endKey)
				.reduce(false).includeDocs(true).query(PushSubscription.class);
		ArrayList<NotificationDevice> notificationDevices = new ArrayList<>();
		for (PushSubscription subscription : subscriptions) {
			notificationDevices.add(createNotificationDevice(subscription));
		}
		return notificationDevices;
	}
	
	@Override
	public void updateMessageStatus(String appId, String messageId, int batchNumber, Message message){
		// Each call posts a new status document marked PROCESSING for the batch and does not
		// update an earlier one. The message id comes from message.
		PushMessageBuilder pmb = new PushMessageBuilder();
		pmb.setApplicationId(appId);		
		pmb.setMessage(message);
		
		PushMessageStatus pushMessageStatus = pmb.buildMessageStatus();
		pushMessageStatus.setMessageId(message.getMessageId());
		pushMessageStatus.setBatchNumber(batchNumber);
		pushMessageStatus.setStatus(MessageStatus.PROCESSING);
		create(pushMessageStatus);		
	}
	
	@Override
	public List<PushMessageStatus> getMessageByStatus(String appId, String messageStatus, int offset,
			int size) {
		
		// The key is matched exactly, so only rows with batchNumber 0 are returned, and the status
		// is upper-cased to match stored values.
		JsonArray startKey = new JsonArray();
		startKey.add(new JsonPrimitive("PushMessageStatus"));
		startKey.add(new JsonPrimitive(appId));
		startKey.add(new JsonPrimitive(messageStatus.toUpperCase()));
		startKey.add(new JsonPrimitive(0));
		logger.debug("getMessageByStatus", "start key is " + startKey);
		
		List<PushMessageStatus> pushMessageStatusList = db.view(DESIGN_DOC_NAME + "/" + MAP_MESSAGE_BYSTATUS_VIEW)
										.key(startKey)
										.reduce(false).includeDocs(true)
										.query(PushMessageStatus.class);
		logger.debug("getMessageByStatus", "pushMessageStatusList is " + pushMessageStatusList.size());
		// Paging is done in memory over every row for the key. An offset beyond the row count
		// gives an empty page.
		if(size > 0 || offset > 0){
			logger.debug("getMessageByStatus", "Fetch the cloudant db with size = " + size + " and offset " + offset);
			int fromIndex = offset;
			int toIndex = (size > 0) ? (offset + size) : pushMessageStatusList.size();
			if(toIndex > pushMessageStatusList.size()){
				toIndex = pushMessageStatusList.size();
			}
			if(fromIndex > toIndex){
				fromIndex = toIndex;
			}
			pushMessageStatusList = pushMessageStatusList.subList(fromIndex, toIndex);
		}
		return pushMessageStatusList;
}
	
	@Override
	public Long getMessagesStatusCount(String appId, String messageStatus) {		
		// Counts the exact-key rows for batch 0 by loading them all. The status is used as given,
		// with no case change.
		JsonArray startKey = new JsonArray();
		startKey.add(new JsonPrimitive("PushMessageStatus"));
		startKey.add(new JsonPrimitive(appId));		
		startKey.add(new JsonPrimitive(messageStatus));
		startKey.add(new JsonPrimitive(0));		
		
		List<PushMessageStatus> pushMessageStatusList = db.view(DESIGN_DOC_NAME + "/" + MAP_MESSAGE_BYSTATUS_VIEW)
										.key(startKey)
										.reduce(false).includeDocs(true)
										.query(PushMessageStatus.class);
		
		return (long)pushMessageStatusList.size();
	}
	
	@Override
	public List<PushMessageStatus> getMessageStatus(String appId, String messageId){
		// Exact key [type, appId, messageId] returns every status document of the message across
		// all batches.
		JsonArray startKey = new JsonArray();
		startKey.add(new JsonPrimitive("PushMessageStatus"));
		startKey.add(new JsonPrimitive(appId));
		startKey.add(new JsonPrimitive(messageId));
		
		List<PushMessageStatus> pushMessageStatusList = db.view(DESIGN_DOC_NAME + "/" + MAP_MESSAGE_STATUS_VIEW)
										.key(startKey)
										.reduce(false).includeDocs(true)
										.query(PushMessageStatus.class);
		return pushMessageStatusList;
	}
	
	@Override
	public List<PushMessageStatus> getMessageStatus(String appId, String messageId, int batchNumber){
		
		// Adds the batch number to the key, so only that one batch's status documents match.
		JsonArray startKey = new JsonArray();
		startKey.add(new JsonPrimitive("PushMessageStatus"));
		startKey.add(new JsonPrimitive(appId));
		startKey.add(new JsonPrimitive(messageId));
		startKey.add(new JsonPrimitive(batchNumber));
		
		List<PushMessageStatus> pushMessageStatusList = db.view(DESIGN_DOC_NAME + "/" + MAP_MESSAGE_STATUS_BYBATCH_VIEW)
										.key(startKey)
										.reduce(false).includeDocs(true)
										.query(PushMessageStatus.class);
		return pushMessageStatusList;
	}
	
	
	public List<NotificationDevice> getNotificationDevices(String appId, Platform platform, long startId, long endId) {

		// Device id range for one platform on the devices view, both ends included.
		JsonArray startKey = new JsonArray();
		startKey.add(new JsonPrimitive("PushDevice"));
		startKey.add(new JsonPrimitive(appId));
		startKey.add(new JsonPrimitive(platform.name()));
		startKey.add(new JsonPrimitive(startId));

		JsonArray endKey = new JsonArray();
		endKey.add(new JsonPrimitive("PushDevice"));
		endKey.add(new JsonPrimitive(appId));
		endKey.add(new JsonPrimitive(platform.name()));
		endKey.add(new JsonPrimitive(endId));

		List<PushDevice> devices = db.view("pushworks" + "/" + "devices").startKey(startKey).endKey(endKey).reduce(false)
				.includeDocs(true).query(PushDevice.class);
		ArrayList<NotificationDevice> notificationDevices = new ArrayList<>();
		for (PushDevice device : devices) {
			notificationDevices.add(createNotificationDevice(device));
		}
		return notificationDevices;
	}

	@Override
	public <F> List<F> getResult(PushServiceQuery<F> pushServiceQuery) {
		// Uses the query's own offset and size.
		return getResult(pushServiceQuery, pushServiceQuery.offset(), pushServiceQuery.size());
	}

	@SuppressWarnings("unchecked")
	@Override
	<F> List<F> getResult(PushServiceQuery<F> pushServiceQuery, long _offset, int size) {
		final String sourceMethod = "getResult";
		// The offset is narrowed to int. limit is how many rows queryIndex must fetch to cover the
		// page: offset 40 and size 10 give 50, and size 0 or less means no limit.
		int offset = (int) _offset;
		int limit = Integer.MAX_VALUE;
		if (size > 0) {
			limit = offset + size;
		}

		List<F> results = null;
		Set<String> params =  pushServiceQuery.params().keySet();
		// Queries naming users, devices, tags or platforms return NotificationDevice lists
		// whatever type F is. Any other query returns documents of the query's find type.
		if(params.contains("userIds") || params.contains("deviceIds") || params.contains("tagNames") || params.contains("platforms")) {

			try {

				// Tag queries read subscriptions so each result carries alias, tag name and
				// options; other targeted queries read devices and carry userId instead.
				if(params.contains("tagNames")){
					List<PushSubscription> pushSubscriptions = queryIndex(pushServiceQuery.selector(), PushSubscription.class,
							limit);

					List<NotificationDevice> notificationDevices = new ArrayList<NotificationDevice>();
					for (PushSubscription pushSubscription : pushSubscriptions) {
						NotificationDevice notificationDevice = createNotificationDevice(pushSubscription);
						notificationDevices.add(notificationDevice);
					}
					results = (List<F>) notificationDevices;
				}else{
					List<PushDevice> pushDevices = queryIndex(pushServiceQuery.selector(), PushDevice.class, limit);
					List<NotificationDevice> notificationDevices = new ArrayList<NotificationDevice>();
					for(PushDevice pushDevice : pushDevices)
					{
						 NotificationDevice notificationDevice = createNotificationDevice(pushDevice);
						 notificationDevices.add(notificationDevice);
					}
					results = (List<F>) notificationDevices;
				}

			} catch (CouchDbException e) {
				logger.error(e, sourceMethod, "logger.cloudantStoreException", e.getLocalizedMessage());
				throw new PushWorksException("logger.cloudantStoreException", e.getLocalizedMessage());
			}
		} else {
			try {
				results = queryIndex(pushServiceQuery.selector(), pushServiceQuery.find(), limit);
			} catch (CouchDbException e) {
				logger.error(e, sourceMethod, "logger.cloudantStoreException", e.getLocalizedMessage());
				throw new PushWorksException("logger.cloudantStoreException", e.getLocalizedMessage());
			}
		}

		// An offset beyond the number of rows fetched gives an empty page. The returned list
		// is a view over the fetched list.
		if (size > 0 || offset > 0) {
			logger.debug("getResult", "Fetch the cloudant db with size = " + size + " and offset " + offset);
			int fromIndex = offset;
			int toIndex = (size > 0) ? (offset + size) : results.size();
			if (toIndex > results.size()) {
				toIndex = results.size();
			}
			if (fromIndex > toIndex) {
				fromIndex = toIndex;
			}
			results = results.subList(fromIndex, toIndex);
		}
		return results;

	}

	/**
	 * Takes the device fields from the subscription's embedded device and the alias, tag name and
	 * options from the subscription. A null device id becomes 0.
	 */
	private static NotificationDevice createNotificationDevice(PushSubscription subscription) {
		PushDevice device = subscription.getDevice();
		long id = device.getId() != null ? device.getId().longValue() : 0;
		String applicationId = device.getApplicationId();
		String environmentId = device.getEnvironmentId();
		String token = device.getToken();
		Platform platform = device.getPlatform();
		String key = device.getKey();

		String alias = subscription.getAlias();
		String tagName = subscription.getTagName();
		String options = subscription.getOptions();

		NotificationDevice notificationDevice = new NotificationDevice(id, applicationId, environmentId, token, platform,
				key, alias, tagName, options);
		return notificationDevice;
	}

	/**
	 * Creates a notification device from a stored device
	 */
	private static NotificationDevice createNotificationDevice(PushDevice device) {
		// A null device id becomes 0. userId is carried instead of subscription fields.
		long id = device.getId() != null ? device.getId().longValue() : 0;
		String applicationId = device.getApplicationId();
		String environmentId = device.getEnvironmentId();
		String token = device.getToken();
		Platform platform = device.getPlatform();
		String userId = device.getUserId();
		String key = device.getKey();
		NotificationDevice notificationDevice = new NotificationDevice(id, applicationId, environmentId, token, platform,
				key, userId);
		return notificationDevice;
	}

	@SuppressWarnings("unchecked")
	@Override
	<F> Long getNumRows(PushServiceQuery<F> query) {
		final String SOURCEMETHOD = "getNumRows";
		logger.entering("getNumRows");
		// Counts come from grouped views for subscription counts by userId or device.deviceId, and
		// from the search index's total row count for everything else.
		long numRows = 0;
		String countField = query.count();
		// "id" is renamed to the CouchDB document id field.
		if(countField != null && countField.equals("id")){
			countField = "_id";
		}
		
		Class<F> selectorClass = query.find();
		if(selectorClass.equals(PushSubscription.class) && (countField.equals("userId") || countField.equals("device.deviceId"))){
			Map<String, Object> params = query.params();
			if(countField.equals("userId")){
				if(params.containsKey("tagName")){
					// Keys run from null to an empty object for the third element; in CouchDB
					// collation these bound every userId of the tag.
					JsonArray startKey = new JsonArray();
					startKey.add(new JsonPrimitive("PushSubscription"));
					startKey.add(new JsonPrimitive((String)params.get("tagName")));
					startKey.add(JsonNull.INSTANCE);
					JsonArray endKey = new JsonArray();
					endKey.add(new JsonPrimitive("PushSubscription"));
					endKey.add(new JsonPrimitive((String)params.get("tagName")));
					endKey.add(new JsonObject());
					View v = db.view(DESIGN_DOC_NAME + "/" +MAP_USERID_SUBSCRIPTIONS);
			
					// groupLevel 3 gives one row per distinct [type, tag, userId], so the row
					// count is the number of distinct users subscribed to the tag.
					List<JsonObject> groupedList = v.startKey(startKey).endKey(endKey).reduce(true).groupLevel(3).query(JsonObject.class);
					numRows = groupedList.size();
				}else if(params.containsKey("device.platform")){
					// The platform branch groups at level 4 over [type, app, platform, userId],
					// counting distinct users per platform for the application.
					Platform platform = (Platform)params.get("device.platform");
					JsonArray startKey = new JsonArray();
					startKey.add(new JsonPrimitive("PushSubscription"));
					startKey.add(new JsonPrimitive((String)params.get("device.applicationId")));
					startKey.add(new JsonPrimitive(platform.name()));
					startKey.add(JsonNull.INSTANCE);
					JsonArray endKey = new JsonArray();
					endKey.add(new JsonPrimitive("PushSubscription"));
					endKey.add(new JsonPrimitive((String)params.get("device.applicationId")));
					endKey.add(new JsonPrimitive(platform.name()));
					endKey.add(new JsonObject());
					View v = db.view(DESIGN_DOC_NAME + "/" +MAP_USERID_DEVICES_BY_PLATFORM);
			
					List<JsonObject> groupedList = v.startKey(startKey).endKey(endKey).reduce(true).groupLevel(4).query(JsonObject.class);
					numRows = groupedList.size();
				}else{
					
					// Without tag or platform, groups at level 3 over [type, app, userId] to count
					// distinct users in the application.
					JsonArray startKey = new JsonArray();
					startKey.add(new JsonPrimitive("PushSubscription"));
					startKey.add(new JsonPrimitive((String)params.get("device.applicationId")));				
					startKey.add(JsonNull.INSTANCE);
					JsonArray endKey = new JsonArray();
					endKey.add(new JsonPrimitive("PushSubscription"));
					endKey.add(new JsonPrimitive((String)params.get("device.applicationId")));					
					endKey.add(new JsonObject());
					View v = db.view(DESIGN_DOC_NAME + "/" +MAP_USERID_DEVICES);
			
					List<JsonObject> groupedList = v.startKey(startKey).endKey(endKey).reduce(true).groupLevel(3).query(JsonObject.class);
					numRows = groupedList.size();
				}
			}else{
				// Same grouping on device ids, with or without the platform level, counting
				// distinct devices that have aliased subscriptions.
				if(params.containsKey("device.platform")){					
					Platform platform = (Platform)params.get("device.platform");
					JsonArray startKey = new JsonArray();
					startKey.add(new JsonPrimitive("PushSubscription"));
					startKey.add(new JsonPrimitive((String)params.get("device.applicationId")));
					startKey.add(new JsonPrimitive(platform.name()));
					startKey.add(JsonNull.INSTANCE);
					JsonArray endKey = new JsonArray();					
					endKey.add(new JsonPrimitive("PushSubscription"));
					endKey.add(new JsonPrimitive((String)params.get("device.applicationId")));
					endKey.add(new JsonPrimitive(platform.name()));
					endKey.add(new JsonObject());
					View v = db.view(DESIGN_DOC_NAME + "/" +MAP_DEVICEID_SUBSCRIPTIONS_BY_PLATFORM);
			
					List<JsonObject> groupedList = v.startKey(startKey).endKey(endKey).reduce(true).groupLevel(4).query(JsonObject.class);
					numRows = groupedList.size();
					
				}else{					
					JsonArray startKey = new JsonArray();
					startKey.add(new JsonPrimitive("PushSubscription"));
					startKey.add(new JsonPrimitive((String)params.get("device.applicationId")));
					startKey.add(JsonNull.INSTANCE);
					JsonArray endKey = new JsonArray();
					endKey.add(new JsonPrimitive("PushSubscription"));
					endKey.add(new JsonPrimitive((String)params.get("device.applicationId")));
					endKey.add(new JsonObject());
					View v = db.view(DESIGN_DOC_NAME + "/" +MAP_DEVICEID_SUBSCRIPTIONS);
			
					List<JsonObject> groupedList = v.startKey(startKey).endKey(endKey).reduce(true).groupLevel(3).query(JsonObject.class);
					numRows = groupedList.size();
				}
			}
		}else{
			// Fetches one row without documents just to read total_rows, the number of documents
			// matching the selector.
			Search search = db.search(DESIGN_DOC_NAME + "/" + SEARCH_BY_FIELDS);
			SearchResult<F> res = search.sort("\"_id<string>\"").limit(1).includeDocs(false).querySearchResult(query.selector(), query.find());
			numRows = res.getTotalRows();
		}
		logger.exiting("getNumRows");
		return numRows;
	}

	/**
	 * Groups search hits by groupField and maps each group value to its total hit count. At most
	 * 200 groups are returned, and limit 1 keeps the rows fetched per group small.
	 */
	public Map<String, Long> queryIndexGroupedCount(String queryString, String groupField, boolean isNumber) {
		Search search = db.search(DESIGN_DOC_NAME + "/" + SEARCH_BY_FIELDS);
		SearchResult<CloudantViewQueryResult> res = search.groupLimit(200).groupField(groupField, isNumber).includeDocs(false).limit(1).querySearchResult(queryString, CloudantViewQueryResult.class);
		List<SearchResult<CloudantViewQueryResult>.SearchResultGroups> srg = res.getGroups();
		Map<String, Long> resMap = new HashMap<>();
		for (SearchResult<CloudantViewQueryResult>.SearchResultGroups group : srg) {
			resMap.put(group.getBy(), (long) group.getTotalRows());
		}
		return resMap;
	}

	/**
	 * Row shape for grouped search queries; only the group totals are read.
	 */
	private static class CloudantViewQueryResult {

		private JsonElement value;

		public CloudantViewQueryResult() {
		}

		public JsonElement getValue() {
			return value;
		}
	}

	@Override
	boolean supportsAutoCascade() {
		return false;
	}

	@Override
	void prepareForUpdate(PushResource resource, PushResource existing) {
		// The stored document's id and revision are copied after the base preparation, so the
		// update targets the existing document.
		super.prepareForUpdate(resource, existing);
		resource.setDocId(existing.getDocId());
		resource.setDocRev(existing.getDocRev());
	}

	@Override
	void prepareForCreate(PushResource resource) {
		// Only devices draw a sequence id, which costs one counter round trip per device creation.
		// Every created resource gets the version.
		super.prepareForCreate(resource);
		if (resource instanceof PushDevice) {
			PushDevice device = (PushDevice) resource;
			device.setId(getNextIdInPushDeviceSequence());
		}
		resource.setMfpfversion(docVersion);
	}

	@Override
	PredicateBuilder createDevicePredicateBuilder(ANDSearchFilter searchFilter) {
		return new DevicePredicateCloudantBuilder(searchFilter);
	}

	@Override
	public PredicateBuilder createTagPredicateBuilder(ANDSearchFilter searchFilter) {
		return new TagPredicateCloudantBuilder(searchFilter);
	}

	@Override
	public PredicateBuilder createSubscriptionPredicateBuilder(ANDSearchFilter searchFilter) {
		return new SubscriptionPredicateCloudantBuilder(searchFilter);
	}

	private void initSequenceGenerators() {
		initDeviceSequenceGenerators();
	}

	private void initDeviceSequenceGenerators() {
		// The counter starts at 1. A conflict means another instance created it first, so that
		// exception is ignored and the existing document is used.
		if (!db.contains(PUSH_DEVICE_SEQUENCE_GENERATOR_ID)) {
			// Create a new device sequence generator
			try {
				logger.debug("initSequenceGenerators()", "Create the device sequence generator");
				db.save(new PushDeviceSequence(1));
			} catch (DocumentConflictException ex) {
				// the sequence generator has already been created
			}
		}
	}

	/*
	 * Takes the next value of the device sequence, retrying up to three times
	 * on update failures
	 */
	private long getNextIdInPushDeviceSequence() {
		// Optimistic concurrency: each attempt rereads the counter, takes its value and writes
		// back the incremented one. A revision conflict means another writer moved it, so the loop
		// retries; any other exception is also retried. After three failed attempts it throws with
		// the last value tried.
		int attempCount = 1;
		long nextSequence = -1;
		do {
			PushDeviceSequence pushDeviceSequence = db.find(PushDeviceSequence.class,
					PUSH_DEVICE_SEQUENCE_GENERATOR_ID);

			nextSequence = pushDeviceSequence.getNextValue();
			try {
				db.update(pushDeviceSequence);

				if (logger.isDebugEnabled()) {
					logger.debug("getNextIdInPushDeviceSequence()", "The next sequence number is "
							+ String.valueOf(nextSequence));
				}
				return nextSequence;
			} catch (DocumentConflictException ex) {
				logger.debug("getNextIdInPushDeviceSequence()", "Attempt to update device sequence failed. Attempt num "
						+ String.valueOf(attempCount) + " Exception is " + ex.getLocalizedMessage());
				attempCount++;
			} catch (Exception e) {
				attempCount++;
				logger.error(e, "getNextIdInPushDeviceSequence()", "logger.cloudantStoreException", attempCount);
			}
		} while (attempCount <= 3);
		throw new PushWorksDataStoreException("Unable to update the device sequence after " + String.valueOf(nextSequence));
	}

	/**
	 * Counter document. _id and _rev map to the CouchDB document id and revision, and the revision
	 * read by find makes the update fail on conflicting writers.
	 */
	private class PushDeviceSequence {
		private String _id = PUSH_DEVICE_SEQUENCE_GENERATOR_ID;
		private String _rev;
		private long nextValue;

		public PushDeviceSequence() {
		}

		public PushDeviceSequence(long startValue) {
			nextValue = startValue;
		}

		/**
		 * Returns the current value and then increments it, so a stored 5 hands out 5 and the
		 * document is saved with 6.
		 */
		public long getNextValue() {
			return nextValue++;
		}
	}

	public CloudantStatsObject getDeviceStats(String applicationId, List<String> devices) {
		// One exact key [PushDevice, app, deviceId] per requested device id on the view that holds
		// only status-0 devices.
		JsonArray keysArr = new JsonArray();

		for (String deviceId : devices) {
			JsonArray key = new JsonArray();
			key.add(new JsonPrimitive("PushDevice"));
			key.add(new JsonPrimitive(applicationId));
			key.add(new JsonPrimitive(deviceId));
			keysArr.add(key);
		}

		// group(true) gives one reduced row per distinct key found, so count is the number of rows
		// returned, not the number of devices.
		List<CloudantStatsQueryResult> statsList = db.view("pushworks" + "/" + "deviceid_view").group(true).keys(keysArr).query(CloudantStatsQueryResult.class);

		if (statsList.size() == 0) {
			CloudantStatsObject cso = new CloudantStatsObject();
			cso.count = 0;
			return cso;

		}
		CloudantStatsObject cso = new CloudantStatsObject();
		cso.count = statsList.size();
		return cso;
	}

	public List<NotificationDevice> getNotificationDevices(String applicationId, List<String> devices) {
		// Exact keys per device id. The view emits only devices with status 0, so others are not
		// returned.
		JsonArray keyArr = new JsonArray();
		for (String deviceId : devices) {
			JsonArray deviceKey = new JsonArray();
			deviceKey.add(new JsonPrimitive("PushDevice"));
			deviceKey.add(new JsonPrimitive(applicationId));
			deviceKey.add(new JsonPrimitive(deviceId));
			keyArr.add(deviceKey);
		}
		
		// reduce(false) with includeDocs returns each matching device document rather than grouped
		// stats.
		List<PushDevice> devicesList = db.view("pushworks" + "/" + "deviceid_view").keys(keyArr).reduce(false)
				.includeDocs(true).query(PushDevice.class);

		ArrayList<NotificationDevice> notificationDevices = new ArrayList<>();
		for (PushDevice device : devicesList) {
			notificationDevices.add(createNotificationDevice(device));
		}
		return notificationDevices;
	}
	
	/**
	 * Same counting as getDeviceStats but keyed by userId on the user view.
	 */
	public CloudantStatsObject getUserStats(String applicationId, List<String> userIds) {
		JsonArray keysArr = new JsonArray();

		for (String userId : userIds) {
			JsonArray key = new JsonArray();
			key.add(new JsonPrimitive("PushDevice"));
			key.add(new JsonPrimitive(applicationId));
			key.add(new JsonPrimitive(userId));
			keysArr.add(key);
		}

		List<CloudantStatsQueryResult> statsList = db.view("pushworks" + "/" + "userid_view").group(true).keys(keysArr).query(CloudantStatsQueryResult.class);

		if (statsList.size() == 0) {
			CloudantStatsObject cso = new CloudantStatsObject();
			cso.count = 0;
			return cso;

		}
		CloudantStatsObject cso = new CloudantStatsObject();
		cso.count = statsList.size();
		return cso;
	}
	
	
	/**
	 * Loads the status-0 devices of each listed user through exact keys on the user view and
	 * converts them to NotificationDevice.
	 */
	public List<NotificationDevice> getNotificationDevicesByUser(String applicationId, List<String> users) {
		JsonArray keyArr = new JsonArray();
		for (String userId : users) {
			JsonArray deviceKey = new JsonArray();
			deviceKey.add(new JsonPrimitive("PushDevice"));
			deviceKey.add(new JsonPrimitive(applicationId));
			deviceKey.add(new JsonPrimitive(userId));
			keyArr.add(deviceKey);
		}
		
		List<PushDevice> devicesList = db.view("pushworks" + "/" + "userid_view").keys(keyArr).reduce(false)
				.includeDocs(true).query(PushDevice.class);

		ArrayList<NotificationDevice> notificationDevices = new ArrayList<>();
		for (PushDevice device : devicesList) {
			notificationDevices.add(createNotificationDevice(device));
		}
		return notificationDevices;
	}
	

}
