/*
 * Runs a backend procedure for a gadget: doPost reads the adapter, procedure and optional JSON
 * parameters from the request, invokes the procedure through the data access service, adds the
 * client config profile to the result and sets it as the JSON response. The call is then logged to
 * analytics with the elapsed time and any tracking ID header. A missing adapter or procedure ends
 * the request with an InstrumentedException before anything is invoked.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.exceptions.InstrumentedException;
import com.ralsalor.core.logging.Timer;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.serving.ClientConfigProfileServlet;
import com.ralsalor.gadgets.serving.handler.query.JSONMessages;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.integration.api.DataAccessService;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.ProcedureQName;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BackendQueryHandler extends APIMethodHandler {
	
	private static final String JSON_QUERY_ADAPTER = "adapter";
	private static final String JSON_QUERY_PROCEDURE = "procedure";
	private static final String JSON_QUERY_PARAMETER = "parameters";
	private final static String ANALYTICS_TRACKING_ID = "x-wl-analytics-tracking-id";

	private final static RalsalorServerLogger logger = new RalsalorServerLogger(BackendQueryHandler.class,
			RalsalorLogger.MessagesBundles.CORE);

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {
		
		// The timer starts before the parameters are read, so the logged response time covers
		// extraction, invocation and setting the response.
		Timer timer = Timer.getTimer();
		
		String adapterName = extractQuery(req, JSON_QUERY_ADAPTER, true);
		String procedureName = extractQuery(req, JSON_QUERY_PROCEDURE, true);
		String jsonParamQuery = extractQuery(req, JSON_QUERY_PARAMETER, false);
		
		ProcedureQName procedureQName = new ProcedureQName(adapterName, procedureName);
		
		JSONObject resultObj = getContent(procedureQName, jsonParamQuery);
		// The returned object is what gets sent, so the result is reassigned rather than the
		// invocation JSON being kept.
		resultObj = new ClientConfigProfileServlet().piggybackConfigProfile(req, resultObj);
		setJSONResponse(req, resultObj);
		
		String adapterAnalyticsTrackingId = getHeaderValue(req, ANALYTICS_TRACKING_ID);
		// The elapsed time is read after the response is set; the debug line reads it again, so
		// its figure can be slightly larger.
		logGadgetActivity(info, "query", adapterName, procedureName, Long.valueOf(timer.getEllapsedMillis()), adapterAnalyticsTrackingId);
		
		if (logger.isDebugEnabled()){
			UserIdentity userIdentityForAPI = GadgetUtils.getAuthService().getUserRealmIdentity();
			String username = userIdentityForAPI == null ? "UNKNOWN" : userIdentityForAPI.name;
			logger.debug("doPost", "Backend query '" + procedureQName + "' served to user "
			        + username
			        + " in " + timer.getEllapsedMillis() + " ms.");
		}
	}

	/**
	 * Returns the raw parameter string; a missing mandatory parameter throws, while a missing
	 * optional one returns null, which is then passed to invokeProcedure as the parameters.
	 */
	private String extractQuery(HttpServletRequest req, String queryParam, boolean mandatoryParam) {
		String jsonQuery = req.getParameter(queryParam);
		if (jsonQuery == null && mandatoryParam)
			throw new InstrumentedException("Missing Json Query Parameter " + queryParam, null,
					JSONMessages.ILLEGAL_HTTP_REQUEST);
		return jsonQuery;
	}

	/**
	 * Protected so a subclass can change how the result is produced; here the invocation result is
	 * converted to JSON.
	 */
	protected JSONObject getContent(ProcedureQName procedureName, String jsonParamQuery) {
		InvocationResult invocationResult = getDataAccessService().invokeProcedure(procedureName, jsonParamQuery);
		return invocationResult.toJSON();
	}

	private DataAccessService getDataAccessService() {
		return (DataAccessService) RssBrokerUtils.getBeanFactory().getBean("dataAccessService");
	}

	private String getHeaderValue(HttpServletRequest req, String header) {
		String headerValue = req.getHeader(header);
		// Both an absent and an empty header become null, so analytics never receives an empty
		// tracking ID.
		if (headerValue == null || headerValue.isEmpty()) {
			headerValue = null;
		}
		return headerValue;
	}
	
}
