package com.ralsalor.core.clustering;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.bean.AdapterSynchronizationData;
import com.ralsalor.gadgets.bean.ApplicationSynchronizationData;

import java.security.PrivilegedAction;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.orm.jpa.support.JpaDaoSupport;

/**
 * The store of the adapter and application deployables in the database, from which every server
 * of a cluster brings its files in step. Each deployable is kept once under its key, with its hash.
 */
public class ClusterSynchronizationDAO extends JpaDaoSupport {

	public static final String BEAN_ID = "clusterSynchronizationDataDAO";

	public static ClusterSynchronizationDAO get() {
		return (ClusterSynchronizationDAO) RssBrokerUtils.getBeanFactory().getBean(BEAN_ID);
	}

	public AdapterSynchronizationData findAdapterSynchronizationData(String key) {
		return findFirst(AdapterSynchronizationData.QUERY_GET_BY_DEPLOYABLE_KEY, key);
	}

	public ApplicationSynchronizationData findApplicationSynchronizationData(String key) {
		return findFirst(ApplicationSynchronizationData.QUERY_GET_BY_DEPLOYABLE_KEY, key);
	}

	public void store(AdapterSynchronizationData data) {
		store(data, data.getId());
	}

	public void store(ApplicationSynchronizationData data) {
		store(data, data.getId());
	}

	public void deleteAdapterSynchronizationData(String key) {
		delete(findAdapterSynchronizationData(key));
	}

	public void deleteApplicationSynchronizationData(String key) {
		delete(findApplicationSynchronizationData(key));
	}

	/**
	 * @return the hash of every stored adapter, by key
	 */
	public Map<String, String> getAllAdaptersKeysAndHash() {
		Map<String, String> keysAndHash = new HashMap<String, String>();
		for (AdapterSynchronizationData data : this.<AdapterSynchronizationData> findAll(AdapterSynchronizationData.QUERY_GET_ALL)) {
			keysAndHash.put(data.getDeployableKey(), data.getDeployableHash());
		}
		return keysAndHash;
	}

	/**
	 * @return the hash of every stored application, by key
	 */
	public Map<String, String> getAllAppsKeysAndHash() {
		Map<String, String> keysAndHash = new HashMap<String, String>();
		for (ApplicationSynchronizationData data : this.<ApplicationSynchronizationData> findAll(ApplicationSynchronizationData.QUERY_GET_ALL)) {
			keysAndHash.put(data.getDeployableKey(), data.getDeployableHash());
		}
		return keysAndHash;
	}

	/**
	 * Records that the application stored under the key was changed now.
	 */
	public void updateAppSyncTimestamp(String key) {
		ApplicationSynchronizationData data = findApplicationSynchronizationData(key);
		if (data != null) {
			data.setLastUpdateTime(new Date());
			store(data);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> findAll(String queryName, Object... params) {
		return getJpaTemplate().findByNamedQuery(queryName, params);
	}

	private <T> T findFirst(String queryName, String key) {
		List<T> found = findAll(queryName, key);
		return found.isEmpty() ? null : found.get(0);
	}

	private void store(Object data, Long id) {
		if (id == null) {
			getJpaTemplate().persist(data);
		} else {
			getJpaTemplate().merge(data);
		}
	}

	/** In a transaction, where the merged copy is managed and can be removed. */
	private void delete(final Object data) {
		if (data != null) {
			RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
				public Void run() {
					getJpaTemplate().remove(getJpaTemplate().merge(data));
					return null;
				}
			});
		}
	}
}
