/*
 * Logs the caller out of the realm named by the request's realm parameter through the auth
 * service. Before that it records the gadget activity and writes a debug line with the request
 * identifiers. No JSON body is written.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.util.HttpSessionUtil;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogoutHandler extends APIMethodHandler {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(LogoutHandler.class, RalsalorLogger.MessagesBundles.CORE);

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {
		logGadgetActivity(info, "logout");
		String realm = req.getParameter("realm");
		// Only a missing parameter is rejected; an empty realm string is passed on to logout
		// unchanged.
		if(realm == null){
			throw new GadgetRuntimeException("Logout request is missing 'realm' parameter");
		}
		String reqDetails = HttpSessionUtil.getRequestIdentifiers(req);
		logger.debug("doPost", "Logging out of realm " + realm + " for " + reqDetails);
		GadgetUtils.getAuthService().logout(realm);
	
	}
}
