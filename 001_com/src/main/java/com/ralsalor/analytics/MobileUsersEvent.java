/*
 * Builds MobileUsers analytics events that record a user's access, and hands them to the
 * AnalyticsSDK bean. One reportEvent takes user, app and device data from the JSON identities
 * inside an IdToken. The other takes the realm and user from a LoginContext, and the app and
 * device data from the request's session attributes and protected-resource device through
 * AnalyticsUtils. Both stamp the current time as the first-access timestamp and pass the event to
 * doReportEvent. Both catch every exception and log it at debug level, so callers never see a
 * reporting failure.
 */
package com.ralsalor.analytics;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.mobile.analytics.sdk.InvalidEventException;
import com.ibm.mobile.analytics.sdk.model.MobileUsers;
import com.ralsalor.authorization.server.IdToken;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.impl.LoginContext;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.auth.api.UserIdentity;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class MobileUsersEvent {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(MobileUsersEvent.class, RalsalorLogger.MessagesBundles.CORE);
    
    /** 
     * Reports a mobile user event built from the given ID token
     */
    public static void reportEvent(IdToken idToken) {
    	try {
    		
    		MobileUsers eventData = new MobileUsers();
    		
    		eventData.setFirstAccessTimestamp(new Date());
    		
    		eventData.setClientID(idToken.getClientId());
    		
    		// Each identity map is read without a null check. A missing identity, or a value that
    		// is not a String, throws, and the outer catch then drops the whole event rather than
    		// sending it partly filled.
    		JSONObject userIdentity = idToken.getUserIdentity();
    		eventData.setUserAuthBy((String)userIdentity.get("authBy"));
    		eventData.setUserDisplayName((String)userIdentity.get("displayName"));
    		eventData.setUserID((String)userIdentity.get("id"));
    		
    		JSONObject appIdentity = idToken.getAppIdentity();
    		eventData.setMfpAppName((String)appIdentity.get("id"));
    		eventData.setMfpAppVersion((String)appIdentity.get("version"));
    		
    		JSONObject deviceIdentity = idToken.getDeviceIdentity();
    		eventData.setDeviceID((String)deviceIdentity.get("id"));
    		eventData.setDeviceModel((String)deviceIdentity.get("model"));
    		eventData.setDeviceOS((String)deviceIdentity.get("platform"));
    		eventData.setDeviceOSversion((String)deviceIdentity.get("osVersion"));
			
			/*
			 * Finally report the assembled event to Analytics.
			 */
			doReportEvent(eventData);
    		
    	} catch(Exception e) {
    		logger.debug("reportEvent", "Could not report event: " + e.getMessage());
    	}
    	
    }

    /** 
     * Reports a mobile user event built from the login context and the request
     */
    public static void reportEvent(String clientId, LoginContext loginContext, HttpServletRequest servletRequest) {
    	try {
    		
    		MobileUsers eventData = new MobileUsers();
    		
    		eventData.setFirstAccessTimestamp(new Date());
    		
    		eventData.setClientID(clientId);

    		eventData.setUserAuthBy(loginContext.getRealmName());
    		
    		UserIdentity userIdentity = loginContext.getIdentity();
    		// With no identity, the display name and user id stay unset while the realm is still
    		// reported.
    		if (userIdentity != null) {
    			eventData.setUserDisplayName(userIdentity.getDisplayName());
    			eventData.setUserID(userIdentity.getName());
    		}
    			
    		// Fields the session lacks come back null. With no session, only the device id can be
    		// filled, from the protected resource matching the request path.
    		AnalyticsUtils.AnalyticsRequestInfoWrapper analyticsRequestInfo = AnalyticsUtils.getWLDataFromRequest(servletRequest);
    		eventData.setDeviceID(analyticsRequestInfo.getDeviceID());
    		eventData.setDeviceModel(analyticsRequestInfo.getDeviceModel());
    		eventData.setDeviceOS(analyticsRequestInfo.getDeviceOS());
    		eventData.setDeviceOSversion(analyticsRequestInfo.getDeviceOSversion());
    		eventData.setMfpAppName(analyticsRequestInfo.getMfpAppName());
    		eventData.setMfpAppVersion(analyticsRequestInfo.getMfpAppVersion());
    		
			/*
			 * Finally report the assembled event to Analytics.
			 */
			doReportEvent(eventData);
    		
    	} catch(Exception e) {
    		logger.debug("reportEvent", "Could not report event: " + e.getMessage());
    	}
    	
    }

    /**
     * Looks up the provider bean and the SDK bean on every call. Only InvalidEventException is
     * handled here; anything else thrown, such as a missing bean, reaches the caller's catch,
     * which logs it the same way.
     */
    private static void doReportEvent(MobileUsers event) {
    	AnalyticsSDKProvider provider = (AnalyticsSDKProvider) RssBrokerUtils.getBeanFactory().getBean(AnalyticsSDKProvider.BEAN_ID);
    	AnalyticsSDK lastUsedSdk = provider.getAnalyticsSDK();
    	
		try {
			lastUsedSdk.reportEvent(event);
		} catch (InvalidEventException e) {
			logger.debug("doReportEvent", "Could not report event: " + e.getMessage());
		}
    	
    }

}
