/*
 * Decides, for each request to a protected resource, whether the app version sending it is
 * blocked, must show a notice, or may proceed. The decision uses the access rule of the
 * application environment decoded from the request. processRequest reads the rule, and
 * populateJSON builds the client payload. findAppropriateMessage and its helpers pick a localized
 * message and set Content-Language to match. For a notice, the instance remembers the id it sent
 * and the id the client confirmed, so once a client echoes the id, later requests pass without the
 * notice.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.bean.RalsalorApplicationRuntime;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.ApplicationEnvironmentAccessRule;
import com.ralsalor.common.type.RemoteDisableAction;
import com.ralsalor.core.Messages;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

@DeviceSSO(supported=false)
public class RemoteDisableAuthenticator extends RalsalorProtocolAuthenticator {
    private static final long serialVersionUID = 2016461533984479651L;
    private static final String MESSAGE_TYPE = "messageType";
    private static final String MESSAGE = "message";
    private static final String MESSAGE_ID = "messageId";
    private static final String DOWNLOAD_LINK = "downloadLink";
    
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(RemoteDisableAuthenticator.class, RalsalorLogger.MessagesBundles.CORE);

    /**
     * Generic text sent when the check itself fails with an exception.
     */
    private static final String MSG_LOGIN_FAILED = "Server is temporarily unavailable, try again later."; 

    // This is the message Id of the current notification sent to the client device.
    private String sentNotificationId = null;

    // This is the message Id of the notification that the client device has confirmed receiving.
    private String confirmedNotificationId = null;

    @Override
    public AuthenticationResult processRequest(HttpServletRequest request,
            HttpServletResponse response, boolean isAccessToProtectedResource)
            throws IOException, ServletException {

       // Requests for non-protected resources are not handled by this authenticator.
       if (!isAccessToProtectedResource)
            return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
      
        AuthenticationResult result = null;
        AuthenticationStatus status = null;
        Locale requestLocale = null;
        
        JSONObject json = new JSONObject();
        
        // The session id and app version come from the encoded request, and the locale comes from
        // the Accept-Language header.
        GadgetAPIRequestCoder.GadgetRequestInfo info = GadgetAPIRequestCoder.decodeGadgetRequestInfo(request);
        String sessionId = info.getSessionId();
        String version = info.getVersion();
        
        String acceptLanguageHeader = request.getHeader("Accept-Language");
        // stringToLocale returns the default locale when the header is absent, so the debug line
        // has a locale to print.
        requestLocale = stringToLocale(acceptLanguageHeader);
        logger.debug("processRequest", "Client device locale is " + requestLocale.toString());
        
        RalsalorApplicationEnvironmentRuntime appEnv = getApplicationEnvironmentFrom(info);
        ApplicationEnvironmentAccessRule appVersionAccessData = null;
        try {
        	// Without a version, or without an access rule, the request skips to plain SUCCESS
        	// with no payload.
        	if (version != null) {
        	    appVersionAccessData = appEnv.getAccessRule();
        	    
        		if (appVersionAccessData != null) {
        			
        			RemoteDisableAction action = appVersionAccessData.getAction();
        			
        			// A blocked version fails and still gets the payload below, which carries the
        			// message and the download link.
        			if (action == RemoteDisableAction.BLOCK){
        				status = AuthenticationStatus.FAILURE; 
        			} else if (action == RemoteDisableAction.NOTIFY) {
        			    // The notice id is the rule's creation time in milliseconds, the same
        			    // value populateJSON sends as messageId; a rule created at 1234 ms yields
        			    // "1234".
        			    sentNotificationId = String.valueOf(appVersionAccessData.getCreatedTime().getTime());
        			    // This notice was already confirmed on this instance, so the request
        			    // passes without showing it again.
        			    if ((confirmedNotificationId != null) && (confirmedNotificationId.equals(sentNotificationId))) {
        			        // if this notification ID is same as confirmed notification ID, then client device has
        			        // confirmed receiving this notification.
        			        return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
        			    } else if ((sentNotificationId != null) && (confirmedNotificationId != sentNotificationId) && (sentNotificationId.equals(String.valueOf(getChallengeResponse(request))))) {
        			    	// The client's challenge response echoed the id, so the notice counts
        			    	// as seen from now on.
        			    	confirmedNotificationId = sentNotificationId;
        			    	return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
        			    } else {
        			        // Otherwise the client must show the notice and reply with its id.
        			        status = AuthenticationStatus.CLIENT_INTERACTION_REQUIRED;
        			    }
        			} 

        			populateJSON(appEnv, json, sessionId, requestLocale, response);
        			// The status chosen above goes back together with the payload built from the
        			// rule.
        			result = AuthenticationResult.createFrom(status);
        			result.setJson(json);
        			return result;
        		}

        	}
			
		} catch (Exception e) {
        	// Any error in the check, including a failing rule lookup, becomes a block with
        	// MSG_LOGIN_FAILED and no download link.
        	logger.error(e, "processRequest", Messages.logger.remoteDisableAuthenticationFailure, e, "MobileFirst Server");
        	status=AuthenticationStatus.FAILURE;
			result = AuthenticationResult.createFrom(status);
			appVersionAccessData = new ApplicationEnvironmentAccessRule(
			MSG_LOGIN_FAILED, RemoteDisableAction.BLOCK, null, "[]", System.currentTimeMillis());
			
        	// Cleared first because populateJSON may have filled part of the JSON before the
        	// exception.
        	json.clear();
        	json.put(MESSAGE_TYPE, appVersionAccessData.getAction().toString());
        	json.put(MESSAGE, appVersionAccessData.getMessage());
        	json.put(DOWNLOAD_LINK, null);
			result.setJson(json);
			return result;
		}
        
        status=AuthenticationStatus.SUCCESS;
        result = AuthenticationResult.createFrom(status);
        return result;
    }
    
    /**
     * Protected, so a subclass can override where the environment comes from.
     */
    protected RalsalorApplicationEnvironmentRuntime getApplicationEnvironmentFrom(GadgetAPIRequestCoder.GadgetRequestInfo info) {
        return GadgetUtils.getApplicationEnvironmentFrom(info);
    }
    
    /**
     * Fills messageType, message, messageId (for notices only) and downloadLink; choosing the
     * message may also set Content-Language on the response.
     */
    private static void populateJSON(RalsalorApplicationEnvironmentRuntime appEnv, JSONObject json, String sessionId, Locale requestLocale, HttpServletResponse response)
    {
        ApplicationEnvironmentAccessRule appEnvAccessRule = appEnv.getAccessRule();
        RemoteDisableAction action = appEnvAccessRule.getAction();

        if (action == RemoteDisableAction.NOTIFY) {
                 logger.info("populateJSON", Messages.logger.applicationVersionNotified, appEnvAccessRule, sessionId);
        } else if (action == RemoteDisableAction.BLOCK) {
                 logger.info("populateJSON", Messages.logger.applicationVersionDenied, appEnvAccessRule, sessionId);
        }

        json.put(MESSAGE_TYPE, action.toString());
        json.put(MESSAGE, findAppropriateMessage(appEnv, requestLocale, response));

        if (appEnvAccessRule.getAction() == RemoteDisableAction.NOTIFY) {
            json.put(MESSAGE_ID, String.valueOf(appEnvAccessRule.getCreatedTime().getTime()));
        }

        String dl_link = appEnvAccessRule.getDownloadLink();
        if (StringUtils.isEmpty(dl_link)) {
           // an empty download link is sent as null
           dl_link = null;
        }
        json.put(DOWNLOAD_LINK, dl_link);
    }
    
    // This method changes the Content-Language Header based on which message it returns
    private static String findAppropriateMessage(RalsalorApplicationEnvironmentRuntime appEnv, Locale requestLocale, HttpServletResponse response) {
        // Falls back to the rule's default message when no locale is given, when the
        // multi-language JSON cannot be parsed, or when no localized entry fits.
        ApplicationEnvironmentAccessRule appEnvAccessRule = appEnv.getAccessRule();
        String message = appEnvAccessRule.getMessage();
        if (null == requestLocale) {
            return message;
        }
        JSONArray multiLanguageMessages = null;
        try {
            multiLanguageMessages = JSONArray.parse(appEnvAccessRule.getMultiLanguageMessagesJSON());
        } catch (Exception e) {
            logger.warn(e, "findAppropriateMessage", Messages.logger.accessrule_multilang, message, appEnvAccessRule.getMultiLanguageMessagesJSON(), appEnv.getName());
            return message;
        }
        
        RalsalorApplicationRuntime application = Services.getApplicationManagementService()
                .getApplication(appEnv.getName());
        
        // If the application defines language preferences, those rules choose the message;
        // otherwise the exact locale string is looked up, then its two-letter language.
        String languagePrefs = application.getLanguagePreferences();
        // User defined language preferences!!
        if (languagePrefs != null && languagePrefs.trim().length() > 0) {
            // client supplied locale may not match one of the preferred ones, then the default message is used
            message = getMessageFromLanguagePrefs(requestLocale, response, multiLanguageMessages, application.getLanguagePreferences());
            if (message != null) {
                return message;
            }
        } 
        else {        
            // First search for the exact localized message from messages  
            message = getMessageForLocale(multiLanguageMessages, requestLocale.toString());
            if (message != null) {
                // Content-Language reports whichever key matched, for example "en_US" for an exact
                // hit or "en" for a language hit.
                response.setHeader("Content-Language", requestLocale.toString());
                return message;
            }
            else {
                // Second Choice, just language.
                String lang = StringUtils.left(requestLocale.getLanguage(), 2);
                message = getMessageForLocale(multiLanguageMessages, lang);
                if (message != null) {
                    response.setHeader("Content-Language", lang);
                    return message;
                }
                // Use the default message
                return appEnvAccessRule.getMessage();
            }
        }
        
        // Use the default message
        return appEnvAccessRule.getMessage();
    }
 
    /**
     * Scans the entries in order and returns the message of the first one whose locale equals the
     * key exactly, or null; each entry must be an object with a string locale.
     */
    private static String getMessageForLocale(JSONArray messages, String locale) {
        Iterator<?> i = messages.iterator();
        while (i.hasNext()) {
            JSONObject entry = (JSONObject) i.next();
            String localeStr = (String)entry.get("locale");
            if (localeStr.equals(locale)) {
                return (String)entry.get("message");
            }
        }
        return null;
    }
    
    /**
     * Makes three passes over the comma-separated preferences and returns null when none yields a
     * message. Example: preferences "fr, en_US" and request locale en_GB. Pass one finds no
     * preference equal to en_GB. Pass two sees that "en_US" starts with "en" and looks up "en". If
     * there is no "en" entry, pass three looks up "fr" and then "en_US", in that order.
     */
    private static String getMessageFromLanguagePrefs(Locale requestLocale, HttpServletResponse response, JSONArray multiLanguageMessages, String languagePrefs) {
        String[] languagePrefsOrder = languagePrefs.split(",");
        for (int i = 0; i < languagePrefsOrder.length; i++) {
            // Clean up the value by removing trailing or leading spaces
            languagePrefsOrder[i] = languagePrefsOrder[i].trim();
        }
        /*
         * The semantics is that the client locale is used if possible.
         * - need to find an exact match so we honour the region/country choice of the user
         */
        String message = null;
        // search for exact locale, just need one exact as there should only be one exact match
        for (String preferredLang: languagePrefsOrder) {
            if (stringToLocale(preferredLang).equals(requestLocale)) {
                message = getMessageForLocale(multiLanguageMessages, requestLocale.toString());
                if (message != null) {
                    response.setHeader("Content-Language", requestLocale.toString());
                    return message;
                }
            }
        }
        
        // Second choice, compare the language
        for (String preferredLang: languagePrefsOrder) {
            String lang = StringUtils.left(requestLocale.getLanguage(), 2);
            // Only the first two characters of each side are compared.
            if (lang.equals(preferredLang.substring(0,2))) {
                message = getMessageForLocale(multiLanguageMessages, lang);
                if (message != null) {
                    response.setHeader("Content-Language", lang);
                    return message;
                }
            }

        }
        
        // Use the languages in the same order listed in languagePrefs;
        for (String pref: languagePrefsOrder) {
                message = getMessageForLocale(multiLanguageMessages, pref);
                if (message != null) {
                        response.setHeader("Content-Language", pref);
                        return message;
                }
        }

        return null;
    }
    
    /**
     * Reads the language from the first two characters and the country from characters 3 and 4,
     * whatever the separator, so "en_US" and "en-US,en;q=0.9" both give en_US. Script tags are
     * mapped by hand: "zh_Hans..." gives zh_CN and "zh_Hant..." gives zh_TW.
     */
    private static Locale stringToLocale(String localeStr) {
        // Returned unchanged when there is no header.
        Locale locale = Locale.getDefault();
        String country = null;
        try {
            if (localeStr != null) {
                if (localeStr.startsWith("zh_Hans")) {
                    country = "CN";
                }
                else if (localeStr.startsWith("zh_Hant")) {
                    country = "TW";
                }
                else {
                    country = localeStr.substring(3, 5);
                }
                locale = new Locale(localeStr.substring(0, 2), country);
            }
        } catch (Exception e) {
            logger.debug(e, "stringToLocale", e.getMessage());
            // A string too short for those positions, such as "fr", lands here and becomes a
            // language-only locale.
            locale = new Locale(localeStr);
        }
        return locale;
    }
    
    @Override
    public AuthenticationResult processRequestAlreadyAuthenticated(
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        
        // Reruns the full check as a protected access; a pass is reported as
        // REQUEST_NOT_RECOGNIZED, and a block or notice result is returned as is.
        AuthenticationResult result = processRequest(request, response, true);     
        if (result.getStatus() == AuthenticationStatus.SUCCESS) {
            return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
        } else {
            return result;
        }
    }
}
