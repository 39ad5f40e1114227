/*
 * Implements the OAuth-style token endpoint that serves POST requests and issues bearer access
 * tokens as JSON. getToken reads the grant type and hands off to one of two flows. The
 * authorization_code flow authenticates the client by key or secret, consumes a one-time grant
 * code and returns an access token, an ID token and scopes. The client_credentials flow checks a
 * signed, certificate-bearing Authorization header and returns an access token limited to the
 * certificate's scope. Each failure is turned into a JSON error response by TokenEndpointError,
 * and analytics and security events are reported along the way.
 */
package com.ralsalor.authorization.endpoint.token;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticNetworkContext;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions;
import com.ralsalor.analytics.AnalyticsSDKProvider;
import com.ralsalor.analytics.MobileUsersEvent;
import com.ralsalor.analytics.SecurityValidationEvent;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.bean.RalsalorApplicationRuntime;
import com.ralsalor.authorization.dao.ClientInstance;
import com.ralsalor.authorization.dao.IClientInstanceDAO;
import com.ralsalor.authorization.endpoint.authorization.AuthorizationHeader;
import com.ralsalor.authorization.endpoint.authorization.AuthorizationStore;
import com.ralsalor.authorization.endpoint.authorization.AuthorizationStoreException;
import com.ralsalor.authorization.endpoint.authorization.GrantCode;
import com.ralsalor.authorization.server.AccessToken;
import com.ralsalor.authorization.server.AuthorizationServer;
import com.ralsalor.authorization.server.ClientCertificateUtils;
import com.ralsalor.authorization.server.IdToken;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.security.JWSParts;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.auth.impl.SecurityEntry;
import com.ralsalor.core.auth.impl.SecurityTestArray;
import com.ralsalor.core.util.CollectionUtils;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.integration.services.api.PlatformUsageService;
import com.ralsalor.server.auth.api.UserIdentity;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.openjpa.lib.util.Bytes;

/**
 * JAX-RS resource class whose uriInfo and request fields are injected per request; both are read
 * by the token flows, so the methods below only work inside a request.
 */
@Path(TokenEndpoint.URL)
@Produces("application/json; charset=UTF-8")
public class TokenEndpoint {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(TokenEndpoint.class, RalsalorLogger.MessagesBundles.CORE);
	/**
	 * Path relative to the JAX-RS application root; protected so code in the same package can
	 * reuse it.
	 */
	protected static final String URL = "/v1/token";
	private static final String AUTHORIZATION_CODE = "authorization_code";
	private static final String HEADER_WL_AUTHENTICATE = "X-WL-Authenticate";
	private static final String HEADER_WL_SESSION = "X-WL-Session";
	private static final String PARAM_REDIRECT_URI = "redirect_uri";
	private static final String PARAM_CLIENT_ID = "client_id";
	private static final String PARAM_GRANT_TYPE = "grant_type";
	private static final String PARAM_CODE = "code";
	/**
	 * Fallback lifetime of one hour, used when the certificate reports -1 or the application
	 * reports 0.
	 */
	private static final long DEFAULT_TOKEN_EXPIRATION_SECONDS = 3600;
	private static final String CLIENT_CREDENTIALS = "client_credentials";
	private static final String CLIENT_CREDENTIALS_PARAM_SCOPE = "scope";
	protected static final String ATTRIBUTE_ACCESS_TOKEN= "access_token";
    protected static final String ATTRIBUTE_ID_TOKEN= "id_token";
    protected static final String ATTRIBUTE_EXPIRES = "expires_in";
    protected static final String ATTRIBUTE_TOKEN_TYPE = "token_type";
    protected static final String ATTRIBUTE_SCOPE = "scope";
    protected static final String BEARER = "bearer";
	private static final String ATTRIBUTE_GRANT_CODE = "code";
	/**
	 * Despite the name, the value is in milliseconds: 8 * 60000 = 480000 ms, eight minutes, which
	 * matches the millisecond difference it is compared with in getTokenWithCertificate.
	 */
	private static final int TIMESTAMP_MARGIN_SECONDS = 8 * 60000; // Margin of
																	// 8 minutes
																	// in
																	// timestamp
																	// of
																	// certificate

