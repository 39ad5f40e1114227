/*
 * Accepts HTTP requests either from an SMS gateway or from clients managing SMS subscriptions, and
 * picks one role per servlet from the requestFrom init parameter. In gateway mode every request
 * parameter is copied into one JSON event, which the session event router dispatches, and nothing
 * is written back. Otherwise the parameters are validated and passed to the data access service to
 * subscribe or unsubscribe a phone number. The outcome is returned as a JSON object with the
 * string fields isSuccessful and result, and errors use that same shape rather than HTTP status
 * codes.
 */
package com.ralsalor.gadgets.serving;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.Messages;
import com.ralsalor.core.util.HttpSessionUtil;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.integration.events.EventRouter;
import com.ralsalor.integration.services.model.AnalyticsContext;
import com.ralsalor.server.integration.api.DataAccessService;
import com.ralsalor.server.integration.api.EventSourceQName;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.util.SMSUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that handles incoming request from SMS gateway.
 */
public class SMSServlet extends HttpServlet{
	
	private static final String GATEWAY = "gateway";
	private static final String GATEWAY_ID = "wl.sms.gateway.id";
	private static final String EVENTSOURCE = "eventSource";
	private static final String ALIAS = "alias";
	private static final String PHONE_NUMBER="phoneNumber";
	private static final String APPID = "appId";
	private static final String OPTION = "option";
	private static final String USERNAME="userName";
	/**
	 * Alias used for a subscription when the request gives none or gives only whitespace.
	 */
	private static final String DUMMY="dummy";
	
	private static final String TRANSPORT_SMS = "SMS";
	private static final String JS_SMS_PROCESS_EVENT = "__processSMSEvent";

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(SMSServlet.class, RalsalorLogger.MessagesBundles.CORE);
		
	/**
	 * Role of this instance, read in init: null selects subscription handling, and the value
	 * gateway selects gateway handling.
	 */
	protected String requestFrom = null;
	
