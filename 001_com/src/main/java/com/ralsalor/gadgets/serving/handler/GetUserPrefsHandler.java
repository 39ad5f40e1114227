/*
 * Serves the calling user's stored preferences for the current application environment as a flat
 * JSON object of key to value strings. doPost logs the activity and writes whatever
 * getJSONResponse builds. getJSONResponse takes nothing from the parameters map, so it can be
 * called without any request body.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.bean.UserPref;
import com.ralsalor.gadgets.bean.dao.IUserPrefDAO;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetUserPrefsHandler extends APIMethodHandler {

	@Override	
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {
		logGadgetActivity(info, "getuserprefs");
		JSONObject json = getJSONResponse(getParameters(req), info);
		setJSONResponse(req, json); 
	}
	
	@Override
	public JSONObject getJSONResponse(Map<String, String> parameters, GadgetAPIRequestCoder.GadgetRequestInfo info) {
		RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(info);
		// The user comes from the authenticated realm identity, never from a request parameter.
		String userId = GadgetUtils.getAuthService().getUserRealmIdentity().name;
		JSONObject jsonObject = new JSONObject();
		IUserPrefDAO userPrefsDao = (IUserPrefDAO) RssBrokerUtils.getBeanFactory().getBean("userPrefDAO");
		// Preferences are looked up by the environment's unique name plus the user id, so one user
		// has a separate set in each environment.
		Map<String, UserPref> userPrefs = userPrefsDao.getUserPrefs(appEnv.getUniqueName(), userId);
		for (Map.Entry<String, UserPref> entry : userPrefs.entrySet()) {
			String prefValue = entry.getValue().getValue();
			// A null stored value becomes an empty string so the key still appears in the JSON; a
			// pref saved with no value yields "theme":"".
			if (prefValue == null) {
				prefValue = "";
			}
			jsonObject.put(entry.getKey(), prefValue);
		}
		return jsonObject;
	}
}
