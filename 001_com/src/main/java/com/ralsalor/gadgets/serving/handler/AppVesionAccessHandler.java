package com.ralsalor.gadgets.serving.handler;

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

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * This class handles the notification of new app version
 *
 */
public class AppVesionAccessHandler extends APIMethodHandler {

    //Message type:
    static public final String MESSAGE_TYPE = "messageType";
    //Message text:
    static public final String MESSAGE = "message";
    //Download link for the new version of app:
    static public final String DOWNLOAD_LINK = "downloadLink";

    private static final RalsalorServerLogger logger = new RalsalorServerLogger(AppVesionAccessHandler.class, RalsalorLogger.MessagesBundles.CORE);

    
    /**
     * Builds the reply with no request parameters and hands it to setJSONResponse; resp is not
     * written here directly.
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {
        JSONObject json = getCompositeJSONResponse(null, info);
        setJSONResponse(req, json);
    }

    /**
     * The access lookup runs only when the request carries a version. A rule found is written into
     * the reply by populateJSON; otherwise the reply is empty.
     */
    @Override
    public JSONObject getCompositeJSONResponse(Map<String, String> params, GadgetAPIRequestCoder.GadgetRequestInfo info) {
        AppVersionAccessData appVersionAccessData = null;
        JSONObject json;       
        String version = info.getVersion();
      	GadgetApplication gadgApp = GadgetUtils.getGadgetApplicationFrom(info);
	  	Gadget gadget = gadgApp.getGadget();        	
        if (version != null){
        	appVersionAccessData = GadgetUtils.getAppVersionAccessService().getAppVersionAccessData(gadget, info.getGadgetEnvironment(), version);
        }    	
         json = new JSONObject();
        if (appVersionAccessData != null) {
            populateJSON(appVersionAccessData, json, info.getSessionId());
        }
        return json;
    }

    /**
     * Writes messageType, message and downloadLink into json. appVersionAccessData and its action
     * are dereferenced, so neither may be null. Any action other than NOTIFY is logged as denied.
     */
    @SuppressWarnings("unchecked")
    public static void populateJSON(AppVersionAccessData appVersionAccessData, JSONObject json, String sessionId) {
        // Provide appropriate response as Json format
        
        AppVersionAccessAction action = appVersionAccessData.getAction();
        
        // Log appropriate messages.
        if (action == AppVersionAccessAction.NOTIFY) {
            logger.info("populateJSON", "logger.applicationVersionNotified", appVersionAccessData, sessionId);
        } else{
            logger.info("populateJSON", "logger.applicationVersionDenied", appVersionAccessData, sessionId);
        }
        
        // messageType is the name of the access action
        json.put(MESSAGE_TYPE, action.toString());
                
        json.put(MESSAGE, appVersionAccessData.getMessage());
        
        String dl_link = appVersionAccessData.getDownloadLink();
        
        // set to null because if empty when passing through the bridge from java to js the string is converted to "null" or undefined if set after Json
        if (StringUtils.isEmpty(dl_link)){
        	dl_link = null;
        }
        // This literal key has the same value as DOWNLOAD_LINK.
        json.put("downloadLink", dl_link);
    }
    
    /**
     * Method to send custom BLOCK message
     * @param req
     * @param resp
     * @param info
     * @throws IOException
     */
    public void sendCustomBlockMessage(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws IOException{
        // Builds a BLOCK reply from the application's own environment and server version. It uses
        // a fixed English message, no translations ("[]") and an empty download link, which
        // populateJSON turns into null.
        JSONObject json = new JSONObject();
        String sessionId = info.getSessionId();

      	GadgetApplication gadgApp = GadgetUtils.getGadgetApplicationFrom(info);

	  	Gadget gadget = gadgApp.getGadget();
	  	Environment environment = gadgApp.getEnvironment();
	  	String version = gadgApp.getServerVersion();
	  	String message = "Old version. Ralsalor Server blocked the application. Contact admin or upgrade to a newer version.";
	  	String multiLanguageNotificationJSON = "[]";
	  	AppVersionAccessAction action = AppVersionAccessAction.BLOCK;
	  	String downloadLink = "";
	  	AppVersionAccessData appVersionAccessData = new AppVersionAccessData(gadget,environment, version, message, action, downloadLink, multiLanguageNotificationJSON);       	 

        populateJSON(appVersionAccessData, json, sessionId);
        setJSONResponse(req, json);
    }
}