	@Context protected UriInfo uriInfo;

	/**
	 * Used for analytics recording, security event reports and the app version header read in
	 * getClientInstance.
	 */
	@Context protected HttpServletRequest request;

	/**
	 * Package-private constructor that keeps nothing from its argument, so the instance it builds
	 * acts like one from the public constructor.
	 */
	TokenEndpoint(String testClientSecret) {
	}

	public TokenEndpoint() {
	}

	/**
	 * Entry point for every token request; the form and header parameters are null when absent,
	 * and only grant_type is checked here.
	 */
	@POST
	@Produces("application/json; charset=UTF-8")
	public Response getToken(@FormParam(PARAM_GRANT_TYPE) String grantType,
			@FormParam(PARAM_CLIENT_ID) String clientId,
			@FormParam(PARAM_REDIRECT_URI) String redirectUri,
			@FormParam(PARAM_CODE) String grantCode,
			@FormParam(CLIENT_CREDENTIALS_PARAM_SCOPE) String clientCredentialsScope,
			@HeaderParam(HEADER_WL_SESSION) String sessionId,
			@HeaderParam(HEADER_WL_AUTHENTICATE) String wlAuthenticateHeader,
			@HeaderParam("Authorization") String authorizationHeader) {
		// The analytics provider is looked up from the bean factory on every call, not cached in a
		// field.
		AnalyticsSDKProvider analyticsSDKProvider = (AnalyticsSDKProvider) RssBrokerUtils.getBeanFactory().getBean("analyticsSDKProvider");
		// The inbound context opened here is closed by
		// recordAndReportOutboundNetworkResponseEvent, and each of the four branches below makes
		// that call before returning.
		AnalyticNetworkContext networkContext = analyticsSDKProvider.getAnalyticsSDK().recordInboundNetworkRequest(request);
		
		// A missing grant type gives invalid_request. The comparisons below use equals, so a grant
		// type that differs only in case falls through to unsupported_grant_type.
		if (grantType == null) {
			logger.error("getToken", Messages.logger.token_missingOrInvalidParam, PARAM_GRANT_TYPE);
			analyticsSDKProvider.getAnalyticsSDK().recordAndReportOutboundNetworkResponseEvent(networkContext);
			SecurityValidationEvent.reportEvent(clientId, request, false, ServerNetworkTransactions.SecurityValidationCode.TOKEN_FAILED_MISSING_PARAMETER);
			
			return TokenEndpointError.invalid_request.asResponse("Missing parameter");
		} else if (grantType.equals(AUTHORIZATION_CODE)) {
			Response response = getTokenWithGrantCode(clientId, redirectUri, grantCode, sessionId, wlAuthenticateHeader, authorizationHeader);
			analyticsSDKProvider.getAnalyticsSDK().recordAndReportOutboundNetworkResponseEvent(networkContext);
			return response;
		} else if (grantType.equals(CLIENT_CREDENTIALS)) {
			Response response = getTokenWithClientCredentials(authorizationHeader, clientCredentialsScope);
			analyticsSDKProvider.getAnalyticsSDK().recordAndReportOutboundNetworkResponseEvent(networkContext);
			return response;
		} else {
			logger.error("getToken", Messages.logger.token_missingOrInvalidParam, PARAM_GRANT_TYPE);
			SecurityValidationEvent.reportEvent(clientId, request, false, ServerNetworkTransactions.SecurityValidationCode.TOKEN_FAILED_UNSUPPORTED_GRANT_TYPE);
			Response response = TokenEndpointError.unsupported_grant_type.asResponse();
			analyticsSDKProvider.getAnalyticsSDK().recordAndReportOutboundNetworkResponseEvent(networkContext);
			return response;
		}
	}
	
