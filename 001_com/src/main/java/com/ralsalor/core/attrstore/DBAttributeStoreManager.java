/*
 * Stores each client's AttributeStore through a DAO taken from the bean factory, saving the
 * Java-serialized bytes with the latest expiry time. get returns the DAO entity as native storage
 * next to the decoded store, and set expects that same entity back so it can skip a save when
 * nothing changed; a null store means delete.
 */
package com.ralsalor.core.attrstore;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.attrstore.db.AttributeStoreEntity;
import com.ralsalor.core.attrstore.db.IAttributeStoreDAO;
import com.ralsalor.core.util.RssBrokerUtils;

import java.io.IOException;

public class DBAttributeStoreManager implements IDistributedAttributeStoreManager {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(DBAttributeStoreManager.class, RalsalorLogger.MessagesBundles.CORE);

	private IAttributeStoreDAO attributeStoreDAO;

	public DBAttributeStoreManager() {
		attributeStoreDAO = (IAttributeStoreDAO) RssBrokerUtils.getBeanFactory().getBean("attributeStoreDAO");
	}

	@Override
	public void set(final String tenantId, final String consumerId, final String clientId, final AttributeStore newAttributes, final Object nativeOldData) throws IOException {
		final String MN = "set";
		logger.debug(MN, "tenantId = " + tenantId + " consumerId = " + consumerId + " clientId = " + clientId + " newAttributes = " + newAttributes);
		// Arguments are checked before the key is built, so a null consumer or client id throws
		// IllegalArgumentException while a null tenant is passed on.
		AttributeStoreUtils.checkArguments(tenantId, consumerId, clientId);
		String key = AttributeStoreUtils.getClientKey(tenantId, consumerId, clientId);
		if (null == newAttributes) { // user wants to remove the data from the store
			attributeStoreDAO.delete(tenantId, consumerId, clientId);
			logger.debug(MN, "Data on the key = " + key + " was removed");
		} else {
			logger.debug(MN, "Setting key " + key + " to " + newAttributes.toString());
			
			// The new store is serialized up front because these bytes are what saveOrUpdate
			// writes.
			byte[] newSerialized = AttributeStoreUtils.serialize(newAttributes);
			boolean needToSave = false;
			if (nativeOldData == null) {
				needToSave = true;
			} else {
				// The cast relies on the native data coming from this class's get; the String kept
				// by the grid-based managers would throw ClassCastException here.
				AttributeStoreEntity oldData = (AttributeStoreEntity) nativeOldData;
				byte[] oldSerialized = oldData.getSerializedAttributeStore();
				AttributeStore oldAttributes = null;
				try {
					oldAttributes = AttributeStoreUtils.deSerialize(oldSerialized);
				} catch (Exception e) {
					logger.debug(MN, "error during deserialization of old seriaized data for compare: " + e.getMessage());
				}
				// If the old bytes could not be decoded, oldAttributes is still null and the
				// comparison returns false, so the new data overwrites the unreadable record.
				if (AttributeStoreUtils.compareAttributeStores(newAttributes, oldAttributes)) {
					// attributes not changed, not need to save
					needToSave = false;
				} else {
					needToSave = true;
				}
			}
			if (needToSave) {
				attributeStoreDAO.saveOrUpdate(tenantId, consumerId, clientId, newSerialized, newAttributes.getExpirationTime());
			} else {
				logger.debug(MN, "Not saving because the data hasn't changed. ClientID: " + clientId);
			}
		}
	}

	@Override
	public AttributeStoreGetResult get(final String tenantId, final String consumerId, final String clientId) throws IOException {
		final String MN = "get";
		logger.debug(MN, "tenantId = " + tenantId + " consumerId = " + consumerId + " clientId = " + clientId);
		AttributeStoreUtils.checkArguments(tenantId, consumerId, clientId);
		String key = AttributeStoreUtils.getClientKey(tenantId, consumerId, clientId);
		AttributeStoreEntity storedAttributes = attributeStoreDAO.get(tenantId, consumerId, clientId);
		
		if (storedAttributes == null) {
			logger.debug(MN, "key = " + key + " value is null");
			return null;
		}
		AttributeStore attributeStore = null;
		try {
			// An entry that cannot be decoded is deleted and treated as absent, so the next set
			// writes a fresh record; null is returned here, not a result holding a null store.
			attributeStore = AttributeStoreUtils.deSerialize(storedAttributes.getSerializedAttributeStore());
		} catch (Exception e) {
			attributeStoreDAO.delete(tenantId, consumerId, clientId);
			logger.debug(MN, "key " + key + " was deleted due to an error during deserialization: " + e.getMessage());
			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(MN, "key = " + key + " value = " + attributeStore.toString());
		}
		return new AttributeStoreGetResult(attributeStore, storedAttributes);
	}

	@Override
	public void destroyTenant(String tenantId) throws IOException {
	}
}
