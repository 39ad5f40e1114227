package com.ralsalor.authorization.endpoint.authorization;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions.SecurityValidationCode;
import com.ralsalor.analytics.SecurityValidationEvent;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.authorization.dao.ClientInstance;
import com.ralsalor.authorization.dao.IClientInstanceDAO;
import com.ralsalor.authorization.endpoint.OauthAuthorizationException;
import com.ralsalor.authorization.endpoint.RalsalorProtocolChallengeSender;
import com.ralsalor.authorization.server.AuthorizationServer;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.api.ProtectedAction;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.auth.impl.AuthenticationServiceBean;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.RalsaLorAuthenticationException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a request to the authorization (/authorize) endpoint.
 * 
 */
public class AuthorizationRequest {
	/**
	 * Shared by all requests; the class itself holds per-request state, so each request needs its
	 * own instance.
	 */
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
			AuthorizationRequest.class, RalsalorLogger.MessagesBundles.CORE);

	private static final String RESPONSE_TYPE_CODE = "code";
	private static final String PARAM_ERROR = "error";
	private static final String PARAM_GRANT = "code";
	private static final String PARAM_WL_RESULT = "wl_result";
	private static final String FAILURE_ERROR_CODE = "access_denied";
	
	/*
	 * When the client does not support redirects (in non-browser environments), our redirect response will have a status code value of 222.
	 * This will let the client differentiate a redirect from a successful operation.
	 */
	public static final int ALTERNATIVE_REDIRECT_STATUS = 222;
	
	// Request parameters
	protected AuthorizationServer authorizationServer;
	/**
	 * Created per request in the constructor, so the runtime login configuration is fetched once
	 * for each authorization attempt.
	 */
	protected DynamicResourceGenerator dynamicResourceGenerator;
	protected AuthenticationServiceBean authenticationServiceBean;
	private String redirectUriString;
	private String clientId;
	private String responseType;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private String sessionId;
	private String scopeString;
	private ClientInstance clientInstance;
	private URI errorRedirectUri;
	private RalsalorApplicationEnvironmentRuntime worklightappEnvironmentRuntime;
	
	/**
	 * Lifetime of both the grant code's own expiry and its store entry. For example, issued at
	 * 1,000,000 ms it expires at 1,600,000 ms.
	 */
	private static final long GRANT_CODE_EXPIRY_MILLIS = 600000; // 10 minutes
	

	/**
	 * Constructor.
	 * 
	 * @param redirectUriString
	 * @param clientId
	 * @param responseType
	 * @param request
	 * @param response
	 * @param sessionId
	 * @param scope
	 * @param authorizationServer
	 */
	public AuthorizationRequest(String redirectUriString, 
			String clientId, 
			String responseType, 
			HttpServletRequest request,
			HttpServletResponse response,
			String sessionId, 
			String scope, 
			AuthorizationServer authorizationServer) {
		// The authentication service bean is read from the server here, so authorizationServer
		// must not be null.
		this.authorizationServer = authorizationServer;
		this.dynamicResourceGenerator = new DynamicResourceGenerator();
		this.authenticationServiceBean = authorizationServer.getAuthenticationServiceBean();

		this.clientId = clientId;
		// The redirect URI is decoded before validateParams runs, so the fixed-value check below
		// compares the decoded form.
		try {
			this.redirectUriString = redirectUriString == null ? null : URLDecoder.decode(redirectUriString, "utf-8");
		} catch (UnsupportedEncodingException e) {
			
			this.redirectUriString = redirectUriString;
		}
		this.responseType = responseType;
		this.request = request;
		this.response = response;
		this.sessionId = sessionId;
		this.scopeString = scope;

		// Validate mandatory (non-null parameters)
		validateParams();		
	}

	/**
	 * Tries to authorize the client, respecting the provided scope.
	 * @throws OauthAuthorizationException
	 */
	public Response authorizeClient() {
		// Validate client
		clientInstance = authorizationServer.getClientInstance(clientId);
		// No client instance exists yet at this point, so analytics events report a null instance.
		// Every failure before errorRedirectUri is set carries a null redirect.
		if (clientInstance == null) {
			reportAnalyticsEvent(SecurityValidationCode.AUTHORIZATION_FAILED_UNKNOWN_CLIENT, false);
			logger.error("authorizeClient", Messages.logger.authorization_unknownClient, clientId);
			throw new OauthAuthorizationException(AuthorizationEndpointError.unauthorized_client, "Unknown client", null);			
		}
		
		// A missing or empty header never counts as a mismatch; see appVersionsMismatch.
		String appVersionFromRequest = request.getHeader("x-wl-app-version");
		// check if the app version in the request doesn't match the app version(per env) in the Oauth table.
		// if it doesn't match, update the app version table with the app version from the request and send the client
		// to get its security test challenges
		if (this.appVersionsMismatch(appVersionFromRequest)) {
			// challenge the app to send its challenges again
			saveClientForReRegistration();
			// The same unauthorized_client error as an unknown client is sent, so the client
			// registers again. It is thrown even when saving the re-registration entry failed,
			// because that failure is only logged.
			logger.debug("authorizeClient","Sending client: "+clientId+" to re-register");
			throw new OauthAuthorizationException(AuthorizationEndpointError.unauthorized_client, "Unknown client", null);	
		}

		// Building the URI here also checks its syntax. Clients that cannot follow redirects get
		// errors without a redirect target.
		if (clientInstance.clientSupportsRedirect()) {
			errorRedirectUri = buildRedirectUri();
		} else {
			errorRedirectUri = null;
		}
		
		// Validate app
		worklightappEnvironmentRuntime = getAppEnvironment();

		// Put Gadget information in thread-local storage
		GadgetAPIRequestCoder.storeGadgetRequestInfo(request, sessionId, worklightappEnvironmentRuntime);

		// Unknown realms in the scope become invalid_request errors. From here on, errors may
		// redirect to errorRedirectUri.
		Scope scope = null;
		try {
			scope = new Scope(scopeString);
		} catch (UnknownRealmException ex) {
			logger.error(ex, "authorizeClient", Messages.logger.authorization_invalidScope,ex.GetRealmName());
			throw new OauthAuthorizationException(AuthorizationEndpointError.invalid_request, 
					"Unknown scope:" + ex.GetRealmName(), errorRedirectUri);
		}
		
		ProtectedResource rsc = dynamicResourceGenerator.generateDynamicResource(scope, worklightappEnvironmentRuntime);
		
		return authenticateWithResource(rsc, clientInstance.clientSupportsRedirect());
	}

	/**
	 * Tries to authenticate the request to access the provided protected resource.
	 * 
	 * @param rsc The protected resource.
	 * @return The 'authorization code' to be sent back to the client.
	 */
	private Response authenticateWithResource(final ProtectedResource rsc, final boolean clientSupportsRedirect) {
		// accessResource runs the action only when authentication completes. Otherwise it throws
		// RalsaLorAuthenticationException with the current result.
		try {
			return (Response) authenticationServiceBean.accessResource(rsc, new ProtectedAction() {
				
				@Override
				public Response execute() throws Exception {
					return createGrantResponse(rsc, clientSupportsRedirect);
				}
			});
			
		} catch (RalsaLorAuthenticationException e) {
			logger.debug(e, "authenticateWithResource", e.getMessage());
			// FAILURE yields an access_denied redirect. Any other status means authentication is
			// still in progress, so a challenge is written straight to the servlet response.
			if(e.getResult().getStatus() == AuthenticationStatus.FAILURE) {
				// authentication failed
				reportAnalyticsEvent(SecurityValidationCode.AUTHORIZATION_FAILED_INVALID_CREDENTIALS, false);
				return createFailureResponse(e, clientSupportsRedirect);
			} else {
				// authentication incomplete, but did not fail
				reportAnalyticsEvent(SecurityValidationCode.AUTHORIZATION_PENDING, null);
				RalsalorProtocolChallengeSender challengeSender = new RalsalorProtocolChallengeSender();
				challengeSender.sendResponse(e.getResult(), request, response, clientInstance.getEnvironment());
				// Null means the challenge sender has already produced the response.
				return null;
			}
		} catch (Exception e) {
			// Any other error becomes server_error, redirecting to errorRedirectUri when the
			// client supports redirects.
			logger.error(e, "authorizeClient", Messages.logger.authorizationFailed);
			reportAnalyticsEvent(SecurityValidationCode.AUTHORIZATION_FAILED_INTERNAL_SERVER_ERROR, false);
			throw new OauthAuthorizationException(AuthorizationEndpointError.server_error, e.getMessage(), errorRedirectUri);
		}
	}
	
	/**
	 * Constructs a response with a redirection URI containing the grant identifier, with respect to the scope.
	 * @param rsc
	 * @param clientSupportsRedirect 
	 * 
	 * @return JAX-RS response object.
	 */
	protected Response createGrantResponse(ProtectedResource rsc, boolean clientSupportsRedirect) {
		// Report success
		reportAnalyticsEvent(SecurityValidationCode.AUTHORIZATION_SUCCESS, true);
		
		// Generate grant code
		String grantCode = generateGrantCode();
		
		// Construct and return the redirect URI
		UriBuilder uriBuilder = UriBuilder.fromUri(redirectUriString)
			.queryParam(PARAM_GRANT, grantCode)
			.queryParam(PARAM_WL_RESULT, "{0}");

		// The JSON is URL-encoded here and inserted with buildFromEncoded, so it is encoded
		// exactly once in wl_result.
		JSONObject realmResults = new JSONObject();
		AuthenticationContext.getCurrentContext().addIdentitiesToResponse(request, realmResults, rsc);
		Response.ResponseBuilder rb = Response.temporaryRedirect(uriBuilder.buildFromEncoded(createUrlEncodedString(realmResults)));
		// The status is changed from 307 to 222 while the Location header set by temporaryRedirect
		// is kept.
		if (!clientSupportsRedirect) {
			// set a non-standard status code, to allow the client to distinguish between a redirect and a successful response.
			rb.status(ALTERNATIVE_REDIRECT_STATUS);
		}
		return rb.build();	
	}
	
	/**
	 * Constructs a response with a redirection URI containing the access denied error.
	 * @param e The authentication exception that encapsulates the error.
	 * 
	 * @return JAX-RS response object.
	 */
	private Response createFailureResponse(RalsaLorAuthenticationException e, boolean clientSupportsRedirect) {
		UriBuilder uriBuilder = UriBuilder.fromUri(redirectUriString)
				.queryParam(PARAM_ERROR, FAILURE_ERROR_CODE)
				.queryParam(PARAM_WL_RESULT, "{0}");
			// Here build() itself encodes the result JSON into the "{0}" template of wl_result.
			URI redirectUri = uriBuilder.build(e.getResult().getJson());	
			Response.ResponseBuilder rb = Response.temporaryRedirect(redirectUri);
			if (!clientSupportsRedirect) {
				// set a non-standard status code, to allow the client to distinguish between a redirect and a successful response.
				rb.status(ALTERNATIVE_REDIRECT_STATUS);
			}
			return rb.build();	
	}

	/**
	 * Generates a grant code, marks it as valid and returns its value.
	 * 
	 * @return The grant code.
	 */
	private String generateGrantCode() {
		// The absolute expiry is embedded in the code, and the store entry gets the same relative
		// lifetime.
		GrantCode gc = new GrantCode(System.currentTimeMillis() + GRANT_CODE_EXPIRY_MILLIS, clientId);
		String jsonGrantCode;
		try {
			// Only the random grant id is stored, under this client and session. The token
			// endpoint consumes it once through useAndInvalidateGrantCode.
			AuthorizationStore.getInstance().setValidGrantCode(clientId, sessionId, gc.getGrantId(), GRANT_CODE_EXPIRY_MILLIS);
			JSONObject gcJson = gc.toJson();
			jsonGrantCode = gcJson.serialize();
		} catch (Exception e) {
			logger.error(e, "authorizeClient", Messages.logger.authorizationFailed);
			throw new OauthAuthorizationException(AuthorizationEndpointError.server_error, "Error generating grant code", errorRedirectUri);
		}
		// The client receives the encrypted JSON (exp, client, grantId), never the raw grant id
		// alone.
		return authorizationServer.encrypt(jsonGrantCode);
	}

	/**
	 * Validates the mandatory request parameters.
	 * Throws an exception if one of them is not specified or not correctly specified.
	 * @throws OauthAuthorizationException
	 */
	private void validateParams() {
		// Checked first; this failure reports no analytics event.
		if (sessionId == null) {
			logger.error("authorizeClient", Messages.logger.authorization_MissingOrInvalidParam, "Session Id is missing");
			throw new OauthAuthorizationException(AuthorizationEndpointError.invalid_request, "Missing session Id", null);
		}
		// Order matters: presence is checked before the exact-value comparison, which would
		// otherwise throw on null.
		if (redirectUriString == null) {
			logger.error("authorizeClient", Messages.logger.authorization_MissingOrInvalidParam, "Redirect Uri is missing");
			reportAnalyticsEvent(SecurityValidationCode.AUTHORIZATION_FAILED_MISSING_PARAMETER, false);
			throw new OauthAuthorizationException(AuthorizationEndpointError.unauthorized_client, "Missing redirect_uri parameter", null);
		}
		// At this time, the only value expected is "http://mfpredirecturi".
		if (!redirectUriString.equals("http://mfpredirecturi")) {
			logger.error("authorizeClient", Messages.logger.authorization_MissingOrInvalidParam, "Redirect Uri is invalid.");
			reportAnalyticsEvent(SecurityValidationCode.AUTHORIZATION_FAILED_INVALID_REDIRECT_URI, false);
			throw new OauthAuthorizationException(AuthorizationEndpointError.invalid_request, "Invalid redirect_uri parameter", null);
		}
		// Only the authorization code response type is accepted.
		if (!RESPONSE_TYPE_CODE.equals(responseType)) {
			logger.error("authorizeClient", Messages.logger.authorization_MissingOrInvalidParam, "Response type is invalid.");
			reportAnalyticsEvent(SecurityValidationCode.AUTHORIZATION_FAILED_UNSUPPORTED_RESPONSE_TYPE, false);
			throw new OauthAuthorizationException(AuthorizationEndpointError.invalid_request, "Invalid response type", null);
		}
	}

	/**
	 * Builds and returns a URI that will be used to redirect the response.
	 * @return a URI.
	 * @throws OauthAuthorizationException
	 */
	private URI buildRedirectUri() throws OauthAuthorizationException {
		URI redirectUri;
		try {
			// build() parses the string, so a malformed URI fails here with invalid_request rather
			// than later.
			redirectUri = UriBuilder.fromUri(redirectUriString).build(); //.build() is not redundant here
		} catch (Exception e) {
			logger.error(e, "authorizeClient", Messages.logger.authorizationFailed);
			reportAnalyticsEvent(SecurityValidationCode.AUTHORIZATION_FAILED_INVALID_REDIRECT_URI, false);
			throw new OauthAuthorizationException(AuthorizationEndpointError.invalid_request, "Invalid redirect_uri parameter (" + e.getMessage() + ")", null);
		}
		return redirectUri;
	}

	private RalsalorApplicationEnvironmentRuntime getAppEnvironment() {
		RalsalorApplicationEnvironmentRuntime appEnvironment = authorizationServer.getApplicationEnvironmentRuntime(clientInstance);
		/*
		 * If the app is unknown, return an error back to the client
		 */
		if (appEnvironment == null) {
			logger.error("authorizeClient", Messages.logger.authorization_appDoesNotExist,clientInstance.getApplicationId(), clientInstance.getEnvironment().getId());
			reportAnalyticsEvent(SecurityValidationCode.AUTHORIZATION_FAILED_UNKNOWN_CLIENT, false);
			throw new OauthAuthorizationException(AuthorizationEndpointError.unauthorized_client, "Unknown client", errorRedirectUri);
		}
		return appEnvironment;
	}

	/**
	 * Reports an analytics event for the current request.
	 */
	private void reportAnalyticsEvent(SecurityValidationCode securityValidationCode, Boolean success) {
		// clientInstance is null for events raised from the constructor or before the client
		// lookup.
		SecurityValidationEvent.reportEvent(clientId, clientInstance, request, success, securityValidationCode);
	}
	
	private String createUrlEncodedString(JSONObject jsonResult) {
		String encoding = "UTF-8";
		try {
			return URLEncoder.encode(jsonResult.toString(), encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Cannot create url encoded response with encoding: " + encoding);
		}
	}
	
	/*
	 * send mismatch app version challenge by storing in in-memory data store:
	 * 1. get the client id and app id
	 * 2. set the challenge information into the attribute store with client id and app id 
	 */

	public void saveClientForReRegistration() {
		// The label differs from the method name; it appears only in log lines.
		String method = "sendAppVersionMismatchChallenge";
		String clientId = clientInstance.getClientId();
		String appId = clientInstance.getApplicationId();
		String deviceId = clientInstance.getDeviceId();

		// push the client data for reregistration
		try {
			logger.debug(method, "Saving clientID" + clientId + " data in the AuthorizationStore for re-registering...");
			// The entry lives for 60 seconds under the key
			// appVersionUpdateEntry:<deviceId>:<appId>. Store failures are logged and not
			// rethrown.
			AuthorizationStore.getInstance().setAppVersionEntry(deviceId, appId, clientId, sessionId);
			logger.debug(method, "ClientID"  + clientId + " data was saved for re-registering");
		} catch (AuthorizationStoreException e) {
			logger.error(method, Messages.logger.client_set_reRegistration_error, e);
		}

	}

	/*
	 * this method checks if the app version in the request is equal to the app version stored in the Oauth table.
	 * It pulls the app version from the database and checks it against the app version in the request.
	 */

	private boolean appVersionsMismatch(String newVersion) {
		String method = "appVersionsMismatch";
		boolean ret = false;
		String clientId = clientInstance.getClientId();

		String oldVersion = clientInstance.getApplicationVersion();
		/*
		 * check the database only if an app version was received in the request
		 * 	 and it differs from the cached one
		 */ 
		if (!StringUtils.isEmpty(newVersion) && !StringUtils.equals(oldVersion, newVersion)) {
			try {
				IClientInstanceDAO clientInstanceDAO = 
						(IClientInstanceDAO) RssBrokerUtils.getBeanFactory().getBean("clientInstanceDAO");
				ClientInstance dbClientInstance = clientInstanceDAO.loadClientInstanceFromDB(clientId);
				// The database copy may be newer than the cached instance when authorize calls
				// arrive quickly, so its version decides.
				oldVersion = dbClientInstance.getApplicationVersion();

				//required only for races/fast repeated calls to the oauth authorize endpoint
				//where the client instance held by the calling thread isn't the same as what is in the db
				if (StringUtils.equals(oldVersion, newVersion)) {
					return ret;
				}
				ret = true;
				logger.warn(method, Messages.logger.clientInstance_appVersion_mismatch, oldVersion, newVersion);
			} catch (IClientInstanceDAO.ClientNotFoundException e) {
				logger.error(method, Messages.logger.authorization_unknownClient, clientId);
				// A client that was found in the cache but is missing from the database aborts the
				// request with an unchecked exception.
				throw new RuntimeException(e.getMessage());
			}

		}

		return ret;
	}
}
