/*
 * Stores, reads and deletes USER_PREF rows through Spring's JPA template. Each write runs inside a
 * transaction with REQUIRED propagation, which joins a current transaction or starts a new one.
 * Reads run the named query by application and user and return the rows keyed by preference key.
 */
package com.ralsalor.gadgets.bean.dao;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.bean.UserPref;
import com.ralsalor.server.database.api.JpaDaoHelper;

import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.orm.jpa.support.JpaDaoSupport;

/**
 * JPA variant: one USER_PREF row per preference.
 */
public class UserPrefDAOJpa extends JpaDaoSupport implements IUserPrefDAO {

	@Override
	public void store(final UserPref userPref) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
			@Override
			public Void run() {
				getJpaTemplate().persist(userPref);
				return null;
			}
		});
	}

	@Override
	public Map<String, UserPref> getUserPrefs(String appName, String userId) {
		// The arguments go in the order of the query's ?1 and ?2 parameters.
		List<UserPref> found = JpaDaoHelper.executeQuery(getJpaTemplate(), UserPref.QUERY_GET_USER_PREFS, appName, userId);
		Map<String, UserPref> userPrefs = new HashMap<String, UserPref>();
		for (UserPref userPref : found) {
			// When keys repeat, the map keeps the row that comes last in the query result.
			userPrefs.put(userPref.getPrefKey(), userPref);
		}
		return userPrefs;
	}

	@Override
	public void deleteUserPref(final UserPref userPref) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
			@Override
			public Void run() {
				// JPA remove needs an entity managed by the current persistence context.
				getJpaTemplate().remove(getJpaTemplate().merge(userPref));
				return null;
			}
		});
	}
}
