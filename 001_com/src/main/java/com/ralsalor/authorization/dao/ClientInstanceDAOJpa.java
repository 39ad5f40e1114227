/*
 * Keeps the same ClientInstance contract over JPA, with a Guava loading cache in front of a named
 * query. storeOrUpdate validates the instance and then saves it inside
 * RssBrokerUtils.doInTransaction with TransactionPropagation.REQUIRED. On update it first loads
 * the stored row and merges the new fields into it. The cache is refreshed only with what the
 * transaction returns, and a lookup for an unknown id yields null.
 */
package com.ralsalor.authorization.dao;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.server.database.api.JpaDaoHelper;

import java.security.PrivilegedAction;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.springframework.orm.jpa.support.JpaDaoSupport;

public class ClientInstanceDAOJpa extends JpaDaoSupport implements IClientInstanceDAO{
	
	/**
	 * Expiry and size limit are the interface constants: 30 minutes after write, and 20000
	 * entries.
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
	public void store(final ClientInstance clientInstance) {
		storeOrUpdate(clientInstance, false);
	}

	@Override
	public void storeOrUpdate(final ClientInstance clientInstance, final boolean shouldUpdate) {
		// Validation runs for both the insert and the update path, before any transaction work.
		clientInstance.validate();
		ClientInstance storedClient = RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<ClientInstance>() {
			@Override
			public ClientInstance run() {
				// Without shouldUpdate, the caller's object itself is saved.
				ClientInstance clientToStore = clientInstance;
				if (shouldUpdate) {
					// A null result means no row exists for the client id, and the whole call
					// fails with RuntimeException.
					clientToStore = update(clientInstance);
					if (clientToStore == null) {
						throw new RuntimeException("Client instance can not be updated due to a ClientNotFoundException");
					}
				}
				// On the update path this saves the loaded entity carrying the merged fields, not
				// the caller's object.
				JpaDaoHelper.saveOrUpdate(getJpaTemplate(), clientToStore);
				return clientToStore;
			}
			
			private ClientInstance update(ClientInstance clientInstance){
				ClientInstance clientToUpdate;
				try {
					// The load runs inside the same transaction as the save that follows it.
					clientToUpdate = loadClientInstance(clientInstance.getClientId());
					clientToUpdate.setAllFields(clientInstance);
				} catch (ClientNotFoundException e) {
					clientToUpdate = null;
				}
				return clientToUpdate;
			}
		});
		// Cached only once doInTransaction has returned, so a failed save, or a failed commit of a
		// transaction begun here, leaves the cache as it was.
		cache.put(storedClient.getClientId(), storedClient);
	}

	@Override
	public ClientInstance getClientInstance(String clientId) {
		try {
			return cache.get(clientId);
		} catch (ExecutionException e) {
			// The loader's only checked exception is ClientNotFoundException, so in practice a
			// null here means the id has no row.
			return null;
		}
	}

	@Override
	public ClientInstance loadClientInstanceFromDB(String clientId) throws ClientNotFoundException {
		ClientInstance clientInstanceRet = loadClientInstance(clientId);
		cache.put(clientInstanceRet.getClientId(), clientInstanceRet);
		return clientInstanceRet;
	}

	private ClientInstance loadClientInstance(String clientId) throws ClientNotFoundException {
		List<ClientInstance> ret = JpaDaoHelper.executeQuery(getJpaTemplate(), "ClientInstance.getByClientId", clientId);
		// An empty result list means the client is unknown; when several rows match, only the
		// first is returned.
		if(ret.size() == 0){
			throw new ClientNotFoundException();
		}
		return ret.get(0);
	}

}
