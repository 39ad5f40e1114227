package com.ralsalor.database;

import com.cloudant.client.api.Database;
import com.cloudant.client.api.Search;
import com.cloudant.client.api.View;
import com.cloudant.client.api.model.SearchResult;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.util.RssBrokerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.lightcouch.CouchDbException;
import org.lightcouch.DesignDocument;
import org.lightcouch.DocumentConflictException;
import org.lightcouch.NoDocumentException;
import org.lightcouch.Response;

/**
 * Hides access to the current CloudantDatabase and exposes CRUD and some custom operations.
 *
 * @param <T> The POJO that define the type (and schema) of created connector.
 */
public class CloudantConnector<T> {
	/**
	 * Uses the runtime class, so subclasses log under their own name.
	 */
	protected final RalsalorServerLogger logger = new RalsalorServerLogger(this.getClass(), RalsalorLogger.MessagesBundles.CORE);

	public static final String CLOUDANT_DESIGN_DOC_PREFIX = "_design/";
	public static final String INDEX_DESIGN_DOC_NAME = "dao_index_design_doc";

	// Stats Views
	protected static final String STATS_OPERATION_VIEW_NAME = "stats_operation_view";
	// Value Views
	protected static final String CUSTOM_VALUE_OPERATION_VIEW_NAME = "custom_value_operation_view";

	// Doc Views
	protected static final String DOC_OPERATION_VIEW_NAME_PREFIX = "doc_operation_view_";

	// Stats
	protected static final String STATS_OP_DESIGN_DOC_NAME = "stats_operations_design_doc";
	// Custom
	protected static final String CUSTOM_VALUE_OP_DESIGN_DOC_NAME = "dao_custom_value_operations_design_doc";
	// Index
	protected static final String INDEX_NAME = "typeIndex";

	// Used for index search to replace special chars
	protected static final String[] CLOUDANT_ESCAPED_SEARCH_CHARS = new String[] { "+", "-", "&", "|", "!", "(", ")", "{", "}", "[", "]", "^", "\"", "~", "*", "?", ":", "\\", "/" };	
	/**
	 * Must stay the same length as CLOUDANT_ESCAPED_SEARCH_CHARS and aligned entry by entry, since
	 * replaceEach pairs them by position.
	 */
	protected static final String[] CLOUDANT_ESCAPED_SEARCH_CHARS_TO_REPLACE = new String[] { "\\+", "\\-", "\\&", "\\|", "\\!", "\\(", "\\)", "\\{", "\\}", "\\[", "\\]", "\\^", "\\\"", "\\~", "\\*", "\\?", "\\:", "\\\\", "\\/" };

	//Max amount of results to return from a cloudant DB query at a time, there is no total limit on how many results you can return 
	public static final int CLOUDANT_RESULT_LIMIT = 200;
	
	//Amount of retries for bulk operations
	private static final int AMOUNT_OF_RETRY_FOR_BULK = 3;

	public static final String CLOUDANT_JSON_ENTITY_TYPE = "mfpEntityType";
	public static final String CLOUDANT_JSON_ID = "_id";

	public static enum StatsViewOps {
		COUNT,
		SUM,
		MAX,
		MIN,
		SUM_SQUARED
	}

	public static enum DocViewOps {
		MAX,
		MIN
	}

	protected static final String CLOUDANT_STATS_OPERATION = "_stats";
	public static final String CLOUDANT_COUNT_OPERATION = "_count";

	protected Database getDb(){
		//Fetches a clientDB from BeanFactory if supplied, otherwise gets or creates it through the cloudantDatabaseFactory bean.
		if(RssBrokerUtils.getBeanFactory().containsBean("cloudantDb")){
			// A "cloudantDb" bean takes precedence over the factory. The lookup is repeated on
			// every call; nothing is cached here.
			return (Database) RssBrokerUtils.getBeanFactory().getBean("cloudantDb");
		} else {
			CloudantDatabaseFactory factory = (CloudantDatabaseFactory)RssBrokerUtils.getBeanFactory().getBean("cloudantDatabaseFactory");
			return factory.getOrCreateCloudantDatabase();
		}
	}


	/**
	 * The json to POJO mapper
	 */
	protected Gson internalGson = CloudantDatabaseFactory.createGsonBuilder().create();

	/**
	 * The POJO of the connector
	 */
	protected Class<T> type;
	/**
	 * The inner value should be equal type.getSimpleName().
	 */
	protected CloudantQueryIndexOperation typeQuery;	

