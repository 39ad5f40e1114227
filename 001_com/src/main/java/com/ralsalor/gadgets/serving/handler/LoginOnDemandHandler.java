/*
 * Triggers a login for the gadget's caller on demand. A non-empty realm parameter is logged into
 * directly; otherwise a resource login is started. Whenever a realm parameter is present at all,
 * the reply is the getuserinfo handler's JSON. init also loads an HTML file into popupReplyHtml
 * after the base initialization.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.util.HttpSessionUtil;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.serving.APIMethodHandlerMgr;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginOnDemandHandler extends APIMethodHandler {

	private String popupReplyHtml = null;

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(LoginOnDemandHandler.class, RalsalorLogger.MessagesBundles.CORE);

	@Override
	public void init(ServletConfig config) throws IOException {
		super.init(config);
		// Loaded once per handler instance at init time, after super.init has stored the servlet
		// configuration.
		popupReplyHtml = GadgetUtils.copyFileToString("welcome/authPopupReply.html");
	}
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {
		RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(info);
		String reqDetails = HttpSessionUtil.getRequestIdentifiers(req);
		logger.debug("doGetOrPost", "Requesting Login for gadget: " + appEnv.toString() + " with " + reqDetails);
		String realm = req.getParameter("realm");
		// An empty realm counts as missing for the choice of login, yet it still counts as present
		// for the reply below. So realm="" gets a resource login followed by the user-info reply,
		// while a request with no realm parameter gets a resource login and no body.
		if((realm != null) && !"".equals(realm))
			GadgetUtils.getAuthService().login(realm);
		else GadgetUtils.getAuthService().resourceLogin(null);
		if(realm != null){
			APIMethodHandler handler = APIMethodHandlerMgr.getHandler("getuserinfo",this.config.getServletContext());
			setJSONResponse(req, handler.getJSONResponse(getParameters(req), info));
		}
	}
}
