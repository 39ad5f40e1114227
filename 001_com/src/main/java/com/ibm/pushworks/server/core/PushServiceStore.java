/*
 * Abstract persistence layer for push resources. Subclasses implement create, update, delete,
 * query execution and the message-status reads and writes, while this class supplies the timestamp
 * and creation-mode bookkeeping to apply before writing, plus a single-result helper built on
 * getResult. A query is obtained from queryBuilder(find), filled in and built, and then passed
 * back to getResult, getSingleResult or getNumRows.
 */
package com.ibm.pushworks.server.core;

import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.common.Mode;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.entities.PushMessageStatus;
import com.ibm.pushworks.server.entities.PushResource;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.result.filter.ANDSearchFilter;
import com.ibm.pushworks.server.result.filter.PredicateBuilder;

import java.util.List;

public abstract class PushServiceStore {

	/**
	 * Created and last-updated time get the same ISO-8601 string, so a new resource starts with
	 * equal values; the creation mode defaults to API only when none was given.
	 */
	void prepareForCreate(PushResource doc) {
		String now = Utils.getCurrentTime_ISO8601();
		doc.setCreatedTime(now);
		doc.setLastUpdatedTime(now);
		if (doc.getCreatedMode() == null) {
			doc.setCreatedMode(Mode.API.toString());
		}
	}

	/**
	 * When the new document differs from the stored one, id, creation time and creation mode are
	 * copied from old so an update cannot change them; old must be non-null, as its getters are
	 * called whenever equals returns false. The last-updated time is refreshed in both cases.
	 */
	void prepareForUpdate(PushResource doc, PushResource old) {
		if (!doc.equals(old)) {
			doc.setId(old.getId());
			doc.setCreatedTime(old.getCreatedTime());
			doc.setCreatedMode(old.getCreatedMode());
		}
		doc.setLastUpdatedTime(Utils.getCurrentTime_ISO8601());
	}

	/**
	 * Common helper method
	 */
	public final <F, R> F getSingleResult(PushServiceQuery<F> query) {
		// Returns the first element, or null for a null or empty result; any further results are
		// dropped.
		List<F> results = getResult(query);
		return results != null && !results.isEmpty() ? results.get(0) : null;
	}

	// implemented by sub-classes
	public abstract void create(PushResource doc);

	public abstract <T> T update(T doc, T old);

	abstract <T> List<T> update(List<T> docs);

	abstract void delete(PushResource doc);

	public abstract void delete(List<PushResource> doc);

	public abstract <F> PushServiceQueryBuilder<F> queryBuilder(Class<F> find);

	public abstract <F> List<F> getResult(PushServiceQuery<F> query) throws PushWorksException;

	abstract <F> List<F> getResult(PushServiceQuery<F> query, long timeout, int startBookmark) throws PushWorksException;

	abstract <F> Long getNumRows(PushServiceQuery<F> query);

	abstract void clear();

	abstract void destroy();

	abstract boolean supportsAutoCascade();

	abstract PredicateBuilder createDevicePredicateBuilder(ANDSearchFilter filter);

	public abstract PredicateBuilder createTagPredicateBuilder(ANDSearchFilter filter);

	public abstract PredicateBuilder createSubscriptionPredicateBuilder(ANDSearchFilter filter);
	
	public abstract  List<PushMessageStatus> getMessageStatus(String appId, String messageId) ;
	
	public abstract  List<PushMessageStatus> getMessageStatus(String appId, String messageId, int status);
	
	public abstract  List<PushMessageStatus> getMessageByStatus(String appId, String messageId, int status, int batchNumber);
	
	public abstract Long getMessagesStatusCount(String appId, String messageId);
	
	public abstract void updateMessageStatus(String applicationId, String messageId, int status, Message messageObj);
	
	public abstract void manageMessageStatusDocs(PushResource doc,  List<PushResource> messageStatusDocsList);
}