	/**
	 * A query to the index with the type of the element. Should be added to each query to cloudant.
	 * @return the type query of this connector
	 */
	public CloudantQueryIndexOperation getTypeQuery(){
		return typeQuery;
	}

	protected CloudantConnector(){
	}

	/**
	 * Regular constructor. Should be used when generating {@link CloudantConnector} programmatically.
	 * 
	 * @param type The class of the POJO that is used to define the type (and schema) of the connector. Generic type should match.
	 */
	public CloudantConnector(Class<T> type){
		logger.debug("init","entering init");
		this.type = type;

		// Documents are matched by simple class name, so two classes with the same simple name in
		// different packages see each other's documents.
		typeQuery = new CloudantQueryIndexOperation(CLOUDANT_JSON_ENTITY_TYPE, IndexOperator.EQUAL_STRING, type.getSimpleName());
		
		logger.debug("init","Cloudant DB " + type.getSimpleName() + " loaded");
	}

	/**
	 * Generates a Map function string for map reduce design doc.
	 * @param field
	 * @return
	 */
	protected String generateValueMapFunctionString(String field){
		// Emits when the field is truthy or exactly 0, so zero values are aggregated while
		// missing, null, false and "" are skipped. Only documents whose mfpEntityType equals this
		// connector's simple class name are included.
		return String.format("function(doc) {if(((doc.%s) || (doc.%s===0)) && (doc.%s == \"%s\")){emit(doc.%s, doc.%s);}}", field, field, CLOUDANT_JSON_ENTITY_TYPE , type.getSimpleName(), field, field);
	}

	/**
	 * Generates a Doc function string for map reduce design doc
	 * @param field
	 * @return
	 */
	protected String generateDocMapFunctionString(String field){
		// Emits only the key with value 1, so documents are read through includeDocs rather than
		// from the value.
		return String.format("function(doc) {if(((doc.%s) || (doc.%s===0)) && (doc.%s == \"%s\")){emit(doc.%s, 1);}}", field, field, CLOUDANT_JSON_ENTITY_TYPE , type.getSimpleName(), field);
	}


	/**
	 * Generically creates a cloudant Design doc and uses internal cloudant to setup the design doc. Doesn't create the design doc it it already exists
	 * @param mapFunction
	 * @param reduceFunction
	 * @param designDocName
	 * @param viewName
	 */
	protected void createMapReduceDesignDoc(String mapFunction, String reduceFunction, String designDocName, String viewName){
		try{
			doCreateMapReduceDesignDoc(mapFunction, reduceFunction, designDocName, viewName);
		} catch(CouchDbException e){
			logger.debug("createMapReduceDesignDoc","Cannot create map reduce design doc: " + e.getMessage());
			// Two nodes may create the same design doc at once. A conflict therefore counts as
			// success, and it is detected only through the exception text containing "Conflict".
			if(e.getMessage().contains("Conflict")){
				logger.debug("createMapReduceDesignDoc","Design doc was already created, continuing.");
			} else {
				throw e;
			}
		}
	}

	private void  doCreateMapReduceDesignDoc(String mapFunction, String reduceFunction, String designDocName, String viewName){
		// An existing design doc is left untouched, so a changed map or reduce function has no
		// effect on a database that already has the doc.
		if(getDb().contains(designDocName)){
			return;
		}
		DesignDocumentMfp dd = new DesignDocumentMfp();
		Map<String, DesignDocument.MapReduce> views = new HashMap<String, DesignDocument.MapReduce>();
		DesignDocument.MapReduce mr = new DesignDocument.MapReduce();
		mr.setMap(mapFunction);
		mr.setReduce(reduceFunction);
		views.put(viewName, mr);
		dd.setViews(views);
		dd.setId(designDocName);
		Response res = getDb().design().synchronizeWithDb(dd);
		if(res.getError()!=null)
			throw new CloudantTransactionException("Cloudant error: "+res.getError());
	}

