/*
 * Records a gadget activity named by the client: doPost passes the "activity" request parameter,
 * unchanged and possibly null, to the analytics service through the base class, then writes a
 * debug line. Only POST is handled here, and a GET reaches the base-class method, which throws.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles requests for logging gadget activities
 *
 */
public class ActivityLogHandler extends APIMethodHandler {

	private final static String REQ_PARAM_ACTIVITY = "activity"; 
	private final static RalsalorServerLogger logger = new RalsalorServerLogger(ActivityLogHandler.class,
			RalsalorLogger.MessagesBundles.CORE);

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {
		logGadgetActivity(info, req.getParameter(REQ_PARAM_ACTIVITY));
		logger.debug("doPost", "Logged activity [" + req.getParameter(REQ_PARAM_ACTIVITY) + "] from " + info.getGadgetUniqueName());	
	}
}
