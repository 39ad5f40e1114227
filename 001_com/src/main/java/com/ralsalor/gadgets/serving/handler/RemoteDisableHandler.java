/*
 * Reports the remote-disable rule of an application environment. doGet returns the environment's
 * access rule as JSON with messageType, message and downloadLink, or an empty object when no rule
 * is set. populateJSON is static and fills a response from any rule it is given.
 * sendCustomBlockMessage uses populateJSON to send a fixed BLOCK rule built on the spot.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.ApplicationEnvironmentAccessRule;
import com.ralsalor.common.type.RemoteDisableAction;
import com.ralsalor.core.Messages;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class RemoteDisableHandler extends APIMethodHandler {

	public static final String MESSAGE_TYPE = "messageType";
	public static final String MESSAGE = "message";
	public static final String DOWNLOAD_LINK = "downloadLink";

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(RemoteDisableHandler.class, RalsalorLogger.MessagesBundles.CORE);

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {
		// getCompositeJSONResponse does not read its parameters, so null is passed.
		JSONObject json = getCompositeJSONResponse(null, info);
		setJSONResponse(req, json);

	}

	@Override
	public JSONObject getCompositeJSONResponse(Map<String, String> params, GadgetAPIRequestCoder.GadgetRequestInfo info) {
		ApplicationEnvironmentAccessRule accessRule = null;
		accessRule = GadgetUtils.getApplicationEnvironmentFrom(info).getAccessRule();
		JSONObject json = new JSONObject();
		// With no rule the reply is {} and carries no messageType key.
		if (accessRule != null) {
			populateJSON(accessRule, json, info.getSessionId());
		}
		return json;

	}

	/**
	 * Requires a non-null rule with a non-null action, since action.toString() is called. Actions
	 * other than NOTIFY and BLOCK are still written to the JSON, only without a log line.
	 */
	public static void populateJSON(ApplicationEnvironmentAccessRule accessRule, JSONObject json, String sessionId) {
		RemoteDisableAction action = accessRule.getAction();
		if (action == RemoteDisableAction.NOTIFY) {
			// notify flow
			logger.info("populateJSON", Messages.logger.applicationVersionNotified, accessRule, sessionId);
		} else if (action == RemoteDisableAction.BLOCK) {
			// blocking flow
			logger.info("populateJSON", Messages.logger.applicationVersionDenied, accessRule, sessionId);
		}
		json.put(MESSAGE_TYPE, action.toString());
		json.put(MESSAGE, accessRule.getMessage());
		String dl_link = accessRule.getDownloadLink();
		// An empty download link is written as null instead of "", so clients see a single value
		// for an absent link.
		if (StringUtils.isEmpty(dl_link)) {
			dl_link = null;
		}
		json.put(DOWNLOAD_LINK, dl_link);
	}

	/**
	 * Builds a BLOCK rule with an empty download link and an empty multi-language list. The reply
	 * therefore carries messageType BLOCK, the fixed message text and downloadLink null.
	 */
	public void sendCustomBlockMessage(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws IOException {
		JSONObject json = new JSONObject();
		String sessionId = info.getSessionId();
		String message = "Old version. MobileFirst Server blocked the application. Contact admin or upgrade to a newer version.";
		String multiLanguageNotificationJSON = "[]";
		RemoteDisableAction action = RemoteDisableAction.BLOCK;
		String downloadLink = "";
		ApplicationEnvironmentAccessRule accessRule = new ApplicationEnvironmentAccessRule(message, action, downloadLink, multiLanguageNotificationJSON, System.currentTimeMillis());
		populateJSON(accessRule, json, sessionId);
		setJSONResponse(req, json);
	}
}