	/**
	 * Provides a view for aggregation operations on field for the doc.
	 * @param field The field that is being aggregated
	 */
	public void createStatsOperationView(String field){
		// For field "age" on class User the doc is "_design/stats_operations_design_doc_age_User".
		// queryStatsOperationView reads it without the "_design/" prefix.
		createMapReduceDesignDoc(generateValueMapFunctionString(field), CLOUDANT_STATS_OPERATION, CLOUDANT_DESIGN_DOC_PREFIX + STATS_OP_DESIGN_DOC_NAME + "_" + field + "_" + type.getSimpleName(), STATS_OPERATION_VIEW_NAME);
	}
	/**
	 * Queries the view created for a stats query of a field returned to the user.  Throws CloudantTransactionException if min or max
	 * operation has no related documents in db.
	 * @param operation Operation to query
	 * @param field field to consider in DB
	 * @return result of the count, sum, max, min or sum of squared of the field.
	 */
	public double queryStatsOperationView(StatsViewOps operation, String field){
		List<CloudantViewQueryResult> resList = getDb().view(STATS_OP_DESIGN_DOC_NAME + "_" + field + "_" + type.getSimpleName() + "/" + STATS_OPERATION_VIEW_NAME).query(CloudantViewQueryResult.class);
		CloudantStatsObject cso = null;
		// A reduce over the whole view yields at most one row. An empty view yields none and cso
		// stays null.
		if(0 < resList.size())
			cso = internalGson.fromJson(resList.get(0).getValue(), CloudantStatsObject.class);

		switch(operation){
		case COUNT:
			return cso==null ? 0 : cso.getCount();
		case SUM:
			return cso==null ? 0 : cso.getSum();
		// MAX and MIN have no neutral value for an empty view, so they throw, while COUNT, SUM and
		// SUM_SQUARED fall back to 0.
		case MAX:
			if(cso==null)
				throw new CloudantTransactionException("No documents to return max");
			return cso.getMax();
		case MIN:
			if(cso==null)
				throw new CloudantTransactionException("No documents to return min");
			return cso.getMin();
		case SUM_SQUARED:
			return cso==null ? 0 : cso.getSumSqr();
		default:
			throw new CloudantTransactionException(operation + " operation not supported");
		}

	}

	private String getCustomOpDesignDocName(String field, String opString){
		// For operation "total" on class User this gives
		// "dao_custom_value_operations_design_doc_custom_total_User".
		return CUSTOM_VALUE_OP_DESIGN_DOC_NAME + "_" + field + "_" + opString + "_" + type.getSimpleName();
	}
	
	/**
	 * Provides a view for aggregation operations on field for the doc.
	 * @param mapFunction mapfunction to set
	 * @param reduceFunction reduce function to set
	 * @param customOperationName name of operation that is perfomed
	 */
	public void createCustomValueOperationView(String mapFunction, String reduceFunction, String customOperationName){
		// Value field not currently used. Just hardcoding it for now
		createMapReduceDesignDoc(mapFunction, reduceFunction, CLOUDANT_DESIGN_DOC_PREFIX + getCustomOpDesignDocName("custom", customOperationName), CUSTOM_VALUE_OPERATION_VIEW_NAME);
	}

	/**
	 * Queries the view created for a custom value operation.
	 * @param customOperationName name of operation that is perfomed
	 * @return the first value of the view as an int, or 0 if the view has no rows.
	 */
	public int queryCustomValueOperationView(String customOperationName){
		List<CloudantViewQueryResult> cvqrList = getDb().view(getCustomOpDesignDocName("custom", customOperationName) + "/" + CUSTOM_VALUE_OPERATION_VIEW_NAME).query(CloudantViewQueryResult.class);
		if(cvqrList.isEmpty())
			return 0;
	
		// The reduced value must be a JSON number that fits in an int.
		return cvqrList.get(0).getValue().getAsInt();
	}

	private String buildDocViewPrefix(String field){
		// The prefix already ends in "_", so field "age" on User gives
		// "doc_operation_view__User_age", with a double underscore. The view itself is named after
		// the field.
		return DOC_OPERATION_VIEW_NAME_PREFIX + "_" + type.getSimpleName() + "_" + field;
	}

	private String buildDocViewName(String field){
		return buildDocViewPrefix(field) + "/" + field;
	}

