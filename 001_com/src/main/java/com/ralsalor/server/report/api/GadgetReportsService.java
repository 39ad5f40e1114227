package com.ralsalor.server.report.api;

import com.ibm.json.java.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * GadgetReportsService receive activities report of Mobile First gadgets
 */
public interface GadgetReportsService {

	// gadget is initialized
	public static final String ACTIVITY_INIT = "init";

	// retrieve shared data from user preference store
	public static final String ACTIVITY_GET_USER_PREFS = "getuserprefs";

	// update shared data in user preference store
	public static final String ACTIVITY_SET_USER_PREFS = "setuserprefs";
	
    // delete shared data from user preference store
    public static final String ACTIVITY_DELETE_USER_PREFS = "deleteuserprefs";

	// logout from server
	public static final String ACTIVITY_LOGOUT = "logout";

	// Gadget wish to read information from the Adapter
	public static final String ACTIVITY_PROXY = "proxy";

	// get Gadget properties
	public static final String ACTIVITY_GET_GADGET_PROPS = "getgadgetprops";

	// handle a user authentication
	public static final String ACTIVITY_AUTHENTICATION = "authentication";

	// back end query load
	public static final String ACTIVITY_BACKEND_QUERY = "query";

	// gadget initiated a set application language function
	public static final String ACTIVITY_SET_LANGUAGE = "setlanguage";

	// user requested login
	public static final String ACTIVITY_LOGIN = "login";

	/**
	 * Activity name for a single-sign-on login, reported apart from the plain "login" activity.
	 */
	public static final String ACTIVITY_LOGIN_SSO = "login-sso";

	// user requested user info
	public static final String ACTIVITY_GET_USER_INFO = "getuserinfo";

	// received events from notifications proxy
	public static final String ACTIVITY_RECEIVED_EVENTS = "receivedevents";

	// after event was handled in gadget - opened event
	public static final String ACTIVITY_EVENT_HANDLED = "event";
	
	/**
	 * Lookup set of every activity name above; a new ACTIVITY_ constant is not a member until it
	 * is also added here.
	 */
	public static final Set<String> KNOWN_ACTIVITIES = new HashSet<String>() {{
		add(ACTIVITY_INIT);
		add(ACTIVITY_GET_USER_PREFS);
		add(ACTIVITY_SET_USER_PREFS);
		add(ACTIVITY_DELETE_USER_PREFS);
		add(ACTIVITY_LOGOUT);
		add(ACTIVITY_PROXY);
		add(ACTIVITY_GET_GADGET_PROPS);
		add(ACTIVITY_AUTHENTICATION);
		add(ACTIVITY_BACKEND_QUERY);
		add(ACTIVITY_SET_LANGUAGE);
		add(ACTIVITY_LOGIN);
		add(ACTIVITY_LOGIN_SSO);
		add(ACTIVITY_GET_USER_INFO);
		add(ACTIVITY_RECEIVED_EVENTS);
		add(ACTIVITY_EVENT_HANDLED);
	}};
	
	/**
	 * Log gadget usage activity: the application, its version and environment, the activity and its source,
	 * the adapter and procedure called, and the client's agent, session, address and device.
	 */
	void logGadgetActivity(String gadgetName, String gadgetVersion, String environment, String activity, String source,
			String adapter, String procedure, Long responseTime, String trackingId, String useragent, String sessionId,
			String ipAddress, String deviceId, String deviceOs, String deviceModel, String path,
			JSONObject event, JSONObject deviceContext, JSONObject applicationContext);
	
	/**
     * Log notification messages sent
     * @param activity
     * @param fileName
     * @param userLoginName
     * @param userType
     * @param ipAddress
     * @param browserUserAgent
     * @param numberOfLiveCaches
     */
	void logNotificationActivity(String activity, String fileName, String userLoginName, String userType, String ipAddress,
            String browserUserAgent, int numberOfLiveCaches);

}