	/**
	 * Only an Authorization header that parses as the WL certificate form is accepted; an empty
	 * header, an unparseable one, or any other scheme each yields invalid_request with a different
	 * description.
	 */
	private Response getTokenWithClientCredentials(String authorizationHeader, String requestedScopeHeader) {
		if (StringUtils.isEmpty(authorizationHeader)) {
		    return TokenEndpointError.invalid_request.asResponse("Missing authorization header");
		}
		AuthorizationHeader headerData = AuthorizationHeader.parse(authorizationHeader);
		if (headerData == null) {
		    return TokenEndpointError.invalid_request.asResponse("Invalid authorization header");
		}
		if (headerData instanceof AuthorizationHeader.WLCertAuthorization) {
		    return getTokenWithCertificate((AuthorizationHeader.WLCertAuthorization) headerData, requestedScopeHeader);
		} 
		return TokenEndpointError.invalid_request.asResponse("Unable to parse authorization header");
	}
	
	/**
	 * Checks run in a fixed order: certificate attributes, request freshness, trust of the
	 * certificate, then scope subset. Only when all pass is a token signed.
	 */
	private Response getTokenWithCertificate(AuthorizationHeader.WLCertAuthorization authorizationHeader, String requestedScopeHeader) {

		if (authorizationHeader == null) {
			return TokenEndpointError.unauthorized_client.asResponse("Missing authorization header");
		} 
		String methodName = "getTokenWithCertificate";
		JWSParts jwsParts = authorizationHeader.getJws();
		X509Certificate certificate = jwsParts.getCertificate();
		// Starts as an empty string so the warning in the catch block still has a value when
		// getClientId itself throws.
		String clientId = "";
		long expiration;
		String scopeFromCertificate;
		try {
			clientId = ClientCertificateUtils.getClientId(certificate);
			scopeFromCertificate = ClientCertificateUtils.getScope(certificate); 
			// A value of -1 means the certificate sets no lifetime, so the one-hour default is
			// used.
			expiration = ClientCertificateUtils.getTokenExpiration(certificate);
			if (expiration == -1) {
				expiration = DEFAULT_TOKEN_EXPIRATION_SECONDS;
			}
		} catch (Exception e) {
			 logger.warn(e, methodName, Messages.logger.certificateAttributeFailure, clientId);
			return TokenEndpointError.invalid_request.asResponse("Invalid certificate format");
		}
		
		// The payload timestamp is read as epoch milliseconds. For example, with now =
		// 1,000,000,000 a timestamp of 999,600,000 differs by 400,000 and is accepted, while
		// 999,400,000 differs by 600,000 and is rejected. A missing timestamp is rejected as
		// expired.
		Number timestamp = (Number) jwsParts.payload.get("timestamp");
		if (timestamp == null || Math.abs(System.currentTimeMillis() - timestamp.longValue()) > TIMESTAMP_MARGIN_SECONDS) {
			logger.warn(methodName, Messages.logger.invalid_certificate_timestamp, clientId);
			return TokenEndpointError.invalid_request.asResponse("Request has expired");
		}
		
		AuthorizationServer authServer = AuthorizationServer.getInstance();
		// Trust is checked only after the cheaper attribute and freshness checks have passed.
		if (!authServer.isTrusted(certificate, clientId)) {
		    return TokenEndpointError.unauthorized_client.asResponse("Authorization header not signed by a trusted certificate authority");
		}
		
		// The request may ask for any subset of the certificate's space-separated scopes. An empty
		// request is a subset of anything, so it yields a token with no realms.
		HashSet<String> certificateRealms = CollectionUtils.convertSpaceSeparatedStringToHashSet(scopeFromCertificate);
		HashSet<String> requestedRealms = CollectionUtils.convertSpaceSeparatedStringToHashSet(requestedScopeHeader);
		if (!certificateRealms.containsAll(requestedRealms)) {
			logger.warn(methodName, Messages.logger.invalidScopeRequest, requestedScopeHeader, scopeFromCertificate, clientId);
			return TokenEndpointError.invalid_request.asResponse("Scope doesn't match certificate");
		}
		
		// Converts the lifetime from seconds to milliseconds, so 3600 becomes 3,600,000.
		long realmExpirationsInMillis = expiration * 1000L;
		Map<String, Long> successfulRealms = populateSuccessfulRealmsMap(requestedRealms, realmExpirationsInMillis);
		
		// The issuer claim is the request's base URI, so tokens reached through different base
		// URIs carry different issuers.
		String tokenIssuer = uriInfo.getBaseUri().toString();
		// No mandatory realms are passed for this flow; the lifetime goes in as seconds while the
		// realm map holds absolute millisecond expiries.
		String accessToken = authServer.generateAccessToken(tokenIssuer, clientId, successfulRealms, new HashSet<String>(), expiration).toJWSString();
		
		// Unlike the grant code flow, this response has no id_token and no scope attribute.
		JSONObject retJson = new JSONObject();
		retJson.put(ATTRIBUTE_ACCESS_TOKEN, accessToken);
		retJson.put(ATTRIBUTE_EXPIRES, expiration);
		retJson.put(ATTRIBUTE_TOKEN_TYPE, BEARER);
		return Response.ok().entity(retJson).build();
	}

