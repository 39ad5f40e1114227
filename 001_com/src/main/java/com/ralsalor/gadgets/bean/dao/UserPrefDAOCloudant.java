/*
 * Stores, finds and deletes user preference documents through a Cloudant connector that init
 * creates and that every other method needs. getUserPrefs matches documents on both appName and
 * userId and returns them keyed by preference key.
 */
package com.ralsalor.gadgets.bean.dao;

import com.ralsalor.database.CloudantConnector;
import com.ralsalor.database.CloudantConnector.CloudantQueryIndexOperation;
import com.ralsalor.database.CloudantConnector.IndexOperator;
import com.ralsalor.database.CloudantConnectorFactory;
import com.ralsalor.database.InitializableDAO;
import com.ralsalor.gadgets.bean.UserPref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cloudant variant: one document per preference, found by its index fields appName and userId.
 */
public class UserPrefDAOCloudant implements IUserPrefDAO, InitializableDAO {

	private CloudantConnector<UserPref> cloudantConnector;

	@Autowired
	private CloudantConnectorFactory factory;

	@Override
	public void init() {
		// No views are created here; lookups go through the index fields that UserPref declares.
		cloudantConnector = factory.createCloudantConnector(UserPref.class);
	}

	@Override
	public void store(UserPref userPref) {
		cloudantConnector.store(userPref);
	}

	@Override
	public Map<String, UserPref> getUserPrefs(String appName, String userId) {
		List<CloudantQueryIndexOperation> query = new ArrayList<CloudantQueryIndexOperation>();
		// Both conditions go into one query, so only documents that match both the application and
		// the user come back.
		query.add(new CloudantQueryIndexOperation(UserPref.IndexFields.appName.name(), IndexOperator.EQUAL_STRING, appName));
		query.add(new CloudantQueryIndexOperation(UserPref.IndexFields.userId.name(), IndexOperator.EQUAL_STRING, userId));
		Map<String, UserPref> userPrefs = new HashMap<String, UserPref>();
		for (UserPref userPref : cloudantConnector.queryIndex(query)) {
			// When two documents share a preference key, the one that comes later in the result
			// replaces the earlier one in the map.
			userPrefs.put(userPref.getPrefKey(), userPref);
		}
		return userPrefs;
	}

	@Override
	public void deleteUserPref(UserPref userPref) {
		// The preference carries the _id and _rev of the document it was read from.
		cloudantConnector.delete(userPref);
	}
}
