/*
 * Answers a client's init call with one JSON object that merges the replies of several other API
 * handlers. Each handler is looked up by name through APIMethodHandlerMgr and asked for its
 * getJSONResponse with the same parameters and request info. doPost then passes that object to
 * ClientConfigProfileServlet to add its config profile before writing it. When the debug system
 * property is set, doPost also prints the elapsed time and response length to stderr.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ibm.json.java.JSONObject;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.serving.APIMethodHandlerMgr;
import com.ralsalor.gadgets.serving.ClientConfigProfileServlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class InitHandler extends APIMethodHandler {

	/**
	 * Read once at class load; any value of the property, even an empty one, turns on the timing
	 * output.
	 */
	private static boolean debug = System.getProperty("ibm.ralsalor.debugHTTPServletRequest")!=null;
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {
		// startTime stays zero when debug is off and is only read inside the later debug block.
		long startTime = 0;
		if (debug == true) {
			startTime = System.currentTimeMillis();
		}
		logGadgetActivity(info, "init");
		JSONObject json = getJSONResponse(getParameters(req), info);
		json = new ClientConfigProfileServlet().piggybackConfigProfile(req, json);
		setJSONResponse(req, json);
		
		if (debug) {
			long stopTime = System.currentTimeMillis();
			long jsonSize = (json==null)?0:json.toString().length();
			System.err.println("InitHandler: Time for doPost: "+(stopTime - startTime)+"ms, response size: "+jsonSize);
		}
	}

	@Override
	public JSONObject getJSONResponse( Map<String, String> parameters, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {
		JSONObject initJSON = new JSONObject();
		APIMethodHandler handler = null;
		ServletContext cnt = this.config.getServletContext();
		// User info and user preferences are included only when the URL carries no instance id;
		// with one, the reply holds just gadgetProps.
		if (!info.urlHasInstanceId()) {
			handler = APIMethodHandlerMgr.getHandler("getuserinfo",cnt);
			JSONObject userInfo = handler.getJSONResponse(parameters, info);
			initJSON.put("userInfo", userInfo);
			handler = APIMethodHandlerMgr.getHandler("getup",cnt);
			JSONObject userPrefs = handler.getJSONResponse(parameters, info);
			initJSON.put("userPrefs",userPrefs);
		}
		
		handler = APIMethodHandlerMgr.getHandler("getgadgetprefs",cnt);
		JSONObject gadgetInfo = handler.getJSONResponse(parameters, info);
		// A non-empty skin parameter adds the updates handler's reply under directUpdate inside
		// gadgetProps, not at the top level of the init object.
		if (!StringUtils.isEmpty(parameters.get("skin"))) {
			handler = APIMethodHandlerMgr.getHandler("updates",cnt);
			JSONObject directUpdate = handler.getJSONResponse(parameters, info);
			gadgetInfo.put("directUpdate", directUpdate);
		}
		initJSON.put("gadgetProps",gadgetInfo);

		return initJSON;
	}
}
