package com.ralsalor.gadgets.serving.handler;

import com.ibm.json.java.JSONObject;
import com.ralsalor.core.auth.impl.WLResponseWrapper;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.integration.services.api.AnalyticsService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for different resources handlers
 *
 */
public abstract class APIMethodHandler {

	/**
	 * Set by init; stays null until then, so subclasses must not read it before init runs.
	 */
	protected ServletConfig config = null;

	public APIMethodHandler() {
		super();
	}

	public void init(ServletConfig config) throws IOException {
		this.config = config;
	}

	/**
	 * By default POST is rejected; subclasses override only the HTTP methods they serve. The
	 * message names the handler path taken from info.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {
		throw new GadgetRuntimeException("Http method POST not supportted by: " + info.getHandlerPath());
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException, APIMethodHandlerException {
		throw new GadgetRuntimeException("Http method GET not supportted by: " + info.getHandlerPath());
	}
	
	/**
	 * The parameters Json (to be applied at Client Side) are
	 * those that can be sent at 'composite' request (method piggyback)
	 * @return Json Object containing parameters for gadget API Client
	 *  
	 */
	public JSONObject getJSONResponse(Map<String, String> parameters, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {
		// Returns null unless a subclass overrides it.
		return null;
	}
	
	protected void logGadgetActivity(GadgetAPIRequestCoder.GadgetRequestInfo info, String activity) {
		// The four trailing analytics fields are passed as null when only an activity name is
		// logged.
		getAnalyticsService().logGadgetActivity(info, activity, null, null, null, null);
	}
	
	protected void logGadgetActivity(GadgetAPIRequestCoder.GadgetRequestInfo info, String activity, String adapter, String procedure, Long responseTime, String trackingId) {
		getAnalyticsService().logGadgetActivity(info, activity, adapter, procedure, responseTime, trackingId);
	}

	protected void setJSONResponse(HttpServletRequest req, JSONObject json) throws IOException {
		WLResponseWrapper.setResponseJSON(req, json);
	}

	/**
	 * The parameters Json (to be applied at Client Side) are
	 * those that made the 'composite' request (method piggyback)
	 * @param params The parameters of each individual fragment composite request
	 * @return The response Json Object to be merged with piggyback response
	 * @throws ServletException
	 */
	public JSONObject getCompositeJSONResponse(Map<String, String> params, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException {
		// Returned as a normal value, not thrown, so a composite caller stores this 400 body as
		// the sub-response like any other result.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("response", "CompositeRequest unsupported with method: " + info.getHandlerPath());
		jsonObject.put("status", 400);
		return jsonObject;
	}	
	
	/**
	 * Holds only one value per name, the one getParameter returns; a request without parameters
	 * yields an empty map.
	 */
	protected Map<String,String> getParameters(HttpServletRequest req) {
		Map<String,String> map = new HashMap<String,String>();
		Enumeration<String> parameterNames = req.getParameterNames();
		while (parameterNames.hasMoreElements()) {
			String pName = parameterNames.nextElement();
			map.put(pName, req.getParameter(pName));
		}
		return map;
	}
	
	/**
	 * Looked up from the bean factory on every call, not cached.
	 */
	private static AnalyticsService getAnalyticsService() {
		return (AnalyticsService) RssBrokerUtils.getBeanFactory().getBean("analyticsService");
	}

}