	/**
	 * The steps run in order: parameter check, client lookup, client authentication, grant code
	 * consumption, redirect check, then token generation and event reporting.
	 */
	private Response getTokenWithGrantCode(String clientId, String redirectUri,
			String grantCode, String sessionId, String authenticateHeader, String basicAuthenticationHeader) {

		if (clientId == null || redirectUri == null || grantCode == null) {
			logger.error("getToken", Messages.logger.token_missingOrInvalidParam, "Request params should contain the client Id, redirect URI and grant code");			
			SecurityValidationEvent.reportEvent(clientId, request, false, ServerNetworkTransactions.SecurityValidationCode.TOKEN_FAILED_MISSING_PARAMETER);
			return TokenEndpointError.invalid_request.asResponse("Missing parameter");
		}

		// Returns null when the stored client cannot be reloaded, which becomes invalid_client
		// here.
		ClientInstance clientInstance = getClientInstance(clientId);
		if (clientInstance == null) {
			logger.error("getToken", Messages.logger.token_unknownClient, clientId);
			SecurityValidationEvent.reportEvent(clientId, request, false, ServerNetworkTransactions.SecurityValidationCode.TOKEN_FAILED_UNKNOWN_CLIENT);
			return TokenEndpointError.invalid_client.asResponse("Unknown client");
		}

		
		// client authentication based on client Id and grant code
		// - the client id and grant code are present as part of the
		// authenticate header
		// - using the clientSecret should only be for preview
		boolean clientAuthenticated = false;
		// Preview clients are checked against a stored secret sent in the Authorization header;
		// every other client must sign the X-WL-Authenticate header with its registered key.
		if (clientInstance.isPreviewClient()){
			clientAuthenticated = authenticateByClientSecret(basicAuthenticationHeader, clientId, clientInstance.getClientSecret());
		} else {
			clientAuthenticated = authenticateByClientKey(authenticateHeader,  grantCode, clientInstance.getPublicKey());
		}
		if (!clientAuthenticated) {
			return TokenEndpointError.invalid_client
					.asResponse("Client authentication failed");
		}

		// validate the grant code after the client has been authenticated
		try {
			// Runs only after the client is authenticated, and marks the code as used, so a second
			// request with the same code fails with invalid_grant.
			validateGrantCode(grantCode, clientId, sessionId);
		} catch (InvalidGrantCodeException ex) {
			logger.error(ex, "getToken", Messages.logger.token_invalidGrantCode, ex.getMessage(), clientId, sessionId, "***");
			return TokenEndpointError.invalid_grant
					.asResponse(ex.getMessage());
		}

		AuthorizationServer authorizationServer = AuthorizationServer.getInstance();
		
		// The redirect URI must equal one fixed literal exactly. Because this runs after
		// validateGrantCode, a request rejected here has already consumed its grant code.
		if (!redirectUri.equals("http://mfpredirecturi")) {
			logger.error("getToken", Messages.logger.token_missingOrInvalidParam, "Invalid redirect uri:" + redirectUri);
			return TokenEndpointError.invalid_request
					.asResponse("redirect_uri parameter not valid");
		}

		// The realms already passed in the current authentication context become both the token's
		// realms and the scope attribute returned below.
		AuthenticationContext authenticationContext = AuthenticationContext.getCurrentContext();
		Map<String, Long> successfulRealms = authenticationContext
				.getSuccessfulRealms();
		RalsalorApplicationEnvironmentRuntime appEnv = authorizationServer.getApplicationEnvironmentRuntime(clientInstance);
		Set<String> mandataoryRealms = getMandataoryRealms(appEnv);
		
		RalsalorApplicationRuntime application = Services.getApplicationManagementService().getApplication(appEnv.getName());
		// A stored value of 0 means no lifetime is configured, so the one-hour default applies.
		long tokenExpiration = application.getTokenExpirationSeconds();
		if (tokenExpiration == 0){
			tokenExpiration = DEFAULT_TOKEN_EXPIRATION_SECONDS;
		}
		
		// generate access token
		String tokenIssuer = uriInfo.getBaseUri().toString();
		AccessToken accessToken = authorizationServer.generateAccessToken(
				tokenIssuer, clientId, successfulRealms,
				mandataoryRealms, tokenExpiration);
		

        // generate Id token. Use the 1st user realm to determine the identity.
        
        String[] userIdentityRealms = application.getUserIdentityRealmsArray();
        
        // Picks the first realm in the application's configured order that the context has passed;
        // for configured [A, B] with only B passed, B is chosen.
        String userRealmName = null;
        
        for (String realm : userIdentityRealms){
        	if (successfulRealms.containsKey(realm)){
        		userRealmName = realm;
        		break;
        	}
        }
        
        UserIdentity user = null;
        
        // When no identity realm has passed, user and userRealmName stay null and the ID token is
        // still generated with those nulls.
        if (userRealmName != null){
        	user = authenticationContext.getIdentityForRealm(userRealmName);

        }

        // generate Id token
        IdToken idToken = AuthorizationServer.getInstance().generateIdToken(userRealmName,clientId, sessionId, user, tokenIssuer, tokenExpiration, clientInstance);
        
		MobileUsersEvent.reportEvent(idToken);
		SecurityValidationEvent.reportEvent(clientId, request, true, ServerNetworkTransactions.SecurityValidationCode.TOKEN_ISSUED);

		// Runs after the tokens are built, so its device and user records are written only for
		// requests that reach this point.
		saveUserIdAndDeviceId(clientInstance, user);
		
		JSONObject retJson = new JSONObject();
		retJson.put(ATTRIBUTE_ACCESS_TOKEN, accessToken.toJWSString());
		retJson.put(ATTRIBUTE_ID_TOKEN, idToken.toJWSString());
		retJson.put(ATTRIBUTE_EXPIRES, tokenExpiration);
		retJson.put(ATTRIBUTE_TOKEN_TYPE, BEARER);
		// Space-separated realm names, in whatever order the context's map key set yields them.
		String scopes = StringUtils.join(successfulRealms.keySet(), " ");
		retJson.put(ATTRIBUTE_SCOPE, scopes);
		return Response.ok().entity(retJson).build();
	}
	
