/*
 * Serves the three authentication replies a gadget can ask for, chosen by the "action" request
 * parameter: a test reply (JSON for AJAX callers, an HTML page otherwise), a fixed popup HTML
 * page, or a blank GIF. The HTML templates and the image are read from files once in init, and
 * doPost relies on them, so init must run first. Each recognised action is logged to analytics as
 * "authentication" after its reply is written. An IOException from writing a reply becomes a
 * GadgetRuntimeException with a fixed message.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.ApplicationEnvironmentAccessRule;
import com.ralsalor.common.util.FileTemplate;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.core.Messages;
import com.ralsalor.core.util.HttpSessionUtil;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.serving.GadgetAPIServlet;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.ClassPathResource;

/**
 * Handles authentication requests
 *
 */
public class AuthenticationHandler extends APIMethodHandler {
	
	//---------------------------------------------------
	// Constants
	//---------------------------------------------------
	private static final String PARAM_NAME_PARENT_URL = "parent";
	/**
	 * The values below select the reply; they are compared case-sensitively with equals, and a
	 * missing parameter matches none of them.
	 */
	private static final String PARAM_NAME_ACTION = "action";
	private static final String PARAM_VALUE_ACTION_POPUP = "popup";
	private static final String PARAM_VALUE_ACTION_TEST = "test";
	private static final String PARAM_VALUE_ACTION_TEST_IMAGE = "test_img";

	//---------------------------------------------------
	// Members
	//---------------------------------------------------
	private String testReplyTemplateHtml;
	/**
	 * Loaded once in init and shared by all requests this instance serves; the popup page is sent
	 * verbatim, with no token replacement.
	 */
	private String popupReplyTemplateHtml;
	/**
	 * Contents of welcome/blank.gif, written unchanged as the body of each test-image reply.
	 */
	private byte[] imageBytes;
	private String sessionId;
	
	private final static RalsalorServerLogger logger = new RalsalorServerLogger(AuthenticationHandler.class,
			RalsalorLogger.MessagesBundles.CORE);

	//---------------------------------------------------
	// Methods
	//---------------------------------------------------
	@Override
	public void init(ServletConfig config) throws IOException {
		super.init(config);
		testReplyTemplateHtml = GadgetUtils.copyFileToString("welcome/authTestReply.template.html");
		popupReplyTemplateHtml = GadgetUtils.copyFileToString("welcome/authPopupReply.html");
		imageBytes = GadgetUtils.copyFileToByteArray(new ClassPathResource("welcome/blank.gif"));
	}
	
	/**
	 * Dispatches on the 'action' parameter: authentication test, popup reply or test image.
	 * Unknown actions produce no response content.
	 */
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) 
		throws ServletException, IOException {
		
		try {
			String action = req.getParameter(PARAM_NAME_ACTION);
			
			// Kept in a member field; processRule reads the session ID from the request itself
			// when it builds the remote-disable JSON.
			sessionId = HttpSessionUtil.getSessionId(req);
			
			// The constants are the receivers of equals, so a null action matches no branch
			// instead of throwing.
			if (PARAM_VALUE_ACTION_TEST.equals(action)) {
				handleAuthenticationTest(req, resp, info);
				// Logging happens only after the reply has been written, so a reply that fails
				// with an IOException is not counted as authentication activity.
				logAuthActivity(info);
			}
			else if (PARAM_VALUE_ACTION_POPUP.equals(action)) {
				handleAuthenticationPopup(resp);
				logAuthActivity(info);
			}
			else if (PARAM_VALUE_ACTION_TEST_IMAGE.equals(action)) {
				handleAuthenticationTestImage(resp);
				logAuthActivity(info);
			}
		}
		catch (IOException ioe) {
			throw new GadgetRuntimeException("Failed to create authentication response");
		}
	}
	
	/**
	 * Logs authentication activity
	 */
	private void logAuthActivity(GadgetAPIRequestCoder.GadgetRequestInfo info) {
		logGadgetActivity(info, "authentication");
	}
	
	/**
	 * Sends popup Authentication reply.
	 */
	private void handleAuthenticationPopup(HttpServletResponse resp) throws IOException {
		resp.setContentType("text/html; charset=UTF-8");
		// The stored page is printed as is and the writer closed, which ends the response.
		resp.getWriter().print(popupReplyTemplateHtml.toString());
		resp.getWriter().close();
	}
	
	/**
	 * Sends test Authentication reply.
	 */
	private void handleAuthenticationTest(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws IOException {
		// AJAX callers get a JSON reply that may also carry the remote-disable rule; other callers
		// get the HTML test page with the parent URL filled in.
		if (GadgetAPIServlet.isAjaxRequest(req)) { 
			// JSON case
			JSONObject json = new JSONObject();
			// The access-rule fields are added first and the "success" entry is put afterwards.
			processRule(req, info, json);
			json.put("success", "success");
			setJSONResponse(req, json);
		} else {
			// HTML case
			FileTemplate reply = new FileTemplate(testReplyTemplateHtml);
			String parentValue = req.getParameter(PARAM_NAME_PARENT_URL);
			// A missing parent parameter becomes an empty string, so the template token is
			// replaced in every case.
			if (parentValue == null) {
				parentValue = "";
			}
			// The value is cleaned first and any change is logged as a warning; then a value that
			// is not a URL pattern is blanked, so only a cleaned URL or an empty string reaches
			// the page.
			String parentVerifiedValue = GadgetUtils.cleanXSS(parentValue);
			if(!parentValue.equals(parentVerifiedValue)) {
				logger.warn("handleAuthenticationTest", Messages.logger.parentValueCleaned, parentValue);
			}
			if (!GadgetUtils.isURLPattern(parentVerifiedValue)) {
				logger.error("handleAuthenticationTest", Messages.logger.parentURLPatterInvalid, parentVerifiedValue);
				parentVerifiedValue = "";
			}
			reply.replaceToken("parentURL", parentVerifiedValue);
			resp.setContentType("text/html; charset=UTF-8");
			resp.getWriter().print(reply.getContent());
			resp.getWriter().close();
		}
	}
	
	/**
	 * Sends a blank.gif
	 * 
	 * @param resp
	 * @throws IOException
	 */
	private void handleAuthenticationTestImage(HttpServletResponse resp) 
		throws IOException {
		resp.setContentType("image/gif");
		// Cache headers are stamped before the output stream is opened and written, while headers
		// can still be set.
		HttpUtil.stampWithCacheHeaders(resp);

		ServletOutputStream outputStream = resp.getOutputStream();
		outputStream.write(imageBytes);
		outputStream.flush();
		outputStream.close();
	}
	
	/*
	 * Check to see if there is any remote disable rule for this app/env.
	 */
	private void processRule(HttpServletRequest req, GadgetAPIRequestCoder.GadgetRequestInfo info, JSONObject json) {
		RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(info);
		// With no access rule, the JSON gets no rule fields.
		ApplicationEnvironmentAccessRule accessRule = appEnv.getAccessRule();
		if (accessRule != null) {
			RemoteDisableHandler.populateJSON(accessRule, json, HttpSessionUtil.getSessionId(req));
		}
	}

}
