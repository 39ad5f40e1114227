/*
 * Handles authorization requests at /v1/authorization over both GET and POST, and POST simply
 * forwards to the GET handler with the same parameters. Each request is recorded with the
 * analytics SDK on entry, and its outbound response is reported in a finally block, so reporting
 * happens whether authorization returns or throws. A scope that is a single token starting with a
 * dash is treated as a logout from the realm named after the dash. Any other request is packaged
 * with the shared AuthorizationServer instance into an AuthorizationRequest, which builds the
 * response.
 */
package com.ralsalor.authorization.endpoint.authorization;

import com.ibm.mobile.analytics.sdk.AnalyticNetworkContext;
import com.ralsalor.analytics.AnalyticsSDKProvider;
import com.ralsalor.authorization.dao.ClientInstance;
import com.ralsalor.authorization.server.AuthorizationServer;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.impl.AuthorizationFilterUtils;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.integration.notification.PushRequestHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Represent authorization endpoint
 *
 */
@Path("/v1/authorization")
public class AuthorizationEndpoint {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AuthorizationEndpoint.class, RalsalorLogger.MessagesBundles.CORE);
	
	protected static final String URL = "/v1/authorization";
	
	/**
	 * Its value reaches the handlers as sessionId and is passed on to AuthorizationRequest.
	 */
	private static final String HEADER_WL_SESSION = "X-WL-Session";
	
	
	private static final String PARAM_REDIRECT_URI = "redirect_uri";
	private static final String PARAM_RESPONSE_TYPE = "response_type";
	private static final String PARAM_CLIENT_ID = "client_id";
	private static final String PARAM_STATE = "state";
	private static final String PARAM_SCOPE = "scope";
	protected static final String OAUTH_CLIENT_REALM = "wl_oauthClientRealm";
	

	public static final String SIGNED_CLIENT_ID_HEADER = "X-WL-S-ClientID";
	
	@Context
    UriInfo uriInfo;	
	
	/**
	 * Authorize client (POST)
	 */
	@POST
    public Response authorizeClientPost(@Context HttpServletRequest httpServletRequest, @Context HttpServletResponse httpServletResponse
    		,@QueryParam(PARAM_REDIRECT_URI) String redirectUriString, @QueryParam(PARAM_CLIENT_ID) String clientId
    		, @HeaderParam(SIGNED_CLIENT_ID_HEADER) String signedClientId, @DefaultValue("") @QueryParam(PARAM_SCOPE) String scope,
    		@QueryParam(PARAM_STATE) String state, @QueryParam(PARAM_RESPONSE_TYPE) String responseType
    		,@HeaderParam(HEADER_WL_SESSION) String sessionId) {
        // Forwarding means both verbs share the same logout check, authorization logic and
        // analytics recording.
        return authorizeClient(httpServletRequest, httpServletResponse, redirectUriString, clientId, signedClientId, scope, state, responseType, sessionId);
    }

	/**
	 * Authorize client (GET)
	 */
    @GET
    public Response authorizeClient(@Context HttpServletRequest httpServletRequest, @Context HttpServletResponse httpServletResponse
    		,@QueryParam(PARAM_REDIRECT_URI) String redirectUriString, @QueryParam(PARAM_CLIENT_ID) String clientId
    		, @HeaderParam(SIGNED_CLIENT_ID_HEADER) String signedClientId, @DefaultValue("") @QueryParam(PARAM_SCOPE) String scope,
    		@QueryParam(PARAM_STATE) String state, @QueryParam(PARAM_RESPONSE_TYPE) String responseType
    		,@HeaderParam(HEADER_WL_SESSION) String sessionId) {
        // record the inbound request
        AnalyticsSDKProvider provider = (AnalyticsSDKProvider) RssBrokerUtils.getBeanFactory().getBean("analyticsSDKProvider");
        // The returned context must be kept, because the finally block passes it back to close the
        // matching outbound event.
        AnalyticNetworkContext networkCtx = provider.getAnalyticsSDK().recordInboundNetworkRequest(httpServletRequest); 
        try { 
        	// The logout check runs before any AuthorizationRequest is built. For example, scope
        	// "-MyRealm" goes to logout, while "MyRealm" or "-MyRealm other" goes through normal
        	// authorization.
        	if (isLogoutRealm(scope)){
        		return handleLogout(scope, httpServletRequest);
        	}
        	AuthorizationRequest authorizationRequest = new AuthorizationRequest(redirectUriString, clientId, responseType, 
        			httpServletRequest, httpServletResponse, sessionId, scope, AuthorizationServer.getInstance());
            return authorizationRequest.authorizeClient();
        } finally {
            //record the response
            provider.getAnalyticsSDK().recordAndReportOutboundNetworkResponseEvent(networkCtx);
        }
    }

	
	/**
	 * Returns 403 when the client is refused or any step throws, and 200 otherwise; the realm
	 * logout happens before push logout.
	 */
	private Response handleLogout(String scope, HttpServletRequest httpServletRequest){
		
		// In session independent mode only supported clients may log out
		if (AuthorizationFilterUtils.isSessionIndependent() && !AuthorizationFilterUtils.isSessionIndependentSupportedClient(httpServletRequest)){
			logger.error("AuthorizationEndpoint.handleLogout", Messages.logger.logoutInOAuthFailed);
			// The refusal happens before anything is logged out, so no realm or push state changes
			// for a refused client.
			return Response.status(403).entity("Logout failed: Unauthorized client").build();
		}
		logger.debug("doPost", "Logging out from realm "+scope);		
		//remove the dash infront of the realm name
		try {
			// scope was "-"+realm, for example  -MyRealm   now we need  MyRealm
			String realmName = scope.replaceFirst("-", "");
			// replaceFirst removes only the first dash, so scope "-My-Realm" logs out of realm
			// "My-Realm".
			GadgetUtils.getAuthService().logout(realmName);
			// client_id is read from the raw request parameters rather than from the bound query
			// parameter.
			String clientId = httpServletRequest.getParameter(PARAM_CLIENT_ID); 
			ClientInstance clientInstance = AuthorizationServer.getInstance().getClientInstance(clientId);
			
			
			// If no client instance is found, the push logout is skipped but the response is still
			// 200.
			if (clientInstance != null){
				PushRequestHandler.doLogout(realmName, clientInstance.getApplicationId(), clientInstance.getDeviceId());
			}
		} catch (Exception e){
			// An exception thrown by the push logout, after the realm logout has already run, also
			// ends up here as a 403 carrying the exception message.
			logger.error("AuthorizationEndpoint.handleLogout", Messages.logger.logoutInOAuthFailed, e.getMessage());
			return Response.status(403).entity("Logout failed: " + e.getMessage()).build();
			
		}
		
		return Response.ok().build();
	}
	
	private boolean isLogoutRealm(String scope){
		// Needs a non-empty scope, a leading dash after trimming, and no separating space. For
		// example, "-A B" splits into two parts and is rejected, while "-A" yields one part and is
		// accepted.
		if (!StringUtils.isEmpty(scope) && scope.trim().startsWith("-") && scope.split(" ").length==1){
			return true;
		} else{
			return false;
		}
	}
}
