/*
 * Accepts a batch of client events posted as a JSON array in the events parameter and hands them
 * to the session's EventRouter. The events go with an analytics context built from the request
 * info, the current device and the user realm identity. Missing or unparseable input becomes an
 * IllegalArgumentException, and nothing is written to the response.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ibm.json.java.JSONArray;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.ext.MobileClientData;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.integration.events.EventRouter;
import com.ralsalor.integration.services.model.AnalyticsContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReceivedEventsHandler extends APIMethodHandler {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(ReceivedEventsHandler.class, RalsalorLogger.MessagesBundles.CORE);

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {
		logGadgetActivity(info, "receivedevents");
		logger.debug("doPost", "Received events through POST");
		String eventsParam = req.getParameter("events");
		if(eventsParam == null)
			throw new IllegalArgumentException("Missing events parameter in request");	
		try{
			// A parse failure surfaces as IOException and is rethrown with the raw parameter text,
			// so the error shows what was received.
			JSONArray events = JSONArray.parse(eventsParam);
			EventRouter.getSessionInstance().routeEvents(events, new AnalyticsContext(info, MobileClientData.getContextDevice(), GadgetUtils.getAuthService().getUserRealmIdentity()));
		} catch (IOException e){
			throw new IllegalArgumentException("Events parameter should be a valid JSONArray, received: " + eventsParam);
		}
	}
}
