package com.ralsalor.core.attrstore.db;

/**
 * Keeps the serialized attribute store of each tenant, consumer and client in a database.
 */
public interface IAttributeStoreDAO {

	/** The stored row, or null. */
	AttributeStoreEntity get(String tenantId, String consumerId, String clientId);

	void saveOrUpdate(String tenantId, String consumerId, String clientId, byte[] attributeStore, long expirationTime);

	void delete(String tenantId, String consumerId, String clientId);

	/** Deletes the rows that expired more than that many days ago. */
	void deleteStale(float stalePeriodDays);
}
