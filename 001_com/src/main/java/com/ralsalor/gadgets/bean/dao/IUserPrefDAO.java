/*
 * Declares storage, lookup keyed by application and user, and deletion of user preferences.
 */
package com.ralsalor.gadgets.bean.dao;

import com.ralsalor.gadgets.bean.UserPref;

import java.util.Map;

public interface IUserPrefDAO {
    final static String BEAN_ID = "userPrefDAO";

    void store(UserPref userPref);

    Map<String, UserPref> getUserPrefs(String appName, String userId);

    void deleteUserPref(UserPref userPref);
}