	public void init(ServletConfig config) throws ServletException {
		requestFrom = config.getInitParameter("requestFrom");
	}
	

	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		PrintWriter pw = resp.getWriter();
		// Any other requestFrom value matches neither branch, so the request gets an empty
		// response.
		if(this.requestFrom == null){
			JSONObject result = subscribeSMS(req);
			pw.write(result.toString());
		} else if (this.requestFrom.equals(GATEWAY)){
			handleGateway(req);
		}
	}
	
	/**
	 * Receive incoming SMS messages from SMS gateway
	 */
	private void handleGateway(HttpServletRequest req){
		try{
			// Each parameter keeps its own name and only its first value, since getParameter
			// returns one value per name; the single object is then wrapped in a one-element array
			// because routeEvents takes a batch.
			JSONObject eventsObject = new JSONObject();
			
			@SuppressWarnings("unchecked")
			Enumeration<String> enu = req.getParameterNames();
			while(enu.hasMoreElements()){
				String paramName = enu.nextElement();
				eventsObject.put(paramName, req.getParameter(paramName));
			}
			
			JSONArray eventArray = new JSONArray();
			eventArray.add(eventsObject);
			
			String sessionId = HttpSessionUtil.getSessionId(req);
			
			EventRouter.getSessionInstance().routeEvents(eventArray , new AnalyticsContext(sessionId));
			
		}catch(Exception ex){
			// Failures are only logged, so the gateway still receives an empty response.
			logger.errorNoExternalization(ex, "handleGateway", ex.getLocalizedMessage());
		}
		
	}

	
	/**
	 * Subscribe/Unsubscribe phone number to receive SMS messages
	 */
	private JSONObject subscribeSMS(HttpServletRequest req){
		JSONObject result = new JSONObject();
		
		try{
			String alias = req.getParameter(ALIAS);
			String appid = req.getParameter(APPID);
			String phoneNumber = req.getParameter(PHONE_NUMBER);
			String eventSourceStr = req.getParameter(EVENTSOURCE);
			String option = req.getParameter(OPTION);
			String userName = req.getParameter(USERNAME);
			
			String [] adapterInfo = null;
			
			// An absent or blank option counts as subscribe, and any text other than subscribe, in
			// any letter case, leads to unsubscribe; only subscribing checks the alias and the
			// application id.
			if(option == null || option.trim().length() <= 0 || option.equalsIgnoreCase("subscribe")){
				
				if(alias == null || alias.trim().length() <= 0){
					alias = DUMMY;
				}
			
				if(appid != null && appid.trim().length() > 0){
					//find out web app name/env/version
					String gadgetName = "";
					String environmentId = "";
					String version = "";
					// For example, shop-prod-1.0 yields name shop, environment prod and version
					// 1.0; an id with any other number of dash-separated parts leaves all three
					// empty before the lookup.
					StringTokenizer stk = new StringTokenizer(appid, "-");
					if(stk.countTokens() == 3){
						gadgetName = stk.nextToken();
						environmentId = stk.nextToken();
						version = stk.nextToken();
					}
		
					ApplicationManagementService applicationsManagement = Services.getApplicationManagementService();
					RalsalorApplicationEnvironmentRuntime appEnv = 
						applicationsManagement.getApplicationEnvironment(new ApplicationEnvironmentId(gadgetName, Environment.get(environmentId), version));
		
					if(appEnv == null){
						return reportErrorMessage(logger.getFormatter().format(Messages.logger.invalidAppId, appid));
					}
				} else {
					return reportErrorMessage(logger.getFormatter().format(Messages.logger.appIdNull));
				}
			}

			if (!SMSUtils.validatePhoneNumber(phoneNumber)){
				return reportErrorMessage(logger.getFormatter().format(Messages.logger.invalidPhoneNo, phoneNumber));
			}

			// The number is validated in its raw form and normalized only afterwards, so every
			// call below receives the normalized value.
			phoneNumber = SMSUtils.normalizePhoneNumber(phoneNumber);

            if (eventSourceStr != null && eventSourceStr.trim().length() > 0){
				// Splitting on the literal dot must give exactly two parts, adapter and event
				// source: MyAdapter.Orders passes, while a.b.c gives three parts and a. gives one,
				// because split drops trailing empty strings.
				adapterInfo = eventSourceStr.split("\\.");
				if(adapterInfo.length != 2){
					return reportErrorMessage(logger.getFormatter().format(Messages.logger.invalidEventSource, eventSourceStr));
				}
			} else {
				return reportErrorMessage(logger.getFormatter().format(Messages.logger.eventSourceNull));
			}
            
            if(userName == null || userName.trim().length() <= 0){
            	// Without a user name, the normalized phone number is used instead in the calls
            	// and messages below.
            	userName = phoneNumber;
            }
            
			DataAccessService dataService = (DataAccessService) RssBrokerUtils.getBeanFactory().getBean("dataAccessService");
			EventSourceQName eventSourceQName = new EventSourceQName(adapterInfo[0], adapterInfo[1]);
			if(option == null || option.trim().length() <= 0 || option.equalsIgnoreCase("subscribe")){
				// Subscribing reports success as soon as the call returns without an exception,
				// whereas unsubscribing inspects the returned InvocationResult.
				dataService.subscribeNotifications(eventSourceQName, alias, appid, "{}", phoneNumber, userName);
				result.put("isSuccessful", "true");
				result.put("result", logger.getFormatter().format(Messages.logger.smsSubscribeSuccess, userName, phoneNumber));
			} else {
				// Unsubscribing uses neither the alias nor the application id, and fixes the
				// transport to SMS.
				InvocationResult invocationResult = dataService.unsubscribeNotifications(eventSourceQName, null, TRANSPORT_SMS, phoneNumber, userName);
				if(invocationResult.isSuccess()){
					result.put("isSuccessful", "true");
					result.put("result", logger.getFormatter().format(Messages.logger.smsUnsubscribeSuccess, userName, phoneNumber));
				} else {
					result.put("isSuccessful", "false");
					List<String> errorList = invocationResult.getErrorMessages();
					JSONArray errorArray = new JSONArray();
					for(String err: errorList){
						errorArray.add(err);
					}
					// On failure the messages are collected into a JSON array and stored as that
					// array's string text, not as a nested array.
					result.put("result", errorArray.toString());
				}
			}
		}catch(Exception ex){
			// Any exception during validation or the service calls becomes a failure result that
			// carries its localized message.
			logger.debug(ex, "subscribeSMS", ex.getMessage());
			ex.printStackTrace();
			return reportErrorMessage(ex.getLocalizedMessage());
		}
		
		return result;
	}
	
	/**
	 * Builds the same two-field shape as the success results, so callers read a single format.
	 */
	private JSONObject reportErrorMessage(String errorMsg){
		JSONObject result = new JSONObject();
		result.put("isSuccessful", "false");
		result.put("result", errorMsg);
		return result;
	}
}