	/**
	 * Provides a view for index operations on a field. Once the view has been created the map operation is stored in cloudant and does not
	 * need to be created again.
	 * @param field The field that is being indexed
	 */
	public void createDocOperationView(String field){
		// No reduce function makes this a map-only view, which is what allows includeDocs in
		// queryDocOperationView.
		createMapReduceDesignDoc(generateDocMapFunctionString(field), null, CLOUDANT_DESIGN_DOC_PREFIX + buildDocViewPrefix(field), field);
	}
	/**
	 * Queries the view created for a index query of a field returned to the user.
	 * @param operation The operation that is being done 
	 * @param field The field to be queried
	 * @return
	 */
	public List<T> queryDocOperationView(DocViewOps operation, String field){
		View queryView = getDb().view(buildDocViewName(field)).includeDocs(true);
		switch(operation){
		case MAX :
			// Keys are the field values, so descending with limit 1 returns the document with the
			// largest value. A tie yields only one of the tied documents.
			queryView = queryView.descending(true).limit(1);
			break;
		case MIN :
			queryView = queryView.descending(false).limit(1);
			break;
		default:
			break;
		}
		return queryView.query(type);
	}


	/**
	 * Does an AND query on the whole list of queries. Value inserted is taken based on the Index operation given.
	 * @param queryVals Query Vals defined by the CloudantQueryIndexOperation
	 * @return String query for cloudant search.
	 */
	public String buildQueryString(List<CloudantQueryIndexOperation> queryVals){
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for(CloudantQueryIndexOperation indexoperation : queryVals){
			sb.append(indexoperation.getQueryString());
			sb.append(" AND ");
		}
		// Drops the trailing " AND " (5 characters), so two operations give "((a:1) AND (b:2))".
		// The list must hold at least one entry: an empty list leaves "(" and a negative length
		// throws StringIndexOutOfBoundsException.
		sb.setLength(sb.length()-5);//Removes occurence of AND
		sb.append(")");

		return sb.toString();
	}

	/**
	 * Queries an indexed field with a search query with a bookmark. The search query is flexible, consult the docs about query syntax.
	 * @param queryString - The query as a string
	 * @param bookmark Bookmark value to pass for query.
	 * @return Response of the query (max amount of results defined by limit), based on resClass
	 */
	public <S> CloudantSearchResult<S> queryIndexWithBookmarkAndLimit(String queryString, String bookmark, int limit, Class<S> resClass){
		Search search = getDb().search(INDEX_DESIGN_DOC_NAME + "/" + INDEX_NAME);
		if(bookmark != null){
			search = search.bookmark(bookmark);
		}
		//Sort by document id
		SearchResult<S> res = search.sort("\"_id<string>\"").limit(limit).includeDocs(true).querySearchResult(queryString, resClass);
		
		List<com.cloudant.client.api.model.SearchResult<S>.SearchResultRows> srr = res.getRows();
		List<S> resList = new ArrayList<>();
		for(com.cloudant.client.api.model.SearchResult<S>.SearchResultRows row : srr){
			// getDoc is filled only because includeDocs(true) is set above.
			resList.add(row.getDoc());
		}

		return new CloudantSearchResult<S>(resList, res.getBookmark());
	}

	/**
	 * Queries an indexed field with a search query with a bookmark. The search query is flexible, consult the docs about query syntax.
	 * @param queryString The query as a string
	 * @param bookmark Bookmark value to pass for query.
	 * @return Response of {@link CloudantSearchResult} ({@link #CLOUDANT_RESULT_LIMIT} at a time)  .
	 */
	public CloudantSearchResult<T> queryIndexWithBookmark(String queryString, String bookmark){
		return queryIndexWithBookmarkAndLimit(queryString, bookmark, CLOUDANT_RESULT_LIMIT, type);
	}

	/**
	 * Queries an indexed field with a search query with a bookmark. The search query is flexible, consult the docs about query syntax.
	 * @param queryString The query as a string
	 * @param bookmark Bookmark value to pass for query.
	 * @return Response of {@link CloudantSearchResult} up to max amount of results defined in `limit`.  .
	 */
	public CloudantSearchResult<T> queryIndexWithBookmarkAndLimit(String queryString, String bookmark, int limit){
		return queryIndexWithBookmarkAndLimit(queryString, bookmark, limit, type);
	}


	/**
	 * Queries an indexed field with an AND query of the given values and a bookmark. The type query is added to queryVals.
	 * @param queryVals a list of query values 
	 * @param bookmark Bookmark value to pass for query.
	 * @return Response of {@link CloudantSearchResult} ({@link #CLOUDANT_RESULT_LIMIT} at a time).
	 */
	public CloudantSearchResult<T> queryIndexWithBookmark(List<CloudantQueryIndexOperation> queryVals, String bookmark){
		// The type query is appended to the caller's list. The list must be mutable, and it grows
		// by one entry on each call.
		queryVals.add(typeQuery);
		return queryIndexWithBookmarkAndLimit(buildQueryString(queryVals), bookmark, CLOUDANT_RESULT_LIMIT, type);
	}

