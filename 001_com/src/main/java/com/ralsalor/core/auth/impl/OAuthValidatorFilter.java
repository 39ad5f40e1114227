/*
 * Guards each request for a protected resource. With no scope, the resource action runs under a
 * placeholder authentication context. With a scope, the request, the authorization server's CA
 * public key and the scope go to ValidationFilterHelper, and the action runs from the callback
 * that helper invokes. Every validation result the helper reports is mapped to an analytics
 * security event. Thread-bound AuthenticationContext state is set up before the action and cleared
 * in finally blocks after it. The remaining helpers read the ValidationResult stored as a public
 * credential of the current access-control Subject to expose the client ID, the security context,
 * test-token status and realm checks.
 */
package com.ralsalor.core.auth.impl;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticsSDK;
import com.ibm.mobile.analytics.sdk.InvalidEventException;
import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;
import com.ibm.mobile.analytics.sdk.internal.AnalyticsUtils;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ralsalor.adapters.rest.api.MFPServerOAuthException;
import com.ralsalor.authorization.server.AuthorizationServer;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.oauth.api.OAuthSecurityContext;
import com.ralsalor.core.util.HttpSessionUtil;
import com.ralsalor.oauth.tai.WLCredential;
import com.ralsalor.oauth.util.OAuthHelper;
import com.ralsalor.oauth.validation.ValidationFilterHelper;
import com.ralsalor.oauth.validation.ValidationResult;
import com.ralsalor.oauth.validation.Validator;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.springframework.beans.factory.annotation.Autowired;

public class OAuthValidatorFilter{

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(OAuthValidatorFilter.class,
			RalsalorLogger.MessagesBundles.CORE);

	private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
	private static final String ORIGIN = "MFP-Internal-OAuth-Filter";
	/**
	 * Request attribute name: filterRequest sets it to "true" on both the secured and unsecured
	 * paths, and isOAuthResourceRequest reads it back from the thread's current request.
	 */
	private static final String OAUTH_RESOURCE_REQUEST = "OAUTH_RESOURCE_REQUEST";

	private Validator validator;
	private PublicKey publicKey;
	private AnalyticsSDK analyticsSDK;

	@Autowired
	public OAuthValidatorFilter(Validator validator, AuthorizationServer authServer, AnalyticsSDK analyticsSDK) {
		this.validator = validator;
		// The key is taken once, at construction, from the authorization server's CA certificate,
		// and every secured request on this instance is validated against that stored key.
		this.publicKey = authServer.getCACertificate().getPublicKey();
		this.analyticsSDK = analyticsSDK;
	}
	
	/**
	 * Attempts to access protected resource according to given scope.
	 * @param request
	 * @param response
	 * @param scope
	 * @param accessToResourceAction
	 * @throws Exception
	 */
	public void filterRequest(HttpServletRequest request, HttpServletResponse response, String scope, PrivilegedExceptionAction<Void> accessToResourceAction) throws Exception {
		try {
			// Requests held for synchronization return before the session lock is taken and before
			// the resource action is reached.
			if(AuthenticationFilter.isWaitingForSynchronization(request, response)) {
				return;
			}
			
			//lock current session
			HttpSessionUtil.setLockOnSession(request);

			logger.debug("filterRequest", "protectedResourceScope.set(" + scope + ")"); 
			
			request.setAttribute(OAUTH_RESOURCE_REQUEST, "true");
			if (scope == null) {
				logger.debug("filterRequest", "Scope is null, accessing the resource: "
						+ request.getRequestURL().toString() + " unsecurely");
				unsecuredAccessToResource(request, response, accessToResourceAction);
			} else {
				logger.debug("filterRequest", "Scope is " + scope + ", trying to access the resource: "
						+ request.getRequestURL().toString() + " securely...");
				securedAccessToResource(request, response, scope, accessToResourceAction);
			}
		} catch (MFPServerOAuthException e) {
			logger.debug(e, "filterRequest", "Writing exception to response...");
			e.writeOAuthFailureResponse(response);
		}
	}

