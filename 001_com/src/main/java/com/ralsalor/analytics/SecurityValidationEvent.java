/*
 * Builds ServerNetworkTransactions analytics events describing the outcome of a security
 * validation, and reports them through the AnalyticsSDK bean obtained from AnalyticsSDKProvider.
 * The overloads differ in where the app and device data come from: explicit arguments, a
 * ClientInstance looked up by client id, a ClientInstance passed in, or the request session
 * together with a LoginContext. Each sets a timestamp, the fixed app id, the request's tracking
 * id, the cached server address and the validation code. Each catches every exception and logs it
 * at debug level, so reporting never interrupts the caller.
 */
package com.ralsalor.analytics;

import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ralsalor.authorization.dao.ClientInstance;
import com.ralsalor.authorization.dao.IClientInstanceDAO;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.impl.LoginContext;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class SecurityValidationEvent {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(SecurityValidationEvent.class, RalsalorLogger.MessagesBundles.CORE);
	/**
	 * Reported as the app id on every event, separate from the client application's own name
	 * carried in mfpAppName.
	 */
	private static final String RALSALOR_APP_ID = "ralsalor";
	
    /** 
     * Reports a security validation event to Analytics
     */
    public static void reportEvent(String mfpAppName, String mfpAppVersion, String deviceOS, HttpServletRequest servletRequest, Boolean success, ServerNetworkTransactions.SecurityValidationCode validationCode) {
    	try {
    		ServerNetworkTransactions eventData = new ServerNetworkTransactions();
    		
    		/*
    		 * Fill in some fields to complete the event report data.
    		 */
    		
    		eventData.setTimestamp(new Date());
    		
    		eventData.setAppID(RALSALOR_APP_ID);
    		
    		eventData.setMfpAppName(mfpAppName);
    		eventData.setMfpAppVersion(mfpAppVersion);
    		eventData.setDeviceOS(deviceOS);
    		
    		eventData.setTrackingID(AnalyticsSDK.extractGlobalTrackingId(servletRequest));
    		// getServerIPAddress answers from a cache refreshed at most every 5 minutes (5*60*1000
    		// = 300000 ms), so the host address is not looked up for each event.
    		eventData.setServerIpAddress(AnalyticsUtils.getServerIPAddress());
    		
    		eventData.setValidationCode(validationCode);
    		
    		// A null request leaves the inbound URL unset instead of failing.
    		if (servletRequest != null) {
    			String requestUrl = servletRequest.getRequestURL() == null ? null : servletRequest.getRequestURL().toString();
    			eventData.setInboundRequestURL(requestUrl); 
    		}
    		
    		// A null success flag leaves authSuccess unset, so callers can report a validation
    		// whose outcome is not known.
    		if (success != null) {
        		eventData.setAuthSuccess(success);
    		}
    			
			/*
			 * Finally report the assembled event to Analytics.
			 */
			
    		AnalyticsSDKProvider provider = (AnalyticsSDKProvider) RssBrokerUtils.getBeanFactory().getBean(AnalyticsSDKProvider.BEAN_ID);
			provider.getAnalyticsSDK().reportEvent(eventData);
			
    	} catch(Exception e) {
    		logger.debug(e, "reportEvent", "Could not report event: " + e.getMessage());
    	}
    	
    }

    /** 
     * Reports a security validation event to Analytics, looking up the client instance by its id
     */
    public static void reportEvent(String clientId, HttpServletRequest servletRequest, Boolean success, ServerNetworkTransactions.SecurityValidationCode validationCode) {
    	
    	ClientInstance clientInstance = null;
		
    	// Try and get clientInstance to fill in additional fields related to the client
		try {
			// A failed lookup is only logged; clientInstance stays null and the event is still
			// sent without the client's app and device fields.
			clientInstance = ((IClientInstanceDAO)RssBrokerUtils.getBeanFactory().getBean("clientInstanceDAO")).getClientInstance(clientId);
		} catch (Exception e) {
			logger.debug(e, "reportAnalyticsSecurityValidationEvent", "Could not get clientInstance using clientId " + clientId + " due to: " + e.getMessage());
		}
    	
		try {
			// Delegates so the event is built the same way as when the caller already holds the
			// client instance.
			reportEvent(clientId, clientInstance, servletRequest, success, validationCode);
		} catch (Exception e) {
			logger.debug(e, "reportEvent", "Could not report event: " + e.getMessage());
		}
    }

    /** 
     * Reports a security validation event to Analytics with the client instance data
     */
    public static void reportEvent(String clientId, ClientInstance clientInstance, HttpServletRequest servletRequest, Boolean success, ServerNetworkTransactions.SecurityValidationCode validationCode) {
    	
		try {
    		ServerNetworkTransactions eventData = new ServerNetworkTransactions();
    		
    		/*
    		 * Fill in some fields to complete the event report data.
    		 */
    		
    		eventData.setTimestamp(new Date());
    		
    		eventData.setAppID(RALSALOR_APP_ID);
    		
    		eventData.setTrackingID(AnalyticsSDK.extractGlobalTrackingId(servletRequest));
    		eventData.setServerIpAddress(AnalyticsUtils.getServerIPAddress());
    		
    		eventData.setClientID(clientId);
    		
    		eventData.setValidationCode(validationCode);
    		
    		if (servletRequest != null) {
    			String requestUrl = servletRequest.getRequestURL() == null ? null : servletRequest.getRequestURL().toString();
    			eventData.setInboundRequestURL(requestUrl); 
    		}
    		
    		if (success != null) {
        		eventData.setAuthSuccess(success);
    		}
    		
    		// Only this branch fills the app and device fields, so a null client instance yields
    		// an event carrying just the client id, request data and code.
    		if (clientInstance != null) {
        		eventData.setDeviceID(clientInstance.getDeviceId());
        		
        		eventData.setMfpAppName(clientInstance.getApplicationId());
        		eventData.setMfpAppVersion(clientInstance.getApplicationVersion());
        		
        		// The environment is converted with toString without a null check; if it is null,
        		// the exception is caught below and no event is sent.
        		eventData.setDeviceOS(clientInstance.getEnvironment().toString());
        		eventData.setDeviceOSversion(clientInstance.getDeviceOs());
        		
        		eventData.setDeviceModel( clientInstance.getDeviceModel());
        		
        		if (clientId == null || clientId.isEmpty()) {
        			eventData.setClientID(clientId);
        		}
    		}
    			
			/*
			 * Finally report the assembled event to Analytics.
			 */
			
    		AnalyticsSDKProvider provider = (AnalyticsSDKProvider) RssBrokerUtils.getBeanFactory().getBean(AnalyticsSDKProvider.BEAN_ID);
        	AnalyticsSDK lastUsedSdk = provider.getAnalyticsSDK();
			lastUsedSdk.reportEvent(eventData);
			
    	} catch(Exception e) {
    		logger.debug(e, "reportEvent", "Could not report event: " + e.getMessage());
    	}
    	
    }

	/**
	 * True only for a realm the login configuration lists as a user realm that is not the default
	 * one; both checks go to the auth service on each call.
	 */
	private static boolean isCustomUserRealm(String realmName) { 
		return Services.getAuthService().getLoginConfigurationService().isUserRealm(realmName) && !Services.getAuthService().getLoginConfigurationService().isDefaultRealm(realmName);
	} 
    
    /** 
     * Reports a security validation event to Analytics with the login context data
     */
    public static void reportEvent(LoginContext loginContext, HttpServletRequest servletRequest, boolean success, ServerNetworkTransactions.SecurityValidationCode validationCode) {

		try {
			
			/*
			 * First, collect the application and device data from the request.
			 */
			
			AnalyticsUtils.AnalyticsRequestInfoWrapper analyticsRequestInfo = AnalyticsUtils.getWLDataFromRequest(servletRequest);
			
			/*
			 * Prepare the event data object to report
			 */
			
			ServerNetworkTransactions eventData = new ServerNetworkTransactions();
			
			// These come from the session's ANALYTICS_ attributes and the protected resource's
			// device; any missing one stays null.
			eventData.setDeviceID(analyticsRequestInfo.getDeviceID());
			eventData.setDeviceModel(analyticsRequestInfo.getDeviceModel());
			eventData.setDeviceOS(analyticsRequestInfo.getDeviceOS());
			eventData.setDeviceOSversion(analyticsRequestInfo.getDeviceOSversion());
			eventData.setMfpAppName(analyticsRequestInfo.getMfpAppName());
			eventData.setMfpAppVersion(analyticsRequestInfo.getMfpAppVersion());
			eventData.setSessionID(analyticsRequestInfo.getSessionID());
			
			// The user id is recorded only for custom user realms; for the default realm or
			// non-user realms it stays unset.
			if (isCustomUserRealm(loginContext.getRealmName())) { // user is relevant only for custom realm
				eventData.setUserID(loginContext.getIdentity() == null ? null : loginContext.getIdentity().name);
			}
			eventData.setTimestamp(new Date());
			
			eventData.setAppID(RALSALOR_APP_ID);
			
			eventData.setTrackingID(AnalyticsSDK.extractGlobalTrackingId(servletRequest));
			eventData.setInboundRequestURL(servletRequest == null ? null : servletRequest.getRequestURL().toString());
			
			eventData.setServerIpAddress(AnalyticsUtils.getServerIPAddress());
			
			eventData.setRealmName(loginContext.getRealmName());
			eventData.setLoginModuleName(loginContext.getLoginModuleName());
			// The login module and authenticator are reported by their class names, so a null
			// module or authenticator throws and the catch drops the event.
			eventData.setLoginModule(loginContext.getLoginModule().getClass().getName());
			eventData.setAuthenticator(loginContext.getAuthenticator().getClass().getName());
			
			// The primitive boolean here means authSuccess is always set, unlike the overloads
			// that take a Boolean.
			eventData.setAuthSuccess(success);
			
			eventData.setValidationCode(validationCode);
			
			/*
			 * Finally report the assembled event to Analytics.
			 */
    		AnalyticsSDKProvider provider = (AnalyticsSDKProvider) RssBrokerUtils.getBeanFactory().getBean(AnalyticsSDKProvider.BEAN_ID);
			provider.getAnalyticsSDK().reportEvent(eventData);
			
    	} catch(Exception e) {
    		logger.debug(e, "reportEvent", "Could not report event: " + e.getMessage());
    	}
    	
    }

}