	/**
	 * Queries an indexed field with an AND query of the given values, but no bookmark. The type query is added to queryVals.
	 * @param queryVals a list of query values 
	 * @return All matching documents.
	 */
	public List<T> queryIndex(List<CloudantQueryIndexOperation> queryVals){
		// Appends to the caller's list, as in queryIndexWithBookmark, so the same list must not be
		// relied on to stay unchanged.
		queryVals.add(typeQuery);
		return queryIndex(buildQueryString(queryVals));
	}

	/**
	 * Queries an indexed field with a search query, requesting more pages while a full page of results is returned.
	 * @param queryString AND query
	 * @param resClass class of object to return. Assumes matches queryString
	 * @return All results of the query, based on resClass
	 */
	public <S> List<S> queryIndex(String queryString, Class<S> resClass){
		CloudantSearchResult<S> res = queryIndexWithBookmarkAndLimit(queryString, null, CLOUDANT_RESULT_LIMIT, resClass);
		List<S> resList = res.getResList();
		// A full page means more may follow. A total that is an exact multiple of 200 costs one
		// extra request that returns an empty page. Later pages are appended to the first page's
		// list.
		while(res.getResList().size() == CLOUDANT_RESULT_LIMIT){
			res = queryIndexWithBookmarkAndLimit(queryString, res.getBookmark(), CLOUDANT_RESULT_LIMIT, resClass);
			resList.addAll(res.getResList());
		}

		return resList;
	}	
	
	/**
	 * Queries an indexed field with a search query, requesting more pages while a full page of results is returned.
	 * @param queryString AND query
	 * @return All results of the query, based the type of POJO
	 */
	public List<T> queryIndex(String queryString){
		return queryIndex(queryString, type);
	}

	public long queryIndexCount(String queryString){
		Search search = getDb().search(INDEX_DESIGN_DOC_NAME + "/" + INDEX_NAME);
		//Sort by document id
		SearchResult<JsonObject> res = search.sort("\"_id<string>\"").limit(1).includeDocs(false).querySearchResult(queryString, JsonObject.class);
		return res.getTotalRows();
	}

	public long queryIndexCount(List<CloudantQueryIndexOperation> queryVals){
		// Mutates the caller's list by adding the type query.
		queryVals.add(typeQuery);
		return queryIndexCount(buildQueryString(queryVals));
	}
	
	private List<SearchResult<CloudantViewQueryResult>.SearchResultGroups> queryIndexGroups(List<CloudantQueryIndexOperation> queryVals, String groupField, boolean isNumber, boolean includeDocs){
		
		// Unlike the other list-taking queries, null is accepted here and means only the type
		// filter.
		if(queryVals == null)
			queryVals = new ArrayList<>();
		queryVals.add(typeQuery);
		String queryString = buildQueryString(queryVals);
		
		Search search = getDb().search(INDEX_DESIGN_DOC_NAME + "/" + INDEX_NAME);
		
		
		
		// At most 200 groups are returned; any further groups are not counted.
		SearchResult<CloudantViewQueryResult> res = search.groupLimit(CLOUDANT_RESULT_LIMIT).groupField(groupField, isNumber).includeDocs(includeDocs).querySearchResult(queryString, CloudantViewQueryResult.class);
		return res.getGroups();
	}
	
	public Map<String, Long> queryIndexGroupedCount(List<CloudantQueryIndexOperation> queryVals, String groupField, boolean isNumber ){
		List<SearchResult<CloudantViewQueryResult>.SearchResultGroups> srg = queryIndexGroups(queryVals, groupField, isNumber, true);
		Map<String,Long> resMap = new HashMap<>();
		for(SearchResult<CloudantViewQueryResult>.SearchResultGroups group : srg){
			resMap.put(group.getBy(), group.getTotalRows());
		}
		return resMap;
	}

	/**
	 * Queries doc by Id. Returns null if no valid document is returned.
	 * @param id id to search for
	 * @return response of the query, based on the type of POJO. Null if no value with _id is found.
	 */
	public T queryId(String id){
		try{
			// A missing document becomes null instead of an exception. Other Cloudant errors still
			// propagate.
			return getDb().find(type, id);
		} catch(NoDocumentException ex){
			return null;
		}
	}

