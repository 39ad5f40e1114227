/*
 * Decides, for each request to a protected resource, whether the calling application version may
 * go on, using an access rule looked up for the gadget, environment and version. processRequest
 * decodes the request, settles a locale and maps a BLOCK rule to failure, a NOTIFY rule to client
 * interaction until the client sends back the notification id, and no rule to success.
 * populateJSON builds the reply body, taking its text from findAppropriateMessage, which matches
 * translations with stringToLocale. The two notification id fields are instance state, so they
 * carry over between calls on the same authenticator object.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.bean.AppVersionAccessAction;
import com.ralsalor.gadgets.bean.AppVersionAccessData;
import com.ralsalor.gadgets.bean.Gadget;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

@DeviceSSO(supported = false)
public class AppVersionAccessAuthenticator extends RalsalorProtocolAuthenticator {
	
	/**
	 * Message keys looked up in the core logger bundle.
	 */
	private static final String LOGGER_REMOTE_DISABLE_AUTHENTICATION_FAILURE = "logger.remoteDisableAuthenticationFailure";
	private static final String LOGGER_APPLICATION_VERSION_NOTIFIED = "logger.applicationVersionNotified";
	private static final String LOGGER_APPLICATION_VERSION_DENIED = "logger.applicationVersionDenied";
	/**
	 * Keys of the JSON body sent back with a blocked or notify result.
	 */
	private static final String MESSAGE_TYPE = "messageType";
	private static final String MESSAGE = "message";
	private static final String MESSAGE_ID = "messageId";
    private static final String DOWNLOAD_LINK = "downloadLink";
	
	/** The logger. */
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AppVersionAccessAuthenticator.class, RalsalorLogger.MessagesBundles.CORE);
	
	/**
	 * Default message for the blocking rule built when the access lookup throws.
	 */
	private final static String MSG_LOGIN_FAILED = "Server is temporarily unavailable, try again later.";	
	
	
    /**
     * Id of the NOTIFY rule last sent, taken from the rule's created time in milliseconds, so a
     * new rule gets a new id.
     */
    private String sentNotificationId = null;
    /**
     * Id the client last confirmed; while it equals the current rule's id, NOTIFY requests pass
     * without asking again.
     */
    private String confirmedNotificationId = null;
        
	@SuppressWarnings("boxing")
	@Override
	public AuthenticationResult processRequest(HttpServletRequest request,
			HttpServletResponse response, boolean isAccessToProtectedResource)
			throws IOException, ServletException {
		
		// Requests for unprotected resources are reported as not recognized, so no version check
		// or JSON is produced for them.
		if (!isAccessToProtectedResource) {
			// no access to protected resource, just drop it
			return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
		}
		
		AuthenticationResult result = null;
		AuthenticationStatus status = null;
		JSONObject json = new JSONObject();
		
		GadgetAPIRequestCoder.GadgetRequestInfo info = GadgetAPIRequestCoder.decodeGadgetRequestInfo(request);
		
		// Get parameters from request
		String sessionId = info.getSessionId();
		String version = info.getVersion();
		Environment gadgetEnvironment = info.getGadgetEnvironment();		
        Locale requestLocale = request.getLocale();
        
        // A locale with only a language is rebuilt by stringToLocale, which takes characters 3-4
        // of the language string as the country when the string is long enough.
        if(requestLocale.getCountry().isEmpty()){
            // No country given: try to parse one out of the language string
            requestLocale = stringToLocale(requestLocale.getLanguage());
        }
                
		GadgetApplication gadgApp = GadgetUtils.getGadgetApplicationFrom(info);		
		Gadget gadget = gadgApp.getGadget();	
		
		AppVersionAccessData appVersionAccessData = null;
		
		try {
			// With no version, or no rule found for it, control skips to the success result at the
			// end.
			if(version != null) {
                appVersionAccessData = GadgetUtils.getAppVersionAccessService().getAppVersionAccessData(gadget, gadgetEnvironment, version);
                if (appVersionAccessData != null) {
                	AppVersionAccessAction action = appVersionAccessData.getAction();   
                	
                	if (action == AppVersionAccessAction.BLOCK) {
                		status = AuthenticationStatus.FAILURE;
                	} else if (action == AppVersionAccessAction.NOTIFY) {
                		// Example: a rule created at 1500 ms past the epoch gives the id "1500",
                		// the same value populateJSON sends as messageId.
                		sentNotificationId = String.valueOf(appVersionAccessData.getCreatedTime().getTime());
                		if ((confirmedNotificationId != null) && confirmedNotificationId.equals(sentNotificationId)){
                			return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
                		} else if ((sentNotificationId != null) && (confirmedNotificationId != sentNotificationId) && sentNotificationId.equals(String.valueOf(getChallengeResponse(request)))){
                			confirmedNotificationId = sentNotificationId;
                			return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
                		} else {
                			// Not yet confirmed: the client must show the message and answer with
                			// the id.
                			status = AuthenticationStatus.CLIENT_INTERACTION_REQUIRED;
                		}
                	}
                	populateJSON(appVersionAccessData, json, sessionId, requestLocale, response);
                	result = AuthenticationResult.createFrom(status);
                	result.setJson(json);
                	
        			return result;                		
                }
			}
		
		} catch (Exception e) {
			logger.error(e, "processRequest", LOGGER_REMOTE_DISABLE_AUTHENTICATION_FAILURE, e);
			status = AuthenticationStatus.FAILURE;
			result = AuthenticationResult.createFrom(status);
			appVersionAccessData = new AppVersionAccessData(gadget, gadgetEnvironment, version, MSG_LOGIN_FAILED, AppVersionAccessAction.BLOCK, null, "[]");
			populateJSON(appVersionAccessData, json, sessionId, requestLocale, response);
			result.setJson(json);
			return result;
		}
		
		// Reached only when there is no version or no matching rule.
		status = AuthenticationStatus.SUCCESS;
		result = AuthenticationResult.createFrom(status);

		return result;
	}
	
	/**
	 * Logs the rule and session, then fills messageType, the localized message, messageId for
	 * NOTIFY only, and downloadLink.
	 */
	private static void populateJSON(AppVersionAccessData appVersionAccessData, JSONObject json, String sessionId, Locale requestLocale, HttpServletResponse response){
	    AppVersionAccessAction action = appVersionAccessData.getAction();
        if (action == AppVersionAccessAction.NOTIFY) {
            logger.info("populateJSON", LOGGER_APPLICATION_VERSION_NOTIFIED, appVersionAccessData, sessionId);
        } else {
            logger.info("populateJSON", LOGGER_APPLICATION_VERSION_DENIED, appVersionAccessData, sessionId);

        }
        json.put(MESSAGE_TYPE, action.toString());
        json.put(MESSAGE, findAppropriateMessage(appVersionAccessData, requestLocale, response));
        if (appVersionAccessData.getAction() == AppVersionAccessAction.NOTIFY) {
        	json.put(MESSAGE_ID, String.valueOf(appVersionAccessData.getCreatedTime().getTime()));
        }
        String dl_link = appVersionAccessData.getDownloadLink();
        // An empty link is written as null rather than as an empty string.
        if (StringUtils.isEmpty(dl_link)) {
        	dl_link = null;
        }
        json.put(DOWNLOAD_LINK, dl_link);
	}
	
	/**
	 * Finds correct language string in JSON (Translates to it).
	 * 
	 * Searches first for exact locale match.
	 * If not found, searches for language only match.
	 * If not found, returns the default message.
	 * 
	 * @param appVersionAccessData
	 * @param requestLocale
	 * @param response
	 * @return the string from the locale corresponding to the request locale, if found, or the default message
	 */
	private static String findAppropriateMessage(AppVersionAccessData appVersionAccessData, Locale requestLocale, HttpServletResponse response){
		// Default text, returned when there is no locale, the stored JSON cannot be parsed, or no
		// entry matches.
		String message = appVersionAccessData.getMessage();
		// Checks if locale was obtained
		if(null == requestLocale){
			// If not, returns untranslated string
			return message;
		}
        
		JSONArray multiLanguageMessages = null;
		try {
			// Obtain the stored JSON
			multiLanguageMessages = JSONArray.parse(appVersionAccessData.getMultiLanguageMessagesJSON());
		} catch (IOException e) {
			return message;
		}

		// Finds exact locale match
		Iterator<?> i = multiLanguageMessages.iterator();
		JSONObject eachObj;
		while(i.hasNext()){
			eachObj = (JSONObject)i.next();
			String localeStr = (String)eachObj.get("locale");
			// Exact match: a request for fr_CA takes an entry "fr_CA"; the entry's locale string
			// is also sent as the Content-Language header.
			if(stringToLocale(localeStr).equals(requestLocale)){
				response.setHeader("Content-Language", localeStr);
				return (String)eachObj.get("message"); 
			}		        	
		}
		
		// Not found in exact locale match, finds language match
		i = multiLanguageMessages.iterator();
		while(i.hasNext()){
			eachObj = (JSONObject)i.next();
			String localeStr = (String)eachObj.get("locale");
			// Language-only match on the first two characters: a request for fr_CA takes an entry
			// "fr_FR" when no exact entry exists.
			if(requestLocale.getLanguage().substring(0,2).equals(localeStr.substring(0,2))){
				response.setHeader("Content-Language", localeStr);
				return (String)eachObj.get("message"); 
			}				        		
		}
		
		return message;
	}
	
	/**
	 * Creates a Locale from a string.
	 * If there are region locales in the string, creates normal Locale out of it.
	 * If not, just make Locale out of the string ignoring the region.
	 * 
	 * @param localeStr
	 * @return Locale object
	 */
	private static Locale stringToLocale(String localeStr){
		Locale locale;
		localeStr.length();
		try{
			// "pt_BR" gives language pt and country BR; for a short string such as "de" the
			// substring throws and the catch builds a language-only locale.
			locale = new Locale(localeStr.substring(0,2),localeStr.substring(3,5));
		} catch (Exception e){
			locale = new Locale(localeStr);
		}
		return locale;
	}

	@Override
	public AuthenticationResult processRequestAlreadyAuthenticated(
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		// Runs the full check again; success is turned into not recognized, while failure and
		// interaction results are passed through with their JSON.
		AuthenticationResult result = processRequest(request, response, true);
		
		if(result.getStatus() == AuthenticationStatus.SUCCESS){
			return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
		} else {
			return result;
		}
	}
}