	/**
	 * Does nothing without a device ID; device info is logged for every client that has one, while
	 * the user name is saved only when an identity was resolved.
	 */
	private void saveUserIdAndDeviceId(ClientInstance clientInstance, UserIdentity user) {
		// record device info and user id with the platform usage service
		if (clientInstance == null || clientInstance.getDeviceId() == null){
			return;
		}
		PlatformUsageService platformUsageService = (PlatformUsageService) RssBrokerUtils.getBeanFactory().getBean("platformUsageService");
		platformUsageService.logDeviceInfo(clientInstance.getDeviceId(), clientInstance.getDeviceOs(), clientInstance.getDeviceModel(), clientInstance.getEnvironment().getId());
		if (user != null){
			platformUsageService.saveInternalUserId(clientInstance.getDeviceId(), user.getName());
		}
	}

	/**
	 * Builds the set from the name of each entry in the environment's security test; the set
	 * removes duplicate names.
	 */
	private Set<String> getMandataoryRealms(RalsalorApplicationEnvironmentRuntime appEnv) {
		ProtectedResource.Type environmentType = RalsalorApplicationEnvironmentRuntime.findEnvironmentType(appEnv.getEnvironment());

		String securityTestName = appEnv.getSecurityTest();
		SecurityTestArray securityTestArray = ProtectedResource.getSecurityTest(securityTestName, RssBrokerUtils.getAuthenticationService().getLoginConfigurationService(), environmentType);
		HashSet<String> mandatoryRealms = new HashSet<String>();
		Iterator<SecurityEntry> iterator = securityTestArray.iterator();
		while (iterator.hasNext()) {
			SecurityEntry realm = iterator.next();
			mandatoryRealms.add(realm.getName());					
		}
		return mandatoryRealms;
	}

