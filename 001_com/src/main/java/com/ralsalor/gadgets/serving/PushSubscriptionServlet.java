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
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.server.integration.api.DataAccessService;
import com.ralsalor.server.integration.api.EventSourceQName;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.util.SMSUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PushSubscriptionServlet extends HttpServlet {

	private static final String EVENTSOURCE = "eventSource";
	private static final String ALIAS = "alias";
	private static final String PHONE_NUMBER = "phoneNumber";
	private static final String APPID = "appId";
	private static final String OPTION = "option";
	private static final String USERNAME = "userName";
	private static final String DUMMY = "dummy";
	private static final String TRANSPORT_SMS = "SMS";
	
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(PushSubscriptionServlet.class, RalsalorLogger.MessagesBundles.CORE);

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        PrintWriter writer = resp.getWriter();

        try{
            //Create result object for this request
            JSONObject result = new JSONObject();

            //Get the parameters from request
            String alias = req.getParameter(ALIAS);
            String appid = req.getParameter(APPID);
            String phoneNumber = req.getParameter(PHONE_NUMBER);
            String eventSourceStr = req.getParameter(EVENTSOURCE);
            String option = req.getParameter(OPTION);
            String userName = req.getParameter(USERNAME);

            String[] adapterInfo = null;

            if( option == null || option.equalsIgnoreCase("subscribe") ){

            	// check that alias is set otherwise give it a dummy value
            	if(alias == null || alias.equals("")){
            		alias = DUMMY;
            	}

            	// application ID must be supplied -- reject the request otherwise
    	        
            	if(appid == null || appid.equals("")){
    	        	reportErrorMessage( logger.getFormatter().format(Messages.logger.appIdNull), writer);
    	        	return;
    	        }

            	// check that provided application ID is valid
            	String appName = "";
                String environmentId = "";
                String version = "";

                StringTokenizer tokenizer = new StringTokenizer(appid, "-");
                
                if (tokenizer.countTokens() == 3) {
                    appName = tokenizer.nextToken();
                    environmentId = tokenizer.nextToken();
                    version = tokenizer.nextToken();
                }

                ApplicationManagementService applicationsManagement = Services.getApplicationManagementService();
                RalsalorApplicationEnvironmentRuntime appEnv = applicationsManagement.getApplicationEnvironment(new ApplicationEnvironmentId(appName, Environment.valueOf(environmentId), version));

                if (appEnv == null) {
                	reportErrorMessage( logger.getFormatter().format(Messages.logger.invalidAppId, appid), writer);
                	return;
                }

            }
            
            // phone number must be supplied and it should be valid --
	        // otherwise report an error back to the client 
	        
	        if(!SMSUtils.validatePhoneNumber(phoneNumber)) {
	        	reportErrorMessage( logger.getFormatter().format(Messages.logger.invalidPhoneNo, phoneNumber), writer);
            	return;
	        }
	        
	        // normalize the phone number
	        
	        phoneNumber = SMSUtils.normalizePhoneNumber(phoneNumber);

	        // the event source must be non-null and in its qualified form 
	        // --otherwise we will reject the request
	        
	        if(eventSourceStr == null || eventSourceStr.equals("")){
	        	reportErrorMessage( logger.getFormatter().format(Messages.logger.eventSourceNull), writer);
            	return;
	        }

	        adapterInfo = eventSourceStr.split("\\.");

	        if(adapterInfo.length != 2){
	        	reportErrorMessage( logger.getFormatter().format(Messages.logger.invalidEventSource), writer);
            	return;
	        }

	        // if a username is not specified, we will use the phone number
	        
	        if (userName == null || userName.equals("")){
            	userName = phoneNumber;
            }

	        // locate the data access service
	        
	        DataAccessService dataService = (DataAccessService)RssBrokerUtils.getBeanFactory().getBean("dataAccessService");

	        // Create an EventSourceQName object by parsing adapterInfo
	        
	        EventSourceQName eventSourceQName = new EventSourceQName(adapterInfo[0], adapterInfo[1]);

	        // check if the request is for unsubscription
	        
	        if( option != null && !option.equalsIgnoreCase("subscribe")){

	        	// Make a unsubscription request to the data access service with
				// given parameters

	        	InvocationResult invocationResult = dataService.unsubscribeNotifications(eventSourceQName, null, TRANSPORT_SMS, phoneNumber, userName);
	        	if(invocationResult.isSuccess()) {
	        		//Successfully unsubscribed
	        		result.put("isSuccessful","true");
	        		result.put("result",logger.getFormatter().format(Messages.logger.smsUnsubscribeSuccess, userName, phoneNumber));
	        	}
	        	else {
					// Get error message from invocation result and write it to the client

					result.put("isSuccessful","false");
					List<String> errorList = invocationResult.getErrorMessages();
					JSONArray errorArray = new JSONArray();

					for (String err : errorList){
						errorArray.add(err);
					}

					result.put("result",errorArray.toString());
				}
	        	writer.write(result.toString());

	        	// end of unsubscription
			}

	        else{

	        	// make a subscription request to the data access service
				// with given parameters
	        	
	        	dataService.subscribeNotifications(eventSourceQName, alias, appid, "{}", phoneNumber, userName);
	        	result.put("isSuccessful","true");	// if no exception occurs, we report the sms subscription status as success
	        	result.put("result",logger.getFormatter().format(Messages.logger.smsSubscribeSuccess, userName, phoneNumber));
	        	writer.write(result.toString());

			}

		}
		catch (Exception ex){

			logger.debug(ex, "service", ex.getMessage());

			reportErrorMessage(ex.getLocalizedMessage(), writer);

			ex.printStackTrace();
		}

	}

	/**
	 * report an error message with the result JSON to the writer
	 * @param errorMsg
	 * @param writer
	 */

    private void reportErrorMessage(String errorMsg, PrintWriter writer){
		JSONObject result = new JSONObject();
		result.put("isSuccessful", "false");
		result.put("result", errorMsg);
		writer.write(result.toString());
	}

}
