package com.ralsalor.analytics;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.ext.Device;
import com.ralsalor.core.auth.ext.MobileClientData;
import com.ralsalor.core.auth.impl.AuthenticationServiceBean;
import com.ralsalor.core.util.HttpSessionUtil;
import com.ralsalor.core.util.RssBrokerUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AnalyticsUtils {
	
    /**
     * Every field may remain null. Each one is set only when the session or the device lookup
     * supplies it.
     */
    static class AnalyticsRequestInfoWrapper {
    	private String mfpAppName;
    	private String mfpAppVersion;
    	private String deviceID;
    	private String deviceOS;
    	private String deviceOSversion;
    	private String deviceModel;
     	private String sessionID;
     	
		public String getMfpAppName() {
			return mfpAppName;
		}
		public void setMfpAppName(String mfpAppName) {
			this.mfpAppName = mfpAppName;
		}
		public String getMfpAppVersion() {
			return mfpAppVersion;
		}
		public void setMfpAppVersion(String mfpAppVersion) {
			this.mfpAppVersion = mfpAppVersion;
		}
		public String getDeviceID() {
			return deviceID;
		}
		public void setDeviceID(String deviceID) {
			this.deviceID = deviceID;
		}
		public String getDeviceOS() {
			return deviceOS;
		}
		public void setDeviceOS(String deviceOS) {
			this.deviceOS = deviceOS;
		}
		public String getDeviceOSversion() {
			return deviceOSversion;
		}
		public void setDeviceOSversion(String deviceOSversion) {
			this.deviceOSversion = deviceOSversion;
		}
		public String getDeviceModel() {
			return deviceModel;
		}
		public void setDeviceModel(String deviceModel) {
			this.deviceModel = deviceModel;
		}
		public String getSessionID() {
			return sessionID;
		}
		public void setSessionID(String sessionID) {
			this.sessionID = sessionID;
		}
	};

	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AnalyticsUtils.class, RalsalorLogger.MessagesBundles.CORE);
    
	private static String lastServerIPAddress;
	private static long lastServerIPAddressExpires;
    
	/** 
     *<p> Obtains from the request the following info about the MobileFirst application and session:
     *<ul>
     *<li>mfpAppName - MobileFirst application name
     *<li>mfpAppVersion - MobileFirst application version
     *<li>deviceID - Device ID (taken from MobileClientData)
     *<li>deviceOS - environment of the application
     *<li>deviceOSversion - Operating System's version of the device
     *<li>deviceModel - Device model of the device
     *<li>sessionID - session ID of MobileFirst application
     *</ul>
     *<p>This information is collected by
     *<ul>
     *<li>reading the "ANALYTICS_xxx" session attributes of the HttpServletRequest
     *<li>retrieving the device from the MobileClientData of the {@link ProtectedResource}  
     *object corresponding to the request servlet path (see {@link #getProtectedResource}).
     *</ul>
     *
     * @param req containing the session and mobile client data 
     * 
     * @return     wrapped information retrieved from the request including 
     * the application and device ID, application and device related data and session ID.
     */

    public static AnalyticsRequestInfoWrapper getWLDataFromRequest(HttpServletRequest req){

    	AnalyticsRequestInfoWrapper result = new AnalyticsRequestInfoWrapper();

    	try{
    		// Passes false so that collecting analytics never creates a session. Without a
    		// session, the method returns an empty result, and the device lookup below is skipped
    		// too.
    		final HttpSession currentSession = HttpSessionUtil.getSession(req, false);
    		if(currentSession == null){
    			logger.debug("getWLDataFromRequest", "could not record analytics because session is null");
    			return result;
    		} 

    		// Each attribute is cast to String. A non-String value throws ClassCastException,
    		// which the catch below absorbs; fields set before the failure are kept.
    		String appName = (String)currentSession.getAttribute("ANALYTICS_APP_NAME"); 		
    		String appVersion = (String)currentSession.getAttribute("ANALYTICS_APP_VERSION");		
    		String sessionid = (String)currentSession.getAttribute("ANALYTICS_SESSION_ID");
    		String environment = (String)currentSession.getAttribute("ANALYTICS_ENVIRONMENT");

    		String deviceModel = (String)currentSession.getAttribute("ANALYTICS_DEVICE_MODEL");
    		String deviceOS = (String)currentSession.getAttribute("ANALYTICS_OS_VERSION");

    		result.setMfpAppName(appName);
    		result.setMfpAppVersion(appVersion);
    		// The environment attribute goes into deviceOS, and the OS version attribute goes into
    		// deviceOSversion.
    		result.setDeviceOS(environment); //AnalyticsSDK's device.os field is used to report here environment
    		result.setDeviceOSversion(deviceOS);
    		result.setDeviceModel(deviceModel);
    		result.setSessionID(sessionid);
    	}
    	catch(RuntimeException e){ 
    		// no session?
    	}

    	// now continue to get device id from mobile client data concerning the resource requested
    	ProtectedResource resource = getProtectedResource(req);

    	// The device ID is filled only when the request path maps to a protected resource and that
    	// resource has a context device.
    	if(resource!=null){
    		Device device = MobileClientData.getContextDevice(resource);

    		if(device != null){
    			result.setDeviceID(device.getId());
    		}
    	}

    	return result;
    }

    /**
     * Matches the resource by servlet path plus path info. For example, "/api" with "/users" is
     * looked up as "/api/users".
     */
    public static ProtectedResource getProtectedResource(HttpServletRequest request){
    
		String path = request.getServletPath();
		String pathInfo = request.getPathInfo();
		if (pathInfo != null){
			path += pathInfo;
		}
		
		// May be null when the client sends no version header; it is passed through unchanged.
		String version =  request.getHeader("x-wl-app-version"); 
		
		// Needs the bean factory to be available, unlike the filter's null-tolerant lookup.
		AuthenticationServiceBean authenticationService = (AuthenticationServiceBean)RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
    	ProtectedResource resource = authenticationService.findProtectedResourceByPath(path, version);
		
		return resource;
	}
    
	/**
	 * @return the last known server IP address, or refreshes if last known address expired 
	 */
	public static String getServerIPAddress(){
		// A null address is refreshed on every call, because only a non-null value is kept for the
		// caching period.
		if ( lastServerIPAddress==null || System.currentTimeMillis()>lastServerIPAddressExpires){
			lastServerIPAddress = GeneralUtil.getSomeLocalHostAddress();
			// Caches the address for 5*60*1000 = 300000 ms, which is five minutes.
			lastServerIPAddressExpires = System.currentTimeMillis() + 5*60*1000;
		}
		
		return lastServerIPAddress;
		
	}
}