	private void unsecuredAccessToResource(HttpServletRequest request, HttpServletResponse response, PrivilegedExceptionAction<Void> accessToResourceAction) throws Exception {
		// The placeholder context is bound to the thread before the action so that code under it
		// finds a current context. The finally block destroys it and clears the thread state even
		// when the action throws.
		AuthenticationContext ctx = loadDummyContext(request, response);
		try {
			accessToResourceAction.run();
		} finally {
			ctx.destroy();
			AuthenticationContext.clearThreadContext();
		}
	}

	private void securedAccessToResource(final HttpServletRequest request, final HttpServletResponse response, String scope, final PrivilegedExceptionAction<Void> protectedAction) throws Exception {
		try {
			logger.debug("securedAccessToResource", "securedAccessToResource("+request+","+response+","+scope+","+protectedAction);
			final ValidationFilterHelper.ValidationResultReporter analyticsReporter = createAnalyticsValidationResultReporter(request);
			logger.debug("securedAccessToResource", "calling ValidationFilterHelper.filterRequest("+validator+","+request+","+response+","+publicKey+","+scope+","+analyticsReporter+",<new protected action>)");
			// The helper decides whether this callback runs at all. Inside it,
			// loadAuthenticationContext gets the client ID through getValidationResultFromContext,
			// so the context is loaded inside the callback and not before the helper call. It is
			// closed in the inner finally whatever the protected action does.
			ValidationFilterHelper.filterRequest(validator, request, response, publicKey, scope, analyticsReporter, new PrivilegedExceptionAction<Void>() {
				@Override
				public Void run() throws Exception {
					logger.debug(
							"securedAccessToResource",
							"Access to URL: " + request.getRequestURL()
									+ " gained by OAuth filter, continue to online validation...");
					try {
						loadAuthenticationContext(request, response);
						protectedAction.run();
					} finally {
						storeAndCloseAuthenticationContext();
					}
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			logger.debug(e, "securedAccessToResource", "Throwing exception");

			// The wrapped cause is rethrown rather than the wrapper, so an MFPServerOAuthException
			// raised by the action or by context loading still reaches the catch in filterRequest
			// and becomes an OAuth failure response.
			throw e.getException();
		}
	}

	/**
	 * The reporter holds on to the request so the analytics event can take its tracking ID and URL
	 * from it.
	 */
	private ValidationFilterHelper.ValidationResultReporter createAnalyticsValidationResultReporter(final HttpServletRequest request) {
		return new ValidationFilterHelper.ValidationResultReporter() {

			@Override
			public void reportValidationResult(ValidationResult result) {
				reportValidationResultToAnalytics(result, request);
			}

		};
	}

	/**
	 * Returns false when no ValidationResult is in context. Otherwise the access token's "iss"
	 * claim decides: an issuer such as "abc-testtoken" gives true, and "abc" gives false.
	 */
	public static boolean isTestToken() {
		ValidationResult result = getValidationResultFromContext();
		if (result == null) {
			return false;
		}
		
		String issuer = result.getAccessTokenJson().getString("iss");
		return issuer.endsWith("testtoken");
	}

	/**
	 * "ok" reports a success built from the caller's credential. The four failure statuses each
	 * report a failure with their own validation code and no token. Any other status sends no
	 * event.
	 */
	private void reportValidationResultToAnalytics(ValidationResult validationResult, HttpServletRequest request) {
		String status = validationResult.getStatus();

		if ("ok".equals(validationResult.getStatus())) {
			reportAnalyticsSecurityValidationEventSuccess(request, validationResult.getCredentialsHolder().getWlCredential());
		} else if ("invalid_access_token".equals(status)) {
			reportAnalyticsSecurityValidationEvent(request, null, false, ServerNetworkTransactions.SecurityValidationCode.AUTHORIZATION_FAILED_INVALID_ACCESS_TOKEN);
		} else if ("invalid_id_token".equals(status)) {
			reportAnalyticsSecurityValidationEvent(request, null, false, ServerNetworkTransactions.SecurityValidationCode.AUTHORIZATION_FAILED_INVALID_ID_TOKEN);
		} else if ("invalid_request".equals(status)) {
			reportAnalyticsSecurityValidationEvent(request, null, false, ServerNetworkTransactions.SecurityValidationCode.AUTHORIZATION_FAILED_MISSING_TOKEN);
		} else if ("missing_authorization".equals(status)) {
			reportAnalyticsSecurityValidationEvent(request, null, false, ServerNetworkTransactions.SecurityValidationCode.AUTHORIZATION_FAILED_MISSING_AUTH_HEADER);
		}
	}

	/**
	 * An AnalyticArgumentException while filling the event is printed, and the event is still
	 * reported with whatever fields were set. An InvalidEventException on reporting is only
	 * logged, so neither exception interrupts the request.
	 */
	private void reportAnalyticsSecurityValidationEvent(HttpServletRequest servletRequest, JSONObject authToken, boolean success, ServerNetworkTransactions.SecurityValidationCode validationCode) {
		ServerNetworkTransactions event = new ServerNetworkTransactions();
		try {
			event.setTimestamp(new Date());
			event.setTrackingID(AnalyticsSDK.extractGlobalTrackingId(servletRequest));
			// On Bluemix the app ID comes from the request URL; everywhere else it is the fixed
			// "ralsalor".
			if (AnalyticsUtils.isOnBluemix()) {
				event.setAppID(OAuthHelper.getAppIdFromUrl(servletRequest.getRequestURL().toString()));
			} else {
				event.setAppID("ralsalor");
			}
			if (servletRequest != null) {
				event.setInboundRequestURL(servletRequest.getRequestURL() == null ? null : servletRequest.getRequestURL().toString());
			}
			event.setServerIpAddress(com.ralsalor.analytics.AnalyticsUtils.getServerIPAddress());
			event.setAuthSuccess(success);
			event.setValidationCode(validationCode);
		
			// Only success events pass a token, and the SDK fills its remaining fields from it.
			// Failure events pass null and skip this step.
			if (authToken != null) {
				analyticsSDK.fillEventFromAuthToken(event, authToken);
			}
			
		} catch (AnalyticArgumentException e) {
			e.printStackTrace();
		}
		try {
		analyticsSDK.reportEvent(event);
		} catch (InvalidEventException e) {
			logger.debug("reportAnalyticsSecurityValidationEvent", "Failed to report " + event.getClass().getSimpleName());
		}
		
	}

	/**
	 * A success event is sent only when a credential is present. With a null credential nothing is
	 * reported.
	 */
	private void reportAnalyticsSecurityValidationEventSuccess(HttpServletRequest servletRequest, WLCredential wlCredential) {
		JSONObject wlCredentialObject = null;

		if (wlCredential != null) {
			wlCredentialObject = wlCredential.getSecurityContext();
			reportAnalyticsSecurityValidationEvent(servletRequest, wlCredentialObject, true, ServerNetworkTransactions.SecurityValidationCode.AUTHORIZATION_SUCCESS);
		}
	}

	
	/**
	 * Returns null when no ValidationResult is in context, as on the unsecured path. If a result
	 * exists but its holder, credential or security context is null, an Error is thrown instead.
	 */
	public OAuthSecurityContext getSecurityContext() {
		ValidationResult result = getValidationResultFromContext();
		
		if (result==null) return null;
		if (result.getCredentialsHolder() == null) {
			throw new Error("Could not find security context: result.getCredentialsHolder() is null");
		}
		if (result.getCredentialsHolder().getWlCredential() == null) {
			throw new Error("Could not find security context: result.getCredentialsHolder().getWlCredential() is null");
		}		
		JSONObject securityContext = result.getCredentialsHolder().getWlCredential().getSecurityContext();
		
		if (securityContext==null)  {
			throw new Error("Could not find security context: result.getCredentialsHolder().getWlCredential().getSecurityContext() is null");
		}
			
		return new OAuthSecurityContextImpl(securityContext);
	}
	
	/**
	 * False when no request is bound to the thread or the attribute is unset. Otherwise
	 * Boolean.valueOf makes only the text "true", in any letter case, give true.
	 */
	public static boolean isOAuthResourceRequest() {
		if (AuthenticationContext.getCurrentRequest() == null) {
			return false;
		}
		Object value = AuthenticationContext.getCurrentRequest().getAttribute(OAUTH_RESOURCE_REQUEST);
		if (value == null) {
			return false;
		}
		return Boolean.valueOf(value.toString());
	}

	/**
	 * Throws an Error when no ValidationResult is in context. Returns null when the result has no
	 * access token JSON. Otherwise returns the token's "prn" claim, which
	 * loadAuthenticationContext uses as the client ID.
	 */
	public String getClientIdFromSecurityContext() {
		ValidationResult result = getValidationResultFromContext();
		if (result == null) {
			throw new Error("Could not get clientID from security context: ");
		}
		if (result.getAccessTokenJson() == null) {
			return null;
		}		
		return result.getAccessTokenJson().getString("prn"); 				
	}

	private static ValidationResult getValidationResultFromContext() {
		
		// The Subject comes from the current access-control context. When none is attached to it,
		// the method reports no result.
		Subject subject = Subject.getSubject(AccessController.getContext());
		if (subject == null) {
			logger.debug("getValidationResultFromContext", "subject=null, returning null");
			return  null;
		}
		
		Set<ValidationResult> vResultSet = Subject.getSubject(AccessController.getContext()).getPublicCredentials(ValidationResult.class);
		logger.debug("getValidationResultFromContext", "vResultSet="+vResultSet);		
		if (vResultSet == null || vResultSet.isEmpty()) {
			logger.debug("getValidationResultFromContext", "returning null");
			return null;			
		}
		
		// Only one ValidationResult is consulted, the first one the credential set's iterator
		// yields.
		ValidationResult result = vResultSet.iterator().next();
		logger.debug("getValidationResultFromContext", "returning: "+result);
		return result;				
	}

	/**
	 * The thread context is cleared even when no current context exists, so later work on this
	 * thread starts with no bound context.
	 */
	private void storeAndCloseAuthenticationContext() {
		AuthenticationContext currentContext = AuthenticationContext.getCurrentContext();
		if (currentContext != null) {
			currentContext.closeAuthenticationContext();
		}
		
		AuthenticationContext.clearThreadContext();
	}

	/**
	 * Binds the request and response, then creates a placeholder context and makes it the
	 * invocation context. The caller owns the returned context and must destroy it and clear the
	 * thread context.
	 */
	private AuthenticationContext loadDummyContext(HttpServletRequest request, HttpServletResponse response) {
		AuthenticationContext.setCurrentRequest(request);
		AuthenticationContext.setCurrentResponse(response);

		AuthenticationContext currentContext = AuthenticationContext.createDummyContext();
		AuthenticationContext.setInvocationThreadContext(currentContext, null, request, response);
		return currentContext;
	}

	private void loadAuthenticationContext(HttpServletRequest request, HttpServletResponse response) {
		AuthenticationContext.setCurrentRequest(request);
		AuthenticationContext.setCurrentResponse(response);
		
		// Every secured request passes this same literal session key, together with the client ID
		// from the token's "prn" claim, to look up or create its context.
		String sessionId = "@@currentSession@@";
		String clientId = getClientIdFromSecurityContext();
		AuthenticationContext currentContext = AuthenticationContext.getOrCreateAuthenticationContext(sessionId, clientId);
		
		AuthenticationContext.setInvocationThreadContext(currentContext, null, request, response);		
	}

	/**
	 * For a validated request, it saves the bound request and response, closes and clears the
	 * context, runs the action with only the request and response rebound, then reloads the
	 * context in finally so the caller carries on inside it. Without a ValidationResult in
	 * context, it runs the action directly.
	 */
	public Object doOutOfAuthenticationContext(final PrivilegedExceptionAction<Object> action) throws Exception {
		if (isProtectedResourceRequest()) {
			final HttpServletRequest currentRequest = AuthenticationContext.getCurrentRequest();
			final HttpServletResponse currentResponse = AuthenticationContext.getCurrentResponse();
			storeAndCloseAuthenticationContext();
			try {
				// The request and response captured before the close are bound again so the action
				// can still reach them through AuthenticationContext.
				AuthenticationContext.setCurrentRequest(currentRequest);
				AuthenticationContext.setCurrentResponse(currentResponse);
				return action.run();
			} finally {
				loadAuthenticationContext(currentRequest, currentResponse);
			}
		}
		return action.run();
	}

	private boolean isProtectedResourceRequest() {
		return getValidationResultFromContext() != null;
	}
	
	/**
	 * True only for a 401 or 403 response with a WWW-Authenticate value that contains both
	 * "Bearer" and realm="imfAuthentication". For example, 401 with Bearer
	 * realm="imfAuthentication" gives true, while 403 with only Basic, 401 with no such header, or
	 * 500 give false.
	 */
	public boolean isOAuthFailure(CloseableHttpResponse response) {
		int status = response.getStatusLine().getStatusCode();
		if (status == HttpServletResponse.SC_UNAUTHORIZED || status == HttpServletResponse.SC_FORBIDDEN) {
			Header[] wwwAuthenticateHeaders = getAuthenticationHeaders(response);
			if (wwwAuthenticateHeaders.length == 0) {
				return false;
			}
			for (Header header : wwwAuthenticateHeaders) {
				String value = header.getValue();
				if (value.contains("Bearer") && value.contains("realm=\"imfAuthentication\"")) {
					return true;
				}
			}
		}
		return false;
	}

	private Header[] getAuthenticationHeaders(HttpResponse response) {
		return response.getHeaders(WWW_AUTHENTICATE_HEADER);
	}
	
	// Verifies that every realm of the resource's security test has already
	// succeeded in the current authentication context
	public static void performOnlineValidation(ProtectedResource resource) {
		logger.debug("performOAuthSecurityCheck", "performOAuthSecurityCheck("+resource + ")");
		
		// A test token skips every realm check.
		if (OAuthValidatorFilter.isTestToken()) {
			logger.debug("checkScopeContainedInSuccessfulRealms", "Skipping online validation - test token");

			return;
		}
		
		logger.debug("performOAuthSecurityCheck", "resource.getSecurityTest()=" +resource.getSecurityTest());		
		// A resource without a security test needs no realm to have succeeded.
		if (resource.getSecurityTest() == null) {
			return;
		}
		
		// A current AuthenticationContext is required here. For example, with test realms A and B
		// and successful realms {A}, the loop throws at B, and the exception carries the security
		// test's scope.
		Map<String, Long> successfulRealms = AuthenticationContext.getCurrentContext().getSuccessfulRealms();
		Iterator<SecurityEntry> iter = resource.getSecurityTest().iterator();
		while (iter.hasNext()) {
			 SecurityEntry element = iter.next();
			 String realm = element.getName();
			 if (successfulRealms.containsKey(realm) == false) {
				 logger.debug("checkScopeContainedInSuccessfulRealms", "successfulRealms does not contain: " + realm);
				 throw new MFPServerAuthenticationContextOutOfSyncException(resource.getSecurityTest().toScope());
			 }
		 }
	}

}
