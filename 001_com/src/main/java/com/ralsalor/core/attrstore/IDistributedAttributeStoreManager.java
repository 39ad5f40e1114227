package com.ralsalor.core.attrstore;

import java.io.IOException;

/**
 * An interface used to abstract the communications with the mechanism used to
 * save the distributed attribute store. Implementations include DB(JPA/Cloudant),
 * memory (for stand alone), session(for HTTP) and eXtreme Scale.
 */
public interface IDistributedAttributeStoreManager {

	/**
	 * Store a client AttributeStore (or null to remove the client's
	 * Attributes) in the attribute store
	 * 
	 * @param tenantId
	 * @param consumerId
	 * @param clientId
	 * @param newAttributes
	 * @throws IOException
	 */
	public void set(String tenantId, String consumerId, String clientId,
			AttributeStore newAttributes, Object nativeOldData) throws IOException;

	/**
	 * Retrieve a client's attributes from the attribute store
	 * 
	 * @param tenantId
	 * @param consumerId
	 * @param clientId
	 * @return The result holding the attribute store. If no attributes for
	 *         this client the attribute store in the result is null.
	 * @throws IOException
	 */
	public AttributeStoreGetResult get(String tenantId, String consumerId,
			String clientId) throws IOException;

	
	/**
	 * Delete the entire information of a specific tenant
	 * 
	 * @param tenantId
	 * @throws IOException 
	 */
	public void destroyTenant(String tenantId) throws IOException;
}
