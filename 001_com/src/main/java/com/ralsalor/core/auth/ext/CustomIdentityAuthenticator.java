/*
 * Forwards each protected request to an external identity provider as a JSON POST and turns the
 * provider's JSON status into an AuthenticationResult. The message holds the request headers, any
 * challenge answer and the state id kept from the previous call. The URL ends in
 * startAuthorization or handleChallengeAnswer, depending on whether an exchange is already under
 * way. ProviderResponse checks the reply's shape and throws InvalidProviderResponseException on
 * bad input, which processRequest turns into a failure result with a message. On success, the user
 * name, display name and attributes stay in instance fields for getAuthenticationData, whose keys
 * match the constants CustomIdentityLoginModule reads. Outgoing calls carry a bearer token held in
 * a static field shared by every instance.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.authorization.server.AccessToken;
import com.ralsalor.authorization.server.AuthorizationServer;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class CustomIdentityAuthenticator extends RalsalorProtocolAuthenticator {
	
	// Authenticator configuration options
	
	private static final String PROVIDER_URL_OPTION_NAME = "providerUrl";
	
	private static final long serialVersionUID = 1176881571583467104L;

	// JSON response attributes names
	private static final String STATUS_ATTRIBUTE = "status";
	private static final String CHALLENGE_ATTRIBUTE = "challenge";
	private static final String HANDLE_CHALLENGE_ANSWER_PATH = "/handleChallengeAnswer";
	private static final String START_AUTHORIZATION_PATH = "/startAuthorization";
	private static final String STATE_ID_ATTRIBUTE = "stateId";
	private static final String CHALLENGE_ANSWER_ATTRIBUTE = "challengeAnswer";
	private static final String HEADERS_ATTRIBUTE = "headers";
	
	// Response status values
	private static final String STATUS_SUCCESS = "success";
	private static final String STATUS_FAILURE = "failure";
	private static final String STATUS_CHALLENGE = "challenge";
	
	// User Identity attributes names
	private static final String USER_IDENTITY_ATTRIBUTE = "userIdentity";
	private static final String USER_NAME_ATTRIBUTE = "userName";
	private static final String DISPLAY_NAME_ATTRIBUTE = "displayName";
	private static final String CUSTOM_ATTRIBUTES_ATTRIBUTE = "attributes";
	
	/**
	 * Random once per class load, so every token generated in this JVM carries the same client id
	 * until a restart.
	 */
	private static String CLIENT_ID = UUID.randomUUID().toString();
	/**
	 * Shared by all instances; sendAuthorizationRequest replaces it when it is missing or close to
	 * expiry.
	 */
	private static AccessToken accessToken = null;
	
	private static RalsalorServerLogger logger = new RalsalorServerLogger(
			CustomIdentityAuthenticator.class,
			RalsalorLogger.MessagesBundles.CORE);
	
	// Transient authentication information. Will be reset after the current authentication process is completed 
	String stateId = null;
	/**
	 * Set only when the provider reports success, and read by getAuthenticationData; stateId,
	 * declared just above, carries the provider's state id between calls.
	 */
	String userName = null;
	String displayName = null;
	Map<String, String> customAttributes = null;
	
	private String providerUrl;

	@Override
	public void init(Map<String, String> option) throws MissingConfigurationOptionException {
		// The superclass init runs first; a missing or empty providerUrl then stops
		// initialisation. The option is removed afterwards so it is not passed on.
		super.init(option);
		this.providerUrl = option.get(PROVIDER_URL_OPTION_NAME);
		if (providerUrl == null || providerUrl.isEmpty()) {
			throw new MissingConfigurationOptionException(PROVIDER_URL_OPTION_NAME);
		}
		// These are options which should not be passed down to the login modules, so we remove them.
		option.remove(PROVIDER_URL_OPTION_NAME);
	}

	@Override
	public AuthenticationResult processRequest(HttpServletRequest request,
			HttpServletResponse response, boolean isAccessToProtectedResource) throws IOException,
			ServletException {
		// Unprotected requests never reach the provider.
		if (! isAccessToProtectedResource) {
			// Treat as an unsecured request 
			return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
		}
		
		// Collect all request headers in JSON form
		JSONObject msg = new JSONObject();
		msg.put(HEADERS_ATTRIBUTE, getRequestHeadersAsJson(request));
		
		// When calling `processRequest` with isAccessToProtectedResource == true, we
		// expect the request to one of the following forms:
		//    (1) Contain a challenge response		
		//    (2) Contain the ID of an ongoing authentication session
		//    (3) Contain neither (in which case we start new authorization process)
		JSONObject challengeResponse = (JSONObject) getChallengeResponse(request);
		// The cast above requires any challenge answer to be a JSON object; when one is present it
		// is forwarded under challengeAnswer.
		if (challengeResponse != null) {
			msg.put(CHALLENGE_ANSWER_ATTRIBUTE, challengeResponse);
		} 

		if (stateId != null) {
			msg.put(STATE_ID_ATTRIBUTE, stateId);
		}

		// With providerUrl "P" and realm "R", the URL is "P/R/startAuthorization" when there is
		// neither a state id nor an answer, and "P/R/handleChallengeAnswer" otherwise.
		String requestUrl = providerUrl  + "/" + getRealmName();
		
		// Send the gathered authorization information to the custom identity provider
		if (stateId == null && challengeResponse == null) {
			requestUrl += START_AUTHORIZATION_PATH;
		} else { 
			requestUrl += HANDLE_CHALLENGE_ANSWER_PATH;
		}

		ProviderResponse providerResponse;
		try {
			JSONObject jsonResponse = sendAuthorizationRequest(msg, requestUrl);
			providerResponse = new ProviderResponse(jsonResponse);
		} catch (InvalidProviderResponseException e) {
			// When authentication fails due to invalid response from the custom authentication provider,
			// we return authentication failure (with relevant error message) to the outside world.
			// We always initialise and return new object because we haven't had a successful 
			// login from the custom authentication provider, so we ignore any authentication data
			// we might have received.
			String messageToClient = null;
			// Every exception built with the one-argument constructor has this type, which covers
			// the JSON parse failure and all checks in ProviderResponse. Those messages are
			// replaced by the generic text; only CONNECTION_FAILED and UNSUCCESSFUL messages reach
			// the client as written.
			if (e.errorType == ProviderResponseErrorType.INVALID_JSON_RESPONSE) {
				messageToClient = "Invalid JSON response from the custom authentication provider. See server log for more details.";
			} else {
				// Any other type of errors should contain client-friendly error messages. So we just
				// pass the error message as-is.
				messageToClient = e.getMessage();
			}
			
			// This path returns before stateId is reassigned, so the previous state id is sent
			// again on the next request.
			return AuthenticationResult.createFailureResult(new JSONObject(), messageToClient);
		}
		
		// We are happy with the validity of the provider's response. Save the stateId for next interactions (if any)
		this.stateId = providerResponse.stateId;

		// The stateId stored above is null when the provider omits it, and the next request
		// without an answer then goes to startAuthorization. On success the identity fields are
		// overwritten with the validated values.
		if (providerResponse.status.equals(STATUS_SUCCESS)) {
			this.userName = providerResponse.userName;
			this.displayName = providerResponse.displayName;
			this.customAttributes = providerResponse.customAttributes;
			return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
		} else if (providerResponse.status.equals(STATUS_CHALLENGE)) {
			// The provider's challenge object is handed to the client unchanged as the result's
			// JSON.
			AuthenticationResult result = AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
			result.setJson(providerResponse.challenge);
			return result;
		} else { //STATUS_FAILURE
			// Only "failure" can reach this branch, because ProviderResponse rejects every other
			// unknown status.
			return AuthenticationResult.createFrom(AuthenticationStatus.FAILURE);
		}
	}
	
	@Override
	public Map<String, Object> getAuthenticationData() {
		// Values are null until a success has been processed, and the attributes entry stays null
		// when the provider sent no attributes.
		Map<String, Object> authenticationData = new HashMap<String, Object>();

		authenticationData.put(USER_NAME_ATTRIBUTE, this.userName);
		authenticationData.put(DISPLAY_NAME_ATTRIBUTE, this.displayName);
		authenticationData.put(CUSTOM_ATTRIBUTES_ATTRIBUTE, this.customAttributes);
		
		return authenticationData;
	}

	/**
	 * Every value of a repeated header is kept in order, so two Accept headers with values a and b
	 * become {"Accept":["a","b"]}.
	 */
	private JSONObject getRequestHeadersAsJson(HttpServletRequest request) {
		JSONObject res = new JSONObject();
		Enumeration<?> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = (String) headerNames.nextElement();
			JSONArray headerValues = new JSONArray();
			res.put(headerName, headerValues);
			int i = 0;
			for (Enumeration<?> values = request.getHeaders(headerName); values.hasMoreElements();) {
				headerValues.add(i++, values.nextElement());
			}
        }
		return res;
	}
	
	
	// May throw InvalidProviderResponseException if provider response is invalid
	private JSONObject sendAuthorizationRequest(JSONObject msg, String providerUrl) throws InvalidProviderResponseException {
		// A new client is built for every call. It is closed after a connection failure, after a
		// non-200 status, and in the finally block after parsing.
		CloseableHttpClient httpClient = null; 
		httpClient = HttpClientBuilder.create().build();

		HttpPost request = new HttpPost(providerUrl);
		
		try {
			request.setEntity(new StringEntity(msg.serialize()));
		} catch (IOException e) {
			logger.debug("sendAuthorizationRequest", e.getMessage());
		}
		
		AuthorizationServer authorizationServer = AuthorizationServer.getInstance();

		request.setHeader("Content-type","application/json");

		// Token generation gets empty realm collections and a lifetime of 3600 seconds.
		Map<String, Long> successfulRealms = new HashMap<String, Long>();
		Set<String> mandatoryRealms = new HashSet<String>();
		
		// Times are in seconds. The shared token is reused until the current time is within 120
		// s of its expiration. For example, expiration 1000 means reuse up to 880.
		if (accessToken == null || (System.currentTimeMillis() / 1000) + 120 > accessToken.getExpiration()) {
			accessToken = authorizationServer.generateAccessToken("MFPServer", CLIENT_ID, successfulRealms, mandatoryRealms, 3600L);
		}
		// The provider receives the shared token in its JWS string form as a bearer credential.
		request.setHeader("Authorization","Bearer " + accessToken.toJWSString());
		
		HttpResponse response;
		try {
			response = httpClient.execute(request);
		} catch (Exception e) {
			// Note: We should consider logging the exception here.
			closeHttpClient(httpClient);
			throw new InvalidProviderResponseException(ProviderResponseErrorType.CONNECTION_FAILED, 
					"Failed to connect to the custom authentication provider at URL: " + providerUrl);
		}

		int statusCode = response.getStatusLine().getStatusCode();
		// Any status other than 200, including other 2xx codes such as 204, raises UNSUCCESSFUL.
		// The code is part of the message, which reaches the client.
		if (statusCode != HttpStatus.SC_OK) {
			closeHttpClient(httpClient);
			throw new InvalidProviderResponseException(ProviderResponseErrorType.UNSUCCESSFUL, "Receieved unsuccessful response "
					+ "from the custom authentication provider. Status code: " + statusCode);
		}

		InputStream in = null;
		try {
			in = response.getEntity().getContent();
			return JSONObject.parse(in);
		} catch (Exception e) {
			// The parse error is only logged at debug level; the client gets the generic
			// invalid-JSON text.
			logger.debug("sendAuthorizationRequest", "JSON parsing failed: " + e.getMessage());
			throw new InvalidProviderResponseException("JSON parsing failed.");
		} finally {
			closeHttpClient(httpClient);
		}
	}
	
	/**
	 * A failure to close is logged as a warning and not rethrown, so it cannot replace the result
	 * or exception of the caller.
	 */
	private void closeHttpClient(CloseableHttpClient httpClient) {
		try {
			if (httpClient != null)
				httpClient.close();
		} catch (IOException e) {
			logger.warn("sendAuthorizationRequest", Messages.logger.failed_to_close_http_client, e.getMessage());
		}
	}

	////////////////////////
	// <<Inner types>>

	private enum ProviderResponseErrorType {
		CONNECTION_FAILED,
		UNSUCCESSFUL,
		INVALID_JSON_RESPONSE
	}

	/**
	 * A non-static inner class; errorType decides in processRequest whether the message is shown
	 * to the client.
	 */
	private class InvalidProviderResponseException extends Exception {
		
		private static final long serialVersionUID = 5256151984228949675L;
		
		ProviderResponseErrorType errorType;
		
		InvalidProviderResponseException(String errorMsg) {
			super(errorMsg);
			errorType = ProviderResponseErrorType.INVALID_JSON_RESPONSE;
		}
		InvalidProviderResponseException(ProviderResponseErrorType errorType, String errorMsg) {
			super(errorMsg);
			this.errorType = errorType;
		}
	}

	/**
	 * Built only from a parsed provider reply; its fields are copied into the authenticator by
	 * processRequest.
	 */
	private class ProviderResponse {
		String status;
		String stateId = null;
		JSONObject challenge = null;
		String userName = null;
		String displayName = null;
		@SuppressWarnings("unchecked")
		HashMap<String, String> customAttributes = null;
		
		@SuppressWarnings({ "unchecked", "null" })
		ProviderResponse(JSONObject json) throws InvalidProviderResponseException {
			logger.debug("ProviderResponse", "Received JSON from custom authentication provider: " + json.toString());
					
			try {
				// Each attribute read is cast inside its own try, so a value of the wrong JSON
				// type becomes an InvalidProviderResponseException naming that attribute, not a
				// ClassCastException.
				stateId = (String) json.get(STATE_ID_ATTRIBUTE);
			} catch (ClassCastException e) {
				throw new InvalidProviderResponseException("Illegal value of stateId attribute. String value expected");
			}
			
			try {
				status = (String) json.get(STATUS_ATTRIBUTE);
			} catch (ClassCastException e) {
				throw new InvalidProviderResponseException("Illegal value of status attribute. String value expected");
			}
			if (status == null) {
				throw new InvalidProviderResponseException("Missing status");
			} 
			
			// Success requires a userIdentity object with string userName and displayName.
			// Attributes are optional, but every value must be a string: {"role":"admin"} is
			// accepted and {"age":5} is rejected.
			if (status.equals(STATUS_SUCCESS)) {
				JSONObject userIdentity = null; 
				try {
					userIdentity = (JSONObject) json.get(USER_IDENTITY_ATTRIBUTE);
				} catch (ClassCastException e1) {
					throw new InvalidProviderResponseException("Illegal value of " + USER_IDENTITY_ATTRIBUTE + " attribute. Expecting a JSON object with the " + USER_NAME_ATTRIBUTE + " and " + DISPLAY_NAME_ATTRIBUTE);
				}
				
				if (userIdentity == null) {
					throw new InvalidProviderResponseException("Missing user identity");					
				}

				try {
					userName = (String) userIdentity.get(USER_NAME_ATTRIBUTE);
				} catch (ClassCastException e) {
					throw new InvalidProviderResponseException("Illegal value of " + USER_NAME_ATTRIBUTE +" attribute. String value expected");					
				}
				if (userName == null) {
					throw new InvalidProviderResponseException("Missing "+ USER_NAME_ATTRIBUTE);
				}

				try {
					displayName = (String) userIdentity.get(DISPLAY_NAME_ATTRIBUTE);
				} catch (ClassCastException e) {
					throw new InvalidProviderResponseException("Illegal value of displayName attribute. String value expected");					
				}
				if (displayName == null) {
					throw new InvalidProviderResponseException("Missing displayName");
				}
				
				try {
					JSONObject jsonAttributes = (JSONObject) userIdentity.get(CUSTOM_ATTRIBUTES_ATTRIBUTE);
				
					if (jsonAttributes != null) {
						customAttributes = new HashMap<String, String>();
						for (Object key : jsonAttributes.keySet()) {
							customAttributes.put((String)key, (String)jsonAttributes.get(key));
						}
					}
				} catch (ClassCastException e) {
					throw new InvalidProviderResponseException("Invalid format for uset identity attributes. Expecting JSON object with String key / value pairs ");					
				}
			} else if (status.equals(STATUS_CHALLENGE)) {
				try {
					challenge = (JSONObject) json.get(CHALLENGE_ATTRIBUTE);
				} catch (ClassCastException e) {
					throw new InvalidProviderResponseException("Illegal value of challenge attribute. JSON object expected");
				}
				if (challenge == null) {
					throw new InvalidProviderResponseException("Missing challenge");
				} 
			} else if (! status.equals(STATUS_FAILURE)) {
				throw new InvalidProviderResponseException("Status should be one of: \"" + STATUS_SUCCESS + "\" / \"" + STATUS_FAILURE + "\" / \"" + STATUS_CHALLENGE + "\"");
			}	
		}
	}
	
	/**
	 * True when the URI ends with either provider path, such as "/x/R/startAuthorization"; a null
	 * URI gives false.
	 */
	public static boolean isCustomIdentityServerRequest(HttpServletRequest req) {
		return req.getRequestURI() != null
				 && (req.getRequestURI().endsWith(START_AUTHORIZATION_PATH) || req.getRequestURI().endsWith(HANDLE_CHALLENGE_ANSWER_PATH));
	}
}
