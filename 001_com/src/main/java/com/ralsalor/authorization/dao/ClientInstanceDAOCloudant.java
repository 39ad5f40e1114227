/*
 * Keeps ClientInstance records in a Cloudant store behind a Guava loading cache keyed by client
 * id. Reads go through the cache, whose loader queries the connector by an id built from the
 * client id, and a missing record comes back to the caller as null. Writes reach the store first
 * and go into the cache only after the store call returns. The connector is created in init from
 * the factory given to setFactory, so setFactory and then init must run before any read or write
 * that reaches the database.
 */
package com.ralsalor.authorization.dao;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.database.CloudantConnector;
import com.ralsalor.database.CloudantConnectorFactory;
import com.ralsalor.database.InitializableDAO;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.lightcouch.DocumentConflictException;
import org.springframework.beans.factory.annotation.Autowired;

public class ClientInstanceDAOCloudant implements IClientInstanceDAO, InitializableDAO{
	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(ClientInstanceDAOCloudant.class, RalsalorLogger.MessagesBundles.CORE);
	
	/**
	 * Null until init runs; every database call goes through it.
	 */
	private CloudantConnector<ClientInstance> cloudantConnector;
	
	private CloudantConnectorFactory factory;
	
	/**
	 * Entries expire 30 minutes after being written and the cache holds at most 20000 of them. A
	 * ClientNotFoundException from the loader is not cached, so a later get for the same id
	 * queries the store again.
	 */
	protected LoadingCache<String, ClientInstance> cache = CacheBuilder.newBuilder()
			.expireAfterWrite(IClientInstanceDAO.CACHE_EXPIRATION_TIME_MINUTES, TimeUnit.MINUTES)
			.maximumSize(IClientInstanceDAO.CACHE_MAXIMUM_SIZE).build(new CacheLoader<String, ClientInstance>() {
				@Override
				public ClientInstance load(String clientId) throws ClientNotFoundException {
					return loadClientInstance(clientId);
				}
			});

	@Override
	public ClientInstance getClientInstance(final String clientId) {
		logger.debug("getClientInstance", "entering getClientInstance");
		try {
			return cache.get(clientId);
		} catch (ExecutionException e) {
			// Guava wraps the loader's checked ClientNotFoundException in ExecutionException. The
			// exact class is compared, so a subclass of ClientNotFoundException would take the
			// error path instead of returning null.
			if (e.getCause().getClass() == ClientNotFoundException.class) {
				return null;
			}
			logger.error(e, "getClientInstance",
					Messages.logger.cloudant_operation_unchecked_exception, "Get");
			// Any other cause is logged and rethrown unchecked, wrapped around the
			// ExecutionException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void store(ClientInstance clientInstance) {
		storeOrUpdate(clientInstance, false);
	}

	@Override
	public void storeOrUpdate(ClientInstance clientInstance, boolean shouldUpdate) {
		// false inserts a new document and validates it first; true hands over to update, which
		// does not call validate.
		if (!shouldUpdate) {
			final String method = "store";
			logger.debug(method, "Entering store method");
			clientInstance.validate();
			try {
				cloudantConnector.store(clientInstance);
				// The cache is written only after the store succeeds, so a
				// DocumentConflictException leaves the cached entry unchanged.
				cache.put(clientInstance.getClientId(), clientInstance);
			} catch (DocumentConflictException e) {
				logger.error(method, Messages.logger.cloudant_store_error, "Document for clientId "
						+ clientInstance.getClientId() + " can not be stored, bad _rev");
				throw new RuntimeException("Client instance can not be stored", e);
			}
		} else {
			update(clientInstance);
		}
	}
	
	/**
	 * update client instance in DB
	 * 
	 * @param clientInstance
	 */
	private void update(ClientInstance clientInstance) {
		ClientInstance oldClient = new ClientInstance();
		try {
			// Reads the stored copy directly through the connector, bypassing the cache, and
			// copies the caller's fields onto it. The loaded object, not the argument, is the one
			// written and cached.
			oldClient = loadClientInstance(clientInstance.getClientId());
			oldClient.setAllFields(clientInstance);
			cloudantConnector.update(oldClient);
			cache.put(oldClient.getClientId(), oldClient);
		} catch (Exception ex) {
			// Every failure ends here, including ClientNotFoundException for an id that was never
			// stored, and it is rethrown as RuntimeException.
			logger.error("update", Messages.logger.cloudant_store_error, "Document for clientId " + clientInstance.getClientId() + " can not be updated, bad _rev");
			throw new RuntimeException("Client instance can not be updated", ex);
		}
	}
	
	@Override
	public ClientInstance loadClientInstanceFromDB(String clientId) throws ClientNotFoundException {
		// Always goes to the store and then overwrites the cached entry with the fresh result.
		ClientInstance res = loadClientInstance(clientId);
		cache.put(res.getClientId(), res);
		return res;
	}
	
	private ClientInstance loadClientInstance (String clientId) throws ClientNotFoundException {
		// The document id is derived from the client id by ClientInstance.buildId; a null result
		// means no such client.
		ClientInstance res = cloudantConnector.queryId(ClientInstance.buildId(clientId));
		if (res == null) throw new ClientNotFoundException();
		return res;
	}
	
	@Override
	public void init() {
		cloudantConnector = factory.createCloudantConnector(ClientInstance.class);
	}

	@Autowired
	protected void setFactory(CloudantConnectorFactory factory) {
		this.factory = factory;
	}

}
