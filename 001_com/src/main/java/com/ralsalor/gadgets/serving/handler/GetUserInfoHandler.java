/*
 * Returns every identity held by the auth service as one JSON object keyed by the map's keys.
 * doPost logs the activity, then sends that object. Each identity is turned into a script object
 * and converted to JSON.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder.GadgetRequestInfo;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.server.auth.api.UserIdentity;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mozilla.javascript.Scriptable;

public class GetUserInfoHandler extends APIMethodHandler {

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetRequestInfo info) throws ServletException, IOException {
		logGadgetActivity(info,"getuserinfo");
		JSONObject json = getJSONResponse(getParameters(req), info);
	        setJSONResponse(req, json);		
	}

	@Override
	@SuppressWarnings("unchecked")
	public JSONObject getJSONResponse(Map<String, String> parameters, GadgetRequestInfo info) {		
		
		// ask the auth service
		Map<String, UserIdentity> uids =GadgetUtils.getAuthService().getAllIdentities();

		JSONObject userInfoJSONMap = new JSONObject();
				
		for(Map.Entry<String, UserIdentity> userIdEntry  : uids.entrySet()){
			
			UserIdentity userIdentity = userIdEntry.getValue();
		
			// A null identity is replaced by one whose six fields are all null, so its key still
			// appears in the output rather than failing during conversion.
			if( userIdEntry.getValue() == null ){
				userIdentity = new UserIdentity(null,null,null,null,null, null);
			}				
			
			Scriptable asScriptable = userIdentity.asScriptable();			
			//now we need to translate the Scriptable to JSON
			Object scriptableToJSON = JSObjectConverter.scriptableToJSON(asScriptable);
						
			userInfoJSONMap.put(userIdEntry.getKey(), scriptableToJSON);
		}
		
		return userInfoJSONMap;
	}
}