	/**
	 * Returns false on any of three failures: the header cannot be parsed as a JWS, its code claim
	 * differs from the grant code parameter, or the public key carried in the JWS differs byte for
	 * byte from the registered key.
	 */
	private boolean authenticateByClientKey(String authenticateHeader, String grantCode, byte[] clientPublicKey) {
		String method = "authenticateByClientKey";
		JWSParts jwsParts;
		try {
			jwsParts = new JWSParts(authenticateHeader);
		} catch (Exception e) {
			logger.debug(e, method, "failed to parse WL authenticate header");
			return false;
		}
		// Check that grant code param matches the content of authenticate header
		String jwsCode = (String) jwsParts.payload.get("code");
		// grantCode is known to be non-null here because getTokenWithGrantCode rejects a null code
		// first; a missing code claim simply fails the comparison.
		if (!grantCode.equals(jwsCode)) {
			logger.debug(method, "Grant code param doesn't match the authenticate header content");
			return false;
		}

		// Check that client Id matches the JWS content and signed by public key
		// corresponding to clientId
		if (!Bytes.areEqual(clientPublicKey, jwsParts.getPublicKey().getEncoded())) {
			logger.debug(method, "JWS signature does not match the client ID");
			return false;
		}
		return true;
	}

	/**
	 * Accepts only the client secret header form; the client ID must match exactly, then the
	 * secret is compared as bytes using the platform default charset.
	 */
	private static boolean authenticateByClientSecret(String basicAuthenticationHeader, String clientId, byte[] clientSecret) {
		String method = "authenticateByClientSecret";
		AuthorizationHeader authHeader = AuthorizationHeader.parse(basicAuthenticationHeader);
		if(basicAuthenticationHeader==null) {
			logger.debug(method, "Missing basic authentication header");
			return false;
		}
		
		if (authHeader instanceof AuthorizationHeader.WLClientSecretAuthorization){
			AuthorizationHeader.WLClientSecretAuthorization basicAuthentication = (AuthorizationHeader.WLClientSecretAuthorization)authHeader;
			
			if (!clientId.equals(basicAuthentication.getClientId()) ){
				logger.debug(method, "wrong client Id in authentication header");
				return false;
			}
			if (!Arrays.equals(clientSecret, basicAuthentication.getSecret().getBytes())){
				logger.debug(method, "wrong client secret");
				return false;
			}
			return true;
		} else{
			logger.debug(method, "Malformed header");
			return false;
		}
	}
	
