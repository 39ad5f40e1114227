/*
 * Keeps client attribute stores in a HashMap owned by this instance, keyed by the
 * tenant-consumer-client key, so the data lasts only as long as the object. Every public method is
 * synchronized on the instance, and that is what guards the unsynchronized map. Arguments are
 * checked before the key is built. A tenant is destroyed by scanning for keys that begin with its
 * id and a hyphen.
 */
package com.ralsalor.core.attrstore;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LocalAttributeStoreManager implements IDistributedAttributeStoreManager {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(LocalAttributeStoreManager.class, RalsalorLogger.MessagesBundles.CORE);

	private Map<String,AttributeStore> data = new HashMap<String, AttributeStore>();
	
	@Override
	public synchronized void set(String tenantId, String consumerId, String clientId,
			AttributeStore newAttributes, Object nativeOldData) throws IOException {
		String methodName="set";
		logger.debug(methodName, "tenantId = " + tenantId + " consumerId = " + consumerId + " clientId = " + clientId +  " newAttributes = " + newAttributes);

		AttributeStoreUtils.checkArguments(tenantId, consumerId, clientId);
		
		String key = AttributeStoreUtils.getClientKey(tenantId, consumerId, clientId);

		// Null means delete; removing an absent key does nothing and logs null as the old value.
		if (null == newAttributes) {
			Object oldAttribute = data.remove(key);
			logger.debug(methodName, "Data on the key = " + key  + " was removed, old Attributes = " + oldAttribute);
		}
		else {
			data.put(key,  newAttributes);
			logger.debug(methodName, "The "+key+ " was set to " + newAttributes);
		}
	}

	@Override
	public synchronized AttributeStoreGetResult get(String tenantId, String consumerId,
                                       String clientId) throws IOException {
		String methodName="get";
		
		logger.debug(methodName,  "tenantId = " + tenantId + " consumerId = " + consumerId + " clientId = " + clientId);
		
		AttributeStoreUtils.checkArguments(tenantId, consumerId, clientId);
		
		String key = AttributeStoreUtils.getClientKey(tenantId, consumerId, clientId);

		AttributeStore storedAttributes = data.get(key);
		
		logger.debug(methodName, "key = " + key + " value = " + storedAttributes);
		
		return new AttributeStoreGetResult(storedAttributes, null);
	}


	@Override
	public synchronized void destroyTenant(String tenantId) throws IOException {
		String methodName="destroyTenant";
		
		logger.debug(methodName, "tenantId = " + tenantId);
		
		if (tenantId == null) {
			throw new IllegalArgumentException("tenant ID cannot be null");
		}
		// Removes through the iterator, so the map can shrink during the scan without a
		// ConcurrentModificationException.
		Iterator<Map.Entry<String,AttributeStore>> it = data.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,AttributeStore> item = it.next();
			// The trailing hyphen keeps tenant t1 from matching the keys of tenant t10, since
			// t10-... does not start with t1-.
			if (item.getKey().startsWith(tenantId + "-")) {
				it.remove();
			}
		}
	}

}