	/**
	 * Saves the value in cloudant.
	 * 
	 * @param element save the value in cloudant 
	 * @throws DocumentConflictException If element has _id field that exists in db, and currently has modifications in the system. The element should be first queried and then updated, 
	 * then saved if this exception type is thrown.
	 */
	public void store(T element) throws DocumentConflictException{
		com.cloudant.client.api.model.Response res = getDb().save(element);
		if(res.getError()!=null)
			throw new CloudantTransactionException("Cloudant error: "+res.getError());
	}

	/**
	 * Deletes the value with id and rev in Cloudant.
	 */
	public void delete(String id, String rev){
		com.cloudant.client.api.model.Response res = getDb().remove(id, rev);
		if(res.getError()!=null)
			throw new CloudantTransactionException("Cloudant error: "+res.getError());
	}

	/**
	 * Deletes the input value in Cloudant. Make sure to query
	 * the value before delete with {@link #queryId(java.lang.String)}.
	 */
	public void delete(T element){
		com.cloudant.client.api.model.Response res = getDb().remove(element);
		if(res.getError()!=null)
			throw new CloudantTransactionException("Cloudant error: "+res.getError());
	}

	/**
	 * Deletes the value in Cloudant. Throws IllegalArgumentException if no such entry exists or if
	 * multiple entries exist.
	 * 
	 * This function should only be used in very specific cases. Can cause data inconsistency.
	 */
	public void delete(List<CloudantQueryIndexOperation> queryVals){
		List<T> resList = queryIndex(queryVals);
		// Deletion happens only when the query matches exactly one document.
		if(resList.size()==0)
			throw new IllegalArgumentException("No documents for index vals");
		if(1 < resList.size())
			throw new IllegalArgumentException("Multiple documents for index vals");

		this.delete(resList.get(0));
	}

	public void update(T element){
		com.cloudant.client.api.model.Response res = getDb().update(element);
		if(res.getError()!=null)
			throw new CloudantTransactionException("Cloudant error: "+res.getError());
	}


	public void updateBulk(List<CloudantQueryIndexOperation> queryVals, CloudantBulkUpdateHelper<T> helper){
		boolean result = false;
		StringBuffer errorString = new StringBuffer();
		// Each attempt queries again so the bulk write carries fresh _rev values. Errors from
		// every attempt are appended, so the final message lists failures from all tries, not just
		// the last one.
		for(int i = 0 ; i < AMOUNT_OF_RETRY_FOR_BULK && result == false ; i++ ){
			List<T> listT = queryIndex(queryVals);
			// On a retry the helper runs again on documents that an earlier attempt may already
			// have saved. It must therefore set values rather than build on the old ones. Only the
			// list it returns is written.
			listT = helper.update(listT);
			// A bulk write is not atomic: each document gets its own response, so some may be
			// saved while others report a conflict.
			List<com.cloudant.client.api.model.Response> res = getDb().bulk(listT);
			result = true;
			for(com.cloudant.client.api.model.Response response :  res){
				if(response.getError() != null){
					result = false;
					errorString.append(response.getError()+ " ");
				}
			}
		}
		if(result == false)
			throw new CloudantTransactionException("Cloudant bulk update failed: "+errorString.toString());
	}

	/**
	 * Bulk deletes documents by index and "_rev". This ensures that only the documents seen by a query will bet deleted, and prevents
	 * getting {@link DocumentConflictException} before completion. 
	 * 
	 * Note that, as Cloudant says, if another client deletes one of objects by this query before the removal process occurs, you won't know
	 * this and will end up deleting 1 less element then you expect.
	 * 
	 * @param queryVals Values to delete in bulk.
	 * Throws CloudantTransactionException if some delete operations still fail after all retries.
	 */
	public void deleteBulkByIndex(List<CloudantQueryIndexOperation> queryVals){
		boolean result = false;
		StringBuffer errorString = new StringBuffer();
		for(int i = 0 ; i < AMOUNT_OF_RETRY_FOR_BULK && result == false ; i++ ){
			//Mark each queried document with "_deleted" so a conflict only affects that document
			List<T> list = queryIndex(queryVals);
			List<JsonObject> toDeleteList = new ArrayList<>();
			for(T el : list){
				// The serialized document keeps the _id and _rev seen by the query. Adding
				// "_deleted" turns it into a deletion of that revision, and a document changed
				// since the query fails alone. Documents deleted by an earlier attempt no longer
				// match on retry.
				JsonObject elJson = internalGson.toJsonTree(el).getAsJsonObject();
				elJson.addProperty("_deleted", true);
				toDeleteList.add(elJson);
			}
			//Do bulk remove from the list
			List<com.cloudant.client.api.model.Response> listRes = getDb().bulk(toDeleteList);
			result = true;
			for(com.cloudant.client.api.model.Response res : listRes){
				if(res.getError() != null) {
					result = false;
					errorString.append(res.getError() + " ");
				}
			}
		}
		if(result == false)
			throw new CloudantTransactionException("Cloudant bulk delete failed: "+errorString.toString());
	}

