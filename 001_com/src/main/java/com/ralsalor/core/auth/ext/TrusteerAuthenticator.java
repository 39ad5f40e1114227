/*
 * Decides whether a request to a protected resource may proceed, based on a JSON device risk
 * report carried in the WL_TAS header. init maps five configured option values to Accept, Alert or
 * Block. processRequest parses the header into instance fields through extractTrusteerData, and
 * getAction, getAlerts and getErrorMessage read those fields so that the strictest action for any
 * flagged risk wins. A non-failing result stores the device ids and alert list, which
 * getAuthenticationData returns under the key constants that TrusteerLoginModule reads. init must
 * run before processRequest.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthenticator;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TrusteerAuthenticator implements RalsaLorAuthenticator{

	private static final long serialVersionUID = -5188631358117709837L;

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(TrusteerAuthenticator.class, RalsalorLogger.MessagesBundles.CORE);
	
	/**
	 * Map keys shared with TrusteerLoginModule, which reads the values getAuthenticationData
	 * stores under them.
	 */
	public static final String DEVICE_ID = "deviceId";
	public static final String ALERTS = "alerts";
	public static final String TRUSTEER_DEVICE_ID = "trusteerDeviceId";
	
	/**
	 * Option names read in init; each must hold accept, alert or block, in any letter case.
	 */
	private static final String ROOTED_DEVICE_OPTION = "rooted-device";
	private static final String ROOTED_EVIDENCE_OPTION = "rooted-hiders";
	private static final String DEVICE_WITH_MALWARE_OPTION = "device-with-malware";
	private static final String UNSECURED_WIFI_OPTION = "unsecured-wifi";
	private static final String OUTDATED_CONFIG_OPTION = "outdated-configuration";
	                                          
	/**
	 * Codes returned to the client: the first five name a risk and appear in the alerts array or
	 * as the failure message, and the last two report a missing or unparseable header.
	 */
	private static final String TAS_ROOTED_MESSAGE = "TAS_ROOT";
	private static final String TAS_ROOTED_EVIDENCE_MESSAGE = "TAS_ROOT_EVIDENCE";
	private static final String TAS_MALWARE_MESSAGE = "TAS_MALWARE";
	private static final String TAS_UNSECURED_WIFI_MESSAGE = "TAS_WIFI";
	private static final String TAS_OUTDATED_CONFIGURATION_MESSAGE = "TAS_OUTDATED";
	private static final String TAS_INVALID_HEADER_MESSAGE = "TAS_INVALID_HEADER";
	private static final String TAS_NO_HEADER_MESSAGE = "TAS_NO_HEADER";
	   
	/** the header name that contains the device information */
    private static final String TRUSTEER_DATA_HEADER_NAME = "WL_TAS";
    
    /**
     * A risk counts as flagged only when its header value is above zero; an absent entry also
     * yields zero.
     */
    private static final Long FALSE_VALUE = new Long(0);
    
    /**
     * Set by init and only read afterwards.
     */
    private Action rootedEvidenceAction;
    private Action rootedDeviceAction;
    private Action deviceWithMalwareAction;
    private Action unsecuredWifiAction;
    private Action outdatedConfigurationAction;

    /**
     * Overwritten by extractTrusteerData for each parsed header, except malwareInfo, which is
     * replaced only when a new non-empty description arrives.
     */
    private JSONObject trusteerData;
    private boolean hasRootedEvidence;
    private boolean isRooted;
    private boolean hasMaleware;
    private String malwareInfo;
    private String deviceId;
    private boolean unsecuredWifi;
	private boolean outdatedConfiguration;
    
	//values saved to be used by the getAuthenticationData
	private String authenticationDataDeviceId = null;
	private String authenticationDataTrusteerDeviceId = null;
	private Serializable authenticationDataAlerts = null;
	/**
	 * Becomes true after the first non-failing request and is not reset in this class, so a later
	 * failing request leaves the earlier values in place.
	 */
	private boolean authenticationDataFilled=false;
	
	
	
	@Override
	public void init(Map<String, String> options) throws MissingConfigurationOptionException {
        
        // extract configuration options
        String tmp = options.remove(ROOTED_DEVICE_OPTION);
        
        // The option was removed from the caller's map above. fromString matches
        // case-insensitively and returns null for an absent or unknown value: "BLOCK" gives Block,
        // but "deny" gives null and the exception below.
        rootedDeviceAction = Action.fromString(tmp);
        // Options are checked in this fixed order, so only the first bad one is reported.
        if(rootedDeviceAction == null){
        	throw new MissingConfigurationOptionException(ROOTED_DEVICE_OPTION);
        }
        
        tmp = options.remove(ROOTED_EVIDENCE_OPTION);
        rootedEvidenceAction =Action.fromString(tmp);
        if(rootedEvidenceAction == null){
        	throw new MissingConfigurationOptionException(ROOTED_EVIDENCE_OPTION);
        }
        
        tmp = options.remove(DEVICE_WITH_MALWARE_OPTION);
        deviceWithMalwareAction = Action.fromString(tmp);
        if(deviceWithMalwareAction == null){
        	throw new MissingConfigurationOptionException(DEVICE_WITH_MALWARE_OPTION);
        }
        
        tmp = options.remove(UNSECURED_WIFI_OPTION);
        unsecuredWifiAction = Action.fromString(tmp);
        if(unsecuredWifiAction == null){
        	throw new MissingConfigurationOptionException(UNSECURED_WIFI_OPTION);
        }
        
        tmp = options.remove(OUTDATED_CONFIG_OPTION);
        outdatedConfigurationAction = Action.fromString(tmp);
        if(outdatedConfigurationAction == null){
        	throw new MissingConfigurationOptionException(OUTDATED_CONFIG_OPTION);
        }
        
        logger.infoNoExternalization(
        		"init", 
        		"Rooted device: " + rootedDeviceAction + ", " +
        		"Device with malware: " + deviceWithMalwareAction + ", " +
        		"Unsecured wifi: " + unsecuredWifiAction + ", " +
        		"Outdated configuration: " + outdatedConfigurationAction);
                
    }

	@Override
	public AuthenticationResult processRequest(HttpServletRequest request, HttpServletResponse response, 
			boolean isAccessToProtectedResource) throws IOException, ServletException {
		
		try{
			logger.entering("processRequest");

			// Cache headers are stamped before any return, so every outcome carries them,
			// including the early ones.
			HttpUtil.stampWithCacheHeaders(response);

			// Unprotected requests are declined without reading the header.
			if(!isAccessToProtectedResource){
				logger.infoNoExternalization("processRequest", "request not recognized");
				return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
			}

			String data = request.getHeader(TRUSTEER_DATA_HEADER_NAME);
			// A missing header fails with TAS_NO_HEADER and leaves the saved authentication data
			// untouched.
			if(data == null){
				logger.warnNoExternalization("processRequest", "Trusteer header not found.");
				return AuthenticationResult.createFailureResult(new JSONObject(), TAS_NO_HEADER_MESSAGE);
			}

	        // Any exception from parsing, casting or unboxing the header data ends in the
	        // TAS_INVALID_HEADER failure below, including one rethrown by extractTrusteerData.
	        try{
	        	//extract trusteer data out of the header
	        	extractTrusteerData(data);

	        	Action action = getAction();

	        	AuthenticationResult result = null;
	        	// Built before the switch so a blocked failure and a success carry the same alerts
	        	// object; it lists only risks configured as Alert.
	        	JSONObject alerts = getAlertsAsJson();
	        	switch(action){
	        	// Accept and Alert both yield SUCCESS and differ only in log level and in whether
	        	// the alerts array has entries.
	        	case Accept:
	        		logger.infoNoExternalization("processRequest", "Trusteer Authenticator: " +
	        				"Passed access to '" + getProtectedResource() + "'." +
	        				"Ralsalor DeviceId: " + getRalsalorDeviceId() + ", " +
	        				"Trusteer Device Id: " + getTrusteerDeviceId());
	        		result = AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
	        		break;
	        	case Alert:
	        		logger.warnNoExternalization("processRequest", "Trusteer Authenticator: " +
	        				"Alert during access to '" + getProtectedResource() + "'." +
	        				"Ralsalor DeviceId: " + getRalsalorDeviceId() + ", " +
	        				"Trusteer Device Id: " + getTrusteerDeviceId());
	        		result = AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
	        		break;
	        	// Block fails with the alerts object and the code of the first blocking risk.
	        	case Block:
	        		logger.warnNoExternalization("processRequest", "Trusteer Authenticator: " +
	        				"Failed to access '" + getProtectedResource() + "'." +
	        				"Ralsalor DeviceId: " + getRalsalorDeviceId() + ", " +
	        				"Trusteer Device Id: " + getTrusteerDeviceId());
	        		result = AuthenticationResult.createFailureResult(alerts, getErrorMessage());
	        		break;
	        	default:
	        		break;
	        	}

	        	//if result is not a failure - add the alerts
	        	if(result.getStatus() != AuthenticationStatus.FAILURE){
	        		// Accept and Alert both reach here, since neither yields FAILURE.
	        		result.setJson(alerts);
	        		
	        		//save values that will be used by getAuthenticationData()
	        		authenticationDataDeviceId = getRalsalorDeviceId();
	        		authenticationDataTrusteerDeviceId = getTrusteerDeviceId();
	        		// The value under ALERTS is the JSONArray built by getAlertsAsJson, which
	        		// TrusteerLoginModule casts back to JSONArray.
	        		authenticationDataAlerts = (Serializable) alerts.get(ALERTS);
	        		authenticationDataFilled=true;
	        	}

	        	return result;
	        }catch (Exception e) {
	        	// The exception message goes only to the log; the client sees the generic
	        	// TAS_INVALID_HEADER code with empty JSON.
	        	logger.errorNoExternalization(e, "processRequest", "Unexpected error: " + e.getMessage());
	            return AuthenticationResult.createFailureResult(new JSONObject(), TAS_INVALID_HEADER_MESSAGE);
	        }
		}finally{
			// Runs on every return and exception path, so each entering log line is paired with an
			// exiting one.
			logger.exiting("processRequest");
		}
    }

	@Override
	public AuthenticationResult processRequestAlreadyAuthenticated(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try{
			logger.entering("processRequestAlreadyAuthenticated");
			//let processRequest handle the operation, and just change the status on success
			AuthenticationResult res = processRequest(request, response, true);
			// Only SUCCESS is rewritten to REQUEST_NOT_RECOGNIZED, keeping its alerts JSON.
			// Failures pass through unchanged, so a device that is now blocked still fails here.
			if(res.getStatus() == AuthenticationStatus.SUCCESS){
				JSONObject jsonObject = res.getJson();
				res = AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
				res.setJson(jsonObject);
			}
			return res;
		}finally{
			logger.exiting("processRequestAlreadyAuthenticated");
		}
	}

	@Override
	public Map<String, Object> getAuthenticationData() {
		try{
			logger.entering("getAuthenticationData");
			
			// A fresh map is built on each call and stays empty until a request has passed. The
			// device id entry is null when the header had no device_key.
			Map<String, Object> result = new HashMap<String, Object>();
			
			//add items to the map only if there were values saved
			if (authenticationDataFilled){
				result.put(DEVICE_ID, authenticationDataDeviceId);
				result.put(TRUSTEER_DEVICE_ID,authenticationDataTrusteerDeviceId);
				result.put(ALERTS, authenticationDataAlerts);
			}
			
			return result;
		}finally{
			logger.exiting("getAuthenticationData");
		}
	}

	@Override
	public AuthenticationResult processAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
			String errorMessage) throws IOException, ServletException {
		// Always fails with empty JSON and a null message; the errorMessage argument is not used.
		return AuthenticationResult.createFailureResult(new JSONObject(), null);
	}

	@Override
	public HttpServletRequest getRequestToProceed(HttpServletRequest currentRequest,HttpServletResponse currentResponse, UserIdentity user) throws IOException {
		return null;
	}

	@Override
	public boolean changeResponseOnSuccess(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return false;
	}

	@Override
	public RalsaLorAuthenticator clone() throws CloneNotSupportedException {
		return null;
	}
	
	private void extractTrusteerData(String data) throws IOException {
	    try {
	        // JSONObject.parse throws IOException on malformed text, which is caught below, logged
	        // and rethrown.
	        trusteerData = JSONObject.parse(data);
	
	        if (trusteerData.containsKey("device_key")) {
	            deviceId = trusteerData.get("device_key").toString();
	        }
	        else{
	        	deviceId = null;
	        	logger.warnNoExternalization("extractTrusteerData", "device_key not found");
	        }
	        
	        // The Long is unboxed for the comparison. An entry present without "value" gives null
	        // and a NullPointerException, which the RuntimeException catch handles.
	        hasMaleware = getTrusteerValue("malware.any") > FALSE_VALUE;
	        if (hasMaleware) {
	        	//need to get additional data
	        	String mwInfo = (String)((JSONObject)trusteerData.get("malware.any")).get("additionalData"); 
	        	if (mwInfo != null && mwInfo.length() > 0){
	        		malwareInfo = mwInfo;
	        	}
	        }
	        isRooted = getTrusteerValue("os.rooted") > FALSE_VALUE;
	        hasRootedEvidence = getTrusteerValue("os.rooted.hiders") > FALSE_VALUE;
	        unsecuredWifi = getTrusteerValue("network.wifi") > FALSE_VALUE;
	        outdatedConfiguration = getTrusteerValue("tas.config_update") > FALSE_VALUE;
	        
	
			// Builds a comma-terminated log list of flagged risks. For example, malware with
			// additionalData "x" plus rooted gives "Malware (x),Rooted,".
			String riskAssessment = "";
			if (hasMalware()){
				if(malwareInfo != null){
					riskAssessment += "Malware (" + malwareInfo + ")" + ",";
				}
				else{
					riskAssessment += "Malware" + ",";
				}
			}
			if(isRooted()){
				riskAssessment += "Rooted,";
			}
			if(hasRootedEvidence){
				riskAssessment += "Rooted evidence,";
			}

			if(isUnsecuredWifi()){
				riskAssessment += "Unsecured Wifi,";
			}

			if(outdatedConfiguration()){
				riskAssessment += "Outdated configuration, ";
			}


			// An empty string means no risk was flagged, so nothing is logged.
			if (riskAssessment.length()>0){
				logger.warnNoExternalization("extractTrusteerData", "Trusteer Risk Assessment for Ralsalor DeviceId: '" +
						getRalsalorDeviceId() + "', Trusteer DeviceId: '" + getTrusteerDeviceId() + "': " + riskAssessment);
			}
	    } catch (IOException e) {
	    	// The raw header text is logged before rethrowing, and processRequest turns the error
	    	// into a failure result.
	    	logger.errorNoExternalization(e, "extractTrusteerData", "Invalid trusteer data [" + data + "] with error " + e.getMessage());
	        throw e;
	    } catch (RuntimeException e) {
	    	// Covers class casts, missing "value" entries and similar shape errors in the parsed
	    	// data.
	    	logger.errorNoExternalization(e, "extractTrusteerData", "Missing trusteer data [" + data + "] with error " + e.getMessage());
	        throw e;
	    }
	}
	
	/**
	 * Each risk key is expected to map to an object holding a Long under "value". For example,
	 * {"os.rooted":{"value":1}} yields 1, which counts as flagged; an absent key yields
	 * FALSE_VALUE.
	 */
	private Long getTrusteerValue(String name) {
	    if (trusteerData.containsKey(name)) {
	        return (Long) ((JSONObject)trusteerData.get(name)).get("value");
	    }
	    return FALSE_VALUE;
	}

	/**
	 * Used only in log messages.
	 */
	private String getProtectedResource(){
		return AuthenticationContext.getCurrentResource().getResourceId();
	}
	
	@Override
	public int hashCode() {
		// equals compares every field used here, so equal instances always get equal hash codes.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((deviceWithMalwareAction == null) ? 0
						: deviceWithMalwareAction.hashCode());
		result = prime
				* result
				+ ((outdatedConfigurationAction == null) ? 0
						: outdatedConfigurationAction.hashCode());
		result = prime
				* result
				+ ((rootedDeviceAction == null) ? 0 : rootedDeviceAction
						.hashCode());
		result = prime * result
				+ ((trusteerData == null) ? 0 : trusteerData.hashCode());
		result = prime
				* result
				+ ((unsecuredWifiAction == null) ? 0 : unsecuredWifiAction
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TrusteerAuthenticator other = (TrusteerAuthenticator) obj;
		if (deviceWithMalwareAction != other.deviceWithMalwareAction)
			return false;
		if (outdatedConfigurationAction != other.outdatedConfigurationAction)
			return false;
		if (rootedDeviceAction != other.rootedDeviceAction)
			return false;
		if (trusteerData == null) {
			if (other.trusteerData != null)
				return false;
		} else if (!trusteerData.equals(other.trusteerData))
			return false;
		if (unsecuredWifiAction != other.unsecuredWifiAction)
			return false;
		if (authenticationDataDeviceId == null) {
			if (other.authenticationDataDeviceId != null)
				return false;
		} else if (!authenticationDataDeviceId.equals(other.authenticationDataDeviceId))
			return false;
		if (authenticationDataTrusteerDeviceId == null) {
			if (other.authenticationDataTrusteerDeviceId != null)
				return false;
		} else if (!authenticationDataTrusteerDeviceId.equals(other.authenticationDataTrusteerDeviceId))
			return false;
		if (authenticationDataAlerts == null) {
			if (other.authenticationDataAlerts != null)
				return false;
		} else if (!authenticationDataAlerts.equals(other.authenticationDataAlerts))
			return false;
		if (this.authenticationDataFilled != other.authenticationDataFilled) {
			return false;
		}
		return true;
	}
	
	private String getTrusteerDeviceId() {
		return deviceId;
	}
	
	/**
	 * Taken from MobileClientData rather than the header; the header's device_key is what
	 * getTrusteerDeviceId returns.
	 */
	private String getRalsalorDeviceId() {
		return MobileClientData.getContextDeviceId();
	}
	private boolean isRooted() {
		return isRooted;
	}

	private boolean hasRootedEvidence() {
		return hasRootedEvidence;
	}

	private boolean hasMalware() {
		return hasMaleware;
	}
	
	private boolean isUnsecuredWifi() {
		return this.unsecuredWifi;
	}
	
	private boolean outdatedConfiguration() {
		return this.outdatedConfiguration;
	}

	/**
	 * Starts at Accept and raises the level for each flagged risk. With malware set to Alert and
	 * unsecured-wifi set to Block, both flagged, the result is Block. With nothing flagged the
	 * result is Accept whatever the configuration.
	 */
	private Action getAction(){

		Action action = Action.Accept;

		if(hasMalware()){
			action = Action.max(action, this.deviceWithMalwareAction);
		}

		if(isRooted()){
			action = Action.max(action, this.rootedDeviceAction);
		}

		if(hasRootedEvidence()){
			action = Action.max(action, this.rootedEvidenceAction);
		}

		if(isUnsecuredWifi()){
			action = Action.max(action, this.unsecuredWifiAction);
		}

		if(outdatedConfiguration()){
			action = Action.max(action, this.outdatedConfigurationAction);
		}

		return action;
	}

	/**
	 * Lists only risks that are both flagged and configured as Alert. For example, rooted on Alert
	 * and malware on Block, both flagged, yields just TAS_ROOT.
	 */
	private List<String> getAlerts(){
		List<String> alerts = new ArrayList<String>();
		if(hasMalware() && deviceWithMalwareAction == Action.Alert){
			alerts.add(TAS_MALWARE_MESSAGE);
		}

		if(isRooted() && rootedDeviceAction == Action.Alert){
			alerts.add(TAS_ROOTED_MESSAGE);
		}

		if(hasRootedEvidence() && rootedEvidenceAction == Action.Alert){
			alerts.add(TAS_ROOTED_EVIDENCE_MESSAGE);
		}
		
		if(isUnsecuredWifi() && unsecuredWifiAction == Action.Alert){
			alerts.add(TAS_UNSECURED_WIFI_MESSAGE);
		}
		
		if(outdatedConfiguration() && outdatedConfigurationAction == Action.Alert){
			alerts.add(TAS_OUTDATED_CONFIGURATION_MESSAGE);
		}

		return alerts;
	}
	
	/**
	 * Returns null unless the combined action is Block. Otherwise it returns the first risk, in
	 * the order malware, rooted, rooted evidence, unsecured wifi, outdated configuration, that is
	 * flagged and set to Block; rooted and wifi both blocking gives TAS_ROOT.
	 */
	private String getErrorMessage(){

		if(getAction() != Action.Block){
			return null;
		}

		if(hasMalware() && deviceWithMalwareAction == Action.Block){
			return TAS_MALWARE_MESSAGE;
		}

		if(isRooted() && rootedDeviceAction == Action.Block){
			return TAS_ROOTED_MESSAGE;
		}

		if(hasRootedEvidence() && rootedEvidenceAction == Action.Block){
			return TAS_ROOTED_EVIDENCE_MESSAGE;
		}
		
		if(isUnsecuredWifi() && unsecuredWifiAction == Action.Block){
			return TAS_UNSECURED_WIFI_MESSAGE;
		}
		
		if(outdatedConfiguration() && outdatedConfigurationAction == Action.Block){
			return TAS_OUTDATED_CONFIGURATION_MESSAGE;
		}
		
		return null;
	}
	
	/**
	 * Wraps the list as {"alerts":[...]}, using the same key text as ALERTS. With no alerts the
	 * array is empty rather than absent.
	 */
	private JSONObject getAlertsAsJson(){
		List<String> alerts = getAlerts();
		JSONObject result = new JSONObject();
		JSONArray alertsArray = new JSONArray();
		for(String alert : alerts){
			alertsArray.add(alert);
		}

		result.put("alerts", alertsArray);
		return result;
	}
	
	/**
	 * Ordered by strictness: Accept, then Alert, then Block.
	 */
	private enum Action{
		Accept,
		Alert,
		Block;

		/**
		 * Null or any unmatched text returns null, which init reports as a missing option.
		 */
		public static Action fromString(String value){
			if(Accept.toString().equalsIgnoreCase(value)){
				return Accept;
			}
			if(Alert.toString().equalsIgnoreCase(value)){
				return Alert;
			}
			if(Block.toString().equalsIgnoreCase(value)){
				return Block;
			}
			return null;
		}

		/**
		 * Argument order does not matter: Block beats Alert, which beats Accept, so max(Alert,
		 * Accept) is Alert.
		 */
		public static Action max(Action action1, Action action2){
			if(action1 == Block || action2 == Block){
				return Block;
			}
			if(action1 == Alert || action2 == Alert){
				return Alert;
			}

			return Accept;
		}
	}
}