	/**
	 * Validate the content of grant token: 
	 * 1. client ID matches 
	 * 2. not expired 
	 * 3. has not been used yet
	 */
	protected void validateGrantCode(String grantCode, String clientId, String sessionId) throws InvalidGrantCodeException {
		// Any failure to decrypt or parse the code is reported under one generic message, so
		// callers cannot tell a corrupted code from a decryption error.
		String method="validateGrantCode";
		
		// decrypt the grant code and extract the grant ID
		JSONObject grantJson;
		try {
			grantJson = JSONObject.parse(AuthorizationServer.getInstance().decrypt(grantCode));
		} catch (Exception e) {
			logger.error(e, method, Messages.logger.tokenFailed);
			throw new InvalidGrantCodeException("Unexpected error when validating grant code");
		}
		// The checks run from cheapest to most costly: the client ID, then the expiry, and last
		// the store lookup, which has the side effect of consuming the code.
		GrantCode grantCodeContent = GrantCode.fromJSON(grantJson);
		
		// Verify that client ID matches the one in the grant code
		if (!grantCodeContent.getClientId().equals(clientId)) {
			throw new InvalidGrantCodeException("Grant code does not match this client ID");
		}
		
		// verify that the grant code didn't expire
		if (System.currentTimeMillis() > grantCodeContent.getExpiry()) {
			// Expiry is an epoch millisecond value; a code whose expiry equals the current time is
			// still accepted.
			throw new InvalidGrantCodeException("Grant code has expired");
		}
		
		// verify that the grant code wasn't used before and mark that it was used.
		try {
			// A false return means the store already holds this grant ID as used for this client
			// and session; on true the code is now invalidated.
			if (!AuthorizationStore.getInstance().useAndInvalidateGrantCode(clientId, sessionId, grantCodeContent.getGrantId())){
				// grant code was already used
				throw new InvalidGrantCodeException("Grant code was already used");
			}
		} catch (AuthorizationStoreException e) {
			logger.error(e, method, Messages.logger.tokenFailed);
			// Store failures are logged in full but surface to the client only as a generic
			// invalid_grant description.
			throw new InvalidGrantCodeException("Unexpected error when validating grand code");
		}
	}


	/**
	 * Reads the clock once, so every realm gets the same absolute expiry. With expiration
	 * 3,600,000 and now 1,000,000,000, each realm maps to 1,003,600,000.
	 */
	private Map<String, Long> populateSuccessfulRealmsMap(
			HashSet<String> realms, long expiration) {
		Map<String, Long> result = new HashMap<>();
		long currentTime = System.currentTimeMillis();
		for (String realm : realms) {
			result.put(realm, expiration + currentTime);
		}
		return result;
	}
	
	/**
	 * Starts from the DAO's getClientInstance lookup and reloads the client from the database when
	 * the stored app version differs from the x-wl-app-version header. A missing header never
	 * equals the stored version, so it always triggers a reload. A client not found on reload
	 * yields null.
	 */
	private ClientInstance getClientInstance(String clientId){
		IClientInstanceDAO clientInstanceDAO = (IClientInstanceDAO) RssBrokerUtils.getBeanFactory().getBean("clientInstanceDAO");
		ClientInstance clientInstance = clientInstanceDAO.getClientInstance(clientId);
		String oldVersion = clientInstance.getApplicationVersion();
		String newVersion = request.getHeader("x-wl-app-version");
		
		// reload from the database when the app version changed
		if (!oldVersion.equals(newVersion)){
			try {
				clientInstance = clientInstanceDAO.loadClientInstanceFromDB(clientId);
			} catch (IClientInstanceDAO.ClientNotFoundException e) {
				clientInstance = null;
			}
		}
		
		return clientInstance;
	}
}