	//Helper stat object. Converted from Json of JsonObject
	@SuppressWarnings("unused")
	private static class CloudantViewQueryResult{
		private JsonElement value;

		public JsonElement getValue() {
			return value;
		}
	}

	//Helper stat object. Converted from Json of JsonObject.
	@SuppressWarnings("unused")
	private static class CloudantStatsObject{
		/**
		 * Field names match the keys of the built-in _stats reduce output so Gson can fill them by
		 * reflection.
		 */
		private double sum;
		private double count;
		private double min;
		private double max;
		private double sumsqr;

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

	/**
	 * A POJO that represents the return of a search query from Cloudant 
	 *
	 * @param <S> The POJO that define the type of created search result
	 */
	public static class CloudantSearchResult<S>{
		private List<S> resList;
		private String bookmark;

		public CloudantSearchResult(List<S> resList, String bookmark){
			this.resList = resList;
			this.bookmark = bookmark;
		}

		/**
		 * @return A list of the values returned from the DB.
		 */
		public List<S> getResList() {
			return resList;
		}
		/**
		 * @return The cursor value to request more results from DB.
		 */
		public String getBookmark() {
			return bookmark;
		}

	}

	/**
	 * Enum with supported index operations
	 */
	public static enum IndexOperator{
		EQUAL_STRING("(%s:\"%s\")"),
		EQUAL_NUMBER_BOOLEAN("(%s:%s)"),
		/**
		 * A square bracket is an inclusive bound and a curly brace an exclusive one. LESS_THAN on
		 * age 30 gives (age:[-Infinity TO 30}).
		 */
		LESS_THAN("(%s:[-Infinity TO %s})"),
		LESS_THAN_EQUAL("(%s:[-Infinity TO %s])"),
		GREATER_THAN("(%s:{%s TO Infinity])"),
		GREATER_THAN_EQUAL("(%s:[%s TO Infinity])"),
		//fuzzy match
		LIKE("(%s:%s~)"),
		//prefix match
		SUB_STRING("(%s:%s*)");

		private String formatStr;

		private IndexOperator(String formatStr){
			this.formatStr = formatStr;
		}

		/**
		 * Gets the formatted String equivalent to the IndexOperation of Cloudant, with special chars of val escaped.
		 * @param indexName
		 * @param val
		 * @return
		 */
		public String getFormatString(String indexName, String val){
			// replaceEach makes a single pass, so the backslashes it inserts are not escaped
			// again. For example "a-b" becomes "a\-b", and EQUAL_STRING on "name" then gives
			// (name:"a\-b").
			String encodedVal = StringUtils.replaceEach(val, CLOUDANT_ESCAPED_SEARCH_CHARS, CLOUDANT_ESCAPED_SEARCH_CHARS_TO_REPLACE);
			return String.format(formatStr,indexName, encodedVal);
		}


	}

	/**
	 * An input representation of the Index operation.
	 */
	public static class CloudantQueryIndexOperation{
		/**
		 * Index field to check
		 */
		public String indexField;
		/**
		 * Value for index
		 */
		public String val;
		/**
		 * The operation used for the query
		 */
		public IndexOperator operation;
		public String queryString;
		/**
		 * Helper constructor for inner fields.
		 * @param indexField
		 * @param operation
		 * @param val
		 */
		public CloudantQueryIndexOperation(String indexField, IndexOperator operation, String val){
			this.indexField = indexField;
			this.val = val;
			this.operation = operation;
		}

		/**
		 * @return A formated string for CloudantQuery based on the Index Operation passed to constructor.
		 */
		public String getQueryString() {
			return operation.getFormatString(indexField, val);
		}
	}



}
