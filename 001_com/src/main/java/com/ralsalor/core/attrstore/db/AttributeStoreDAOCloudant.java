/*
 * Persists each client's serialized attribute store as a Cloudant document, with the bytes
 * Base64-encoded next to an expiration time. init must run before any other method because it
 * creates the connector they all use. Writes and deletes read the current document first and, on a
 * conflict or database error, repeat the whole read and write once. After a second failure,
 * saveOrUpdate logs the error while delete rethrows it. deleteStale removes documents whose
 * expiration is older than now minus the given number of days.
 */
package com.ralsalor.core.attrstore.db;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.attrstore.AttributeStoreUtils;
import com.ralsalor.database.CloudantConnector;
import com.ralsalor.database.CloudantConnectorFactory;
import com.ralsalor.database.InitializableDAO;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.lightcouch.CouchDbException;
import org.lightcouch.DocumentConflictException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class is the Cloudant implementation of the {@link IAttributeStoreDAO}.
 * It is responsible for managing the persistent storage of session attributes
 * between requests.
 */
public class AttributeStoreDAOCloudant implements IAttributeStoreDAO, InitializableDAO {

	public static final String BEAN_ID = "attributeStoreDAOCloudant";

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AttributeStoreDAOJpa.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Null until init runs.
	 */
	private CloudantConnector<AttributeStoreEntity> cloudantConnector;
	@Autowired
	private CloudantConnectorFactory factory;

	@Override
	public AttributeStoreEntity get(String tenantId, String consumerId, String clientId) {
		return cloudantConnector.queryId(AttributeStoreUtils.getCloudantId(tenantId, consumerId, clientId));
	}

	@Override
	public void saveOrUpdate(String tenantId, String consumerId, String clientId, byte[] attributeStore, long expirationTime) {
		// A failure that survives the retry is logged here and not passed to the caller.
		try {
			saveOrUpdateWithRetry(tenantId, consumerId, clientId, attributeStore, expirationTime, true);
		} catch (CouchDbException e) {
			logger.error("saveOrUpdate", Messages.logger.cloudant_storeOrUpdate_error, e.getMessage());
		}
	}

	@Override
	public void delete(String tenantId, String consumerId, String clientId) {
		try {
			deleteWithRetry(tenantId, consumerId, clientId, true);
		} catch (DocumentConflictException e) {
			logger.error("delete", Messages.logger.cloudant_delete_error, e.getMessage());
			// Rethrows with the same message after logging, so delete failures reach the caller,
			// unlike saveOrUpdate failures.
			throw new DocumentConflictException(e.getMessage());
		}
	}

	private void deleteWithRetry(String tenantId, String consumerId, String clientId, boolean retry) throws DocumentConflictException {
		// Re-reading on each attempt means the retry works on the document as it stands now; a
		// document that is not found counts as already deleted.
		AttributeStoreEntity entity = get(tenantId, consumerId, clientId);
		if (entity != null) {
			try {
				cloudantConnector.delete(entity);
			} catch (DocumentConflictException e) {
				// retry is true only on the first call, so at most two delete attempts are made.
				if (!retry) {
					throw new DocumentConflictException("Unable to delete Document: " + AttributeStoreUtils.getClientKey(tenantId, consumerId, clientId) + "reason: "
							+ e.getMessage());
				}
				deleteWithRetry(tenantId, consumerId, clientId, false);
			}
		}
	}

	private void saveOrUpdateWithRetry(String tenantId, String consumerId, String clientId, byte[] attributeStore, long expirationTime, boolean retry)
			throws CouchDbException {
		AttributeStoreEntity oldEntity = get(tenantId, consumerId, clientId);
		// The document field holds the payload as a Base64 string.
		String attributeStoreBase64 = Base64.encodeBase64String(attributeStore);
		try {
			// No document yet means a new one is stored; otherwise the fetched document gets the
			// new payload and expiration and is updated.
			if (oldEntity == null) {
				cloudantConnector.store(new AttributeStoreEntity(tenantId, consumerId, clientId, attributeStoreBase64, expirationTime));
			} else {
				oldEntity.setExpiration(expirationTime);
				oldEntity.setSerializedBase64AttributeStore(attributeStoreBase64);
				cloudantConnector.update(oldEntity);
			}
		} catch (CouchDbException e) {
			if (!retry) {
				throw new CouchDbException("Unable to StoreOrUpdate Document: "
						+ AttributeStoreUtils.getClientKey(tenantId, consumerId, clientId) + "reason: " + e.getMessage());
			}
			// The retry repeats the lookup, so a document created or changed meanwhile is found
			// and updated rather than stored a second time.
			saveOrUpdateWithRetry(tenantId, consumerId, clientId, attributeStore, expirationTime, false);
		}
	}

	@Override
	public void init() {
		cloudantConnector = factory.createCloudantConnector(AttributeStoreEntity.class);
	}

	@Override
	public void deleteStale(final float timeToLiveInDays) {
		// Days become milliseconds in float arithmetic and are then truncated: 0.5 days gives
		// 43,200,000.
		long timeToLiveInMillis = (long) (timeToLiveInDays * 24 * 60 * 60 * 1000);
		List<CloudantConnector.CloudantQueryIndexOperation> queryVals = new ArrayList<CloudantConnector.CloudantQueryIndexOperation>();
		// Selects documents whose expiration is below now minus the TTL; the cutoff is passed as a
		// decimal string.
		queryVals.add(new CloudantConnector.CloudantQueryIndexOperation(AttributeStoreEntity.IndexFields.EXPIRATION_TIME.toString(), CloudantConnector.IndexOperator.LESS_THAN, Long.toString(System.currentTimeMillis()- timeToLiveInMillis)));
		
		cloudantConnector.deleteBulkByIndex(queryVals);
	}

}
