package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthenticator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**This authenticator is not actually an authentication mechanism. its purpose is forcing the client to prove it is able to send
 * HTTP headers under the same domain the RalsaLor server serves. This is to block XSRF (Cross Site Request Forgery) attacks.
 * The mechanism of guaranteeing this is very simple : the server sends a "WL-Instance-Id" header to the client, and the client 
 * must respond to all subsequent requests with the same "WL-Instance-Id" header.
 */
@DeviceSSO(supported = false)
public class AntiXSRFAuthenticator implements RalsaLorAuthenticator {

	/** Serialization ID */
	private static final long serialVersionUID = 3847033801852567132L;

	/**The name of the HTTP header in which the instance id is held. The client must reply to requests with this header, in order
	 * to proceed. 
	 */
	private static final String INSTANCE_ID_HEADER_NAME = "WL-Instance-Id";
	
	/** The name of the parameter in the authentication data holding the saved instance id */
	static final String SESSION_ATTRIBUTE_INSTANCE_ID = "savedInstanceId";

	/** The name of the parameter in the authentication data holding the instance id received in request */
	static final String REQUEST_INSTANCE_ID = "requestInstanceId";

	/**
	 * These three fields are filled only after a successful handshake. Until then
	 * getAuthenticationData returns an empty map.
	 */
	private String authenticationDataSavedInstanceId = null;
	private String authenticationDataRequestInstanceId = null;
	private boolean authenticationDataFilled = false;

	/**
	 * The status of this authenticator.
	 */
	private static enum Status{
		/** The hand-shake has not been started */
		NOT_STARTED,
		/** The client received the hand-shake and we are now waiting for it to recognize it */
		AWAITING_INSTANCE_ID_HEADER}

	/**
	 * Holds the saved instance id. It is generated on first use
	 */
	private String savedInstanceId = null;
	
	
	/** The actual state of the hand-shake */
	private Status status = Status.NOT_STARTED;
	
	public AntiXSRFAuthenticator(){}
	
	@Override
	public void init(Map<String, String> options)
			throws MissingConfigurationOptionException {
	}

	@Override
	public boolean changeResponseOnSuccess(HttpServletRequest request, HttpServletResponse response) {
		return false;
	}
	
	@Override
	public AuthenticationResult processRequest(HttpServletRequest request,
			HttpServletResponse response, boolean isAccessToProtectedResource)
			throws IOException, ServletException {
		
		//access to non-protected resources - just ignore
		if (!isAccessToProtectedResource){
			// Requests to unprotected resources never start or advance the handshake.
			return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
		}
		
		//check the hand-shake status
		
		String savedInstanceId = getInstanceId(request);
		
		// Status only moves forward, through getChallenge. No code path returns it to NOT_STARTED.
		switch (status){
		case NOT_STARTED:  //send a challenge to check that the client is able to read the headers under our server
			// The first protected request is always challenged, even if it already carries a
			// matching header.
			return getChallenge(savedInstanceId);
		case AWAITING_INSTANCE_ID_HEADER: //if instance id matched - all done
 			String instanceId = request.getHeader(INSTANCE_ID_HEADER_NAME);
			// A missing or empty header never matches. The comparison is exact and case-sensitive.
			if (!StringUtils.isEmpty(instanceId) && instanceId.equals(savedInstanceId)){
				//instance is OK -  we are done!
				authenticationDataSavedInstanceId=savedInstanceId;
				authenticationDataRequestInstanceId=instanceId;
				authenticationDataFilled=true;
				
				return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
			}else{
				//the client didn't return the instance id or returned it wrong - send it again...
				return getChallenge(savedInstanceId);
			}
		// Unreachable with the two current statuses. A new Status value must get its own case, or
		// requests will throw.
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * @param instanceId the instance id to challenge the client with
	 * @return an AuthenticationResult containing the instance id
	 */
	private AuthenticationResult getChallenge(String instanceId)
	{
		JSONObject resultJson = new JSONObject();
		resultJson.put(INSTANCE_ID_HEADER_NAME,instanceId);
		// Every challenge, including a repeat after a wrong header, leaves the state at
		// AWAITING_INSTANCE_ID_HEADER with the same id.
		status = Status.AWAITING_INSTANCE_ID_HEADER;
		AuthenticationResult result = AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
		result.setJson(resultJson);
		return result;
	}
	
	@Override
	public AuthenticationResult processRequestAlreadyAuthenticated(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		
		String savedInstanceId = getInstanceId(request);

		// getInstanceId never returns null, so a missing header compares false and triggers a new
		// challenge instead of an exception. A matching header lets the request pass without
		// further handling.
		if (savedInstanceId.equals(request.getHeader(INSTANCE_ID_HEADER_NAME))){
			return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
		}else{
			return getChallenge(savedInstanceId);
		}
	}

	@Override
	public Map<String, Object> getAuthenticationData() {
		Map<String, Object> authenticationData = new HashMap<String, Object>();
		if (authenticationDataFilled){
			authenticationData.put(SESSION_ATTRIBUTE_INSTANCE_ID,authenticationDataSavedInstanceId);
			authenticationData.put(REQUEST_INSTANCE_ID,authenticationDataRequestInstanceId);
		}
		return authenticationData;
	}

	@Override
	public AuthenticationResult processAuthenticationFailure(
			HttpServletRequest request, HttpServletResponse response,
			String errorMessage) throws IOException, ServletException {
		// Failure carries an empty JSON body and a null message.
		return AuthenticationResult.createFailureResult(new JSONObject(),null);
	}

	@Override
	public HttpServletRequest getRequestToProceed(HttpServletRequest currentRequest,HttpServletResponse currentResponse,UserIdentity user) throws IOException 
	{
		//this is not the intended use of the server
		return null;
	}

	@Override
	public RalsaLorAuthenticator clone() throws CloneNotSupportedException {
		// Shallow copy. A clone made after first use keeps the same savedInstanceId and status.
		return (RalsaLorAuthenticator) super.clone();
	}

	/**
	 * @param request
	 * 		the servlet request
	 * @return
	 * 		the instance id
	 */
	private String getInstanceId(HttpServletRequest request)
	{
		 // The token is generated once per instance, on first use, and then reused. The request
		 // argument is not read.
		 if (savedInstanceId == null){
			 savedInstanceId = SecureRandomUtil.getRandomToken();
		 }
		 return savedInstanceId;
	}
}
