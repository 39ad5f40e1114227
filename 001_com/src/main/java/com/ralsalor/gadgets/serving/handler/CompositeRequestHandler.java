/*
 * Serves a batch of sub-requests in one POST: the "requests" parameter is a JSON object whose
 * entries each give a handler path and its parameters. For each entry the matching handler is
 * looked up and asked for its composite JSON response, using a copy of the request info for that
 * path. Each result is wrapped with a status and stored under the entry's key, and the whole map
 * becomes the JSON response.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.serving.APIMethodHandlerMgr;
import com.ralsalor.gadgets.serving.GadgetAPIServlet;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Executes aggregation of various requests
 * 
 *
 */
public class CompositeRequestHandler extends APIMethodHandler {

	private final static String REQUEST_PARAM_NAME_REQUESTS = "requests";
	private final static String REQUEST_PARAM_NAME_PARAMETERS = "parameters";
	private final static String REQUEST_PARAM_NAME_REQUEST_PATH = "reqPath";

	private final static String RESPONSE_PARAM_NAME_STATUS = "status";
	private final static String RESPONSE_PARAM_NAME_RESPONSE = "response";

	private final static RalsalorServerLogger logger = new RalsalorServerLogger(CompositeRequestHandler.class,
			RalsalorLogger.MessagesBundles.CORE);

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {
		JSONObject requests = JSONObject.parse(req.getParameter(REQUEST_PARAM_NAME_REQUESTS));
		JSONObject compositeResponse = new JSONObject();
		Set<Map.Entry<String, Object>> allEntries = requests.entrySet();
		for (Map.Entry<String, Object> entry : allEntries) {
			JSONObject basicRequest = (JSONObject) entry.getValue();
			String requestPath = (String) basicRequest.get(REQUEST_PARAM_NAME_REQUEST_PATH);
			APIMethodHandler handler = APIMethodHandlerMgr.getHandler(requestPath, config.getServletContext());
			
			GadgetAPIRequestCoder.GadgetRequestInfo basicRequestInfo = info.copy(requestPath);

			JSONObject basicResponse = new JSONObject();
			// Status 200 is put first and replaced by 500 if the handler throws; the base-class
			// default returns a body whose own status is 400 while this wrapper still says 200.
			try {
				basicResponse.put(RESPONSE_PARAM_NAME_STATUS, 200);
				basicResponse.put(RESPONSE_PARAM_NAME_RESPONSE, handler.getCompositeJSONResponse((JSONObject) basicRequest
						.get(REQUEST_PARAM_NAME_PARAMETERS), basicRequestInfo));
			} catch (Exception e) {
				logger.debug(e, "doPost", e.getMessage());
				basicResponse.put(RESPONSE_PARAM_NAME_STATUS, 500);
				basicResponse.put(RESPONSE_PARAM_NAME_RESPONSE, GadgetAPIServlet.createAjaxRequestExceptionJSON(req, e, logger));
			}
			compositeResponse.put(entry.getKey(), basicResponse);
		}
		
		setJSONResponse(req, compositeResponse);

	}

}
