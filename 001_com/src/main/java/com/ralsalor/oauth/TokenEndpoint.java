package com.ralsalor.oauth;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.model.ServerNetworkTransactions.SecurityValidationCode;
import com.ralsalor.analytics.SecurityValidationEvent;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.log.RalsalorLogger.MessagesBundles;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.security.oauth.RalsalorAccessToken;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.api.ProtectedAction;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.impl.AuthenticationServiceBean;
import com.ralsalor.core.auth.impl.LoginConfigurationService;
import com.ralsalor.core.auth.impl.SecurityTestArray;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder.GadgetRequestInfo;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.RalsaLorAuthenticationException;
import com.ralsalor.server.util.JSONUtils;

import java.io.IOException;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Handles oauth requests according to "The OAuth 2.0 Authorization Framework" specification.
 * <p>
 * This RESTfull service acts as a token endpoint. The actual authentication mechanism is provided by RalsaLor's authentication service,
 * so this can be thought as a bridge between the RalsaLor authentication service and oauth clients.
 *</p>
 *<p>
 * From the oauth specification:
 *   </br>
 *   The authorization process utilizes two authorization servers, an authorization endpoint which is used interacting with the resource owner and obtaining an authorization grant,
 *   and a token endpoint which is used by the client to exchange an authorization grant for an access token, typically with client authentication.
 *   </br>
 *   We use the client credentials grant type, which is used when the client is requesting access to the protected resources under its control,
 *   or those of another resource owner which has been previously arranged with the authorization server (the method of which is beyond the scope of this specification). 
 *</p> 
 */
@Path("/token")
@Produces("application/json; charset=UTF-8")
public class TokenEndpoint {

	public enum ErrorCode {
		invalid_request, 		// Invalid request missing required parameters, includes an unsupported parameter value, or is otherwise malformed
		invalid_client, 	 	// Client authentication failure
		invalid_grant, 			// Invalid, expired or revoked authorization grant or mismatched redirection URI
		unauthorized_client,    // Grant type not authorized
		unsupported_grant_type, // Authorization grant type not supported by authentication server 
		invalid_scope           // Invalid, unknown or malformed scope requested
	}

	public static final String TOKEN_ENDPOINT = "/token";
	
	private static final String OAUTH_TOKEN_ENDPOINT_ORIGIN = "Oauth.TokenEndpoint";

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(TokenEndpoint.class, MessagesBundles.CORE);	
	
	private KeyPairAccessor keyPairAccessor;
	{
		// Initialize the keyPairAccessor
		keyPairAccessor = new KeyPairAccessor();
	}
	
	/** The HTTP request object */
	@Context HttpServletRequest request;
	
	/**
	 * Produces the access token. We only support client_credentials grant type.
	 */
	@POST
	public JSONObject produceAccessToken(
			@FormParam("grant_type") String grant_type, // The authorization grant type
			@FormParam("scope") String scope,		    // The scope of access request
			@Context HttpServletResponse response       // Response is also provided, because headers are needed to provide when an error occurs
	) throws IOException {
		logger.debug("produceAccessToken", MessageFormat.format("Called with params: grant_type='{0}', scope='{1}'", scope, grant_type));
		GadgetRequestInfo requestInfo = GadgetAPIRequestCoder.decodeGadgetRequestInfo(request);
		String appId = requestInfo.getGadgetUniqueName();
		Environment env = requestInfo.getGadgetEnvironment();
		String version = requestInfo.getVersion();
		String userAgent = requestInfo.getUserAgent();
		
		try {

			if (!"client_credentials".equals(grant_type)) { // Only the client_credentials grant_type is supported
				SecurityValidationEvent.reportEvent(appId, version, env == null ? null : env.toString(), request, false, SecurityValidationCode.TOKEN_FAILED_UNSUPPORTED_GRANT_TYPE);
				throw errorResponse(ErrorCode.unsupported_grant_type, "grant type '" + grant_type + "' not supported", null);
			}

			if (appId == null) { // appId parameter is missing
				SecurityValidationEvent.reportEvent(appId, version, env == null ? null : env.toString(), request, false, SecurityValidationCode.TOKEN_FAILED_MISSING_PARAMETER);
				throw errorResponse(ErrorCode.invalid_request, "missing request data: appId", null);
			}
			if (env == null) { // env parameter is missing
				SecurityValidationEvent.reportEvent(appId, version, null, request, false, SecurityValidationCode.TOKEN_FAILED_MISSING_PARAMETER);
				throw errorResponse(ErrorCode.invalid_request, "missing request data: env", null);
			}

			if (userAgent == null) { // user agent header is missing
				SecurityValidationEvent.reportEvent(appId, version, env.toString(), request, false, SecurityValidationCode.TOKEN_FAILED_MISSING_PARAMETER);
				throw errorResponse(ErrorCode.invalid_request, "request missing required header", null);
			}

			// When the client does not provide the scope parameter or if it is "wl-default-scope", then the scope value will be the mapped
			// security test. If there is no mapping, then we apply the default security test of the environment type.
			String securityTest = getSecurityTest(scope, appId, env, version);

			boolean is401supported = is401supported(env, userAgent);

			return clientCredentialsFlow(securityTest, appId, env, is401supported);

		} catch(TokenEndpointException err){
			handleTokenEndpointException(err, response);
			// The return value will not be needed
			return null;
		}
	}	
	
	private String getSecurityTest(String scope, String appId, Environment env, String version) {
		// Return the scope parameter when it's not null and not the default scope
		if (scope != null && !scope.equals("wl-default-scope")) {
			return scope;
		}

		if (version == null) { // missing version parameter
			SecurityValidationEvent.reportEvent(appId, version, env.toString(), request, false, SecurityValidationCode.TOKEN_FAILED_MISSING_PARAMETER);
			throw errorResponse(ErrorCode.invalid_request, "missing request data: version", null);
		}

		try {
			String res = Services.getApplicationManagementService()
					.getApplicationEnvironment(new ApplicationEnvironmentId(appId, env, version)).getSecurityTest();
			if (res != null) {
				return res;
			}

			// falling through if the result is null
			ProtectedResource.Type environmentType = RalsalorApplicationEnvironmentRuntime.findEnvironmentType(env);
			return getDefaultSecurityTest(environmentType).getName();

		} catch (Exception e) {
			SecurityValidationEvent.reportEvent(appId, version, env.toString(), request, false, SecurityValidationCode.TOKEN_FAILED_UNABLE_TO_DETERMINE_SCOPE);
			throw errorResponse(ErrorCode.invalid_request, "unable to determine scope from request", null);
		}
	
	}

	private void handleTokenEndpointException(TokenEndpointException err, HttpServletResponse response) throws IOException {
		logger.debug("handleTokenEndpointException", "TokenEndpointException received");
		for(Entry<String, String> kv: err.getHeaders().entrySet()) {
			response.setHeader(kv.getKey(), kv.getValue());
			logger.debug("handleTokenEndpointException", MessageFormat.format("Adding header {0}: '{1}'", kv.getKey(), kv.getValue()));
		}
		logger.debug("handleTokenEndpointException", MessageFormat.format("Adding status code: {0}", err.getStatus()));
		response.setStatus(err.getStatus());
		JSONObject entity = (JSONObject) err.getEntity();
		try {
			JSONUtils.sendJSONObject(response, entity);
		} catch (IOException e) {
			logger.error(err, "handleTokenEndpointException", Messages.logger.unhandledException, e.getLocalizedMessage(), ExceptionUtils.getStackTrace(e));
			throw e;
		}		
	}

	private JSONObject clientCredentialsFlow(final String securityTest, final String appId, final Environment env, boolean is401supported){
		
		logger.debug("clientCredentialsFlow", "Called with params: appId=''{0}'', env=''{1}'', 401supported=''{2}'', securityTest=''{3}''", appId, env.getId(), Boolean.toString(is401supported), securityTest);
		
		try {
			final ProtectedResource rsc = ProtectedResource.createDynamicProtectedResource("dynamic-resource-"+securityTest, securityTest, null, ProtectedResource.Type.MOBILE);
			
			return (JSONObject)getAuthenticationService().accessResource(rsc, new ProtectedAction(){
				public Object execute() throws Exception {
					SecurityValidationEvent.reportEvent(appId, null, env.toString(), request, true, SecurityValidationCode.TOKEN_ISSUED);
					return successfulResponse(securityTest, appId, rsc);
				}				
			});			
		}catch(RalsaLorAuthenticationException err){
			handleChallenges(err, env, is401supported);
			// Value will not be needed as the method is throwing the exception
			return null;
		}catch(RuntimeException err){
			SecurityValidationEvent.reportEvent(appId, null, env.toString(), request, false, SecurityValidationCode.TOKEN_FAILED_UNKNOWN_SECURITY_TEST);
			throw errorResponse(ErrorCode.invalid_scope, "security test '"+securityTest+"' was not found in database", null); // Assumed the security test was incorrect
		}catch(Exception err){
			SecurityValidationEvent.reportEvent(appId, null, env.toString(), request, false, SecurityValidationCode.TOKEN_FAILED_INTERNAL_SERVER_ERROR);
			throw errorResponse(ErrorCode.invalid_request, err.toString(), null);
		}
	}

	private void handleChallenges(RalsaLorAuthenticationException exception, Environment env, boolean is401supported){

		AuthenticationResult result = exception.getResult();
		
		if(result == null) {
			return; //the chain was interrupted, e.g. response is already committed 
		}
		JSONObject resultJson = result.getJson();
		
		switch(result.getStatus()) {
		
		case CLIENT_INTERACTION_REQUIRED:
			logger.debug("handleChallenges", "Client interaction received");
			String authHeader = null;
			int responseStatus;
			if (resultJson != null) {
				if (env == Environment.JAVAMENATIVE) {
					authHeader = "JavaME_WA";
				} else {
					authHeader = "WL-Composite-Challenge";
				}
				
				if (is401supported){
					responseStatus = 401;
				} else {
					responseStatus = 403;
				}	
				
				// The oauth's specification requires the headers with WWW-Authenticate type
				throw new TokenEndpointException()
						.status(responseStatus)
						.header("WWW-Authenticate", authHeader)
						.type(MediaType.APPLICATION_JSON + ";" + "charset=UTF-8")
						.entity(resultJson)
						.build();
			}
			return; //no challenges, the chain was interrupted, e.g. response is already committed
		
		case FAILURE:
			logger.debug("handleChallenges", "Failure received");
			throw new TokenEndpointException()
					.status(403)
					.type(MediaType.APPLICATION_JSON + ";" + "charset=UTF-8")
					.entity(resultJson).build();
			
		default:
			SecurityValidationEvent.reportEvent(null, null, null, request, false, SecurityValidationCode.TOKEN_FAILED_INTERNAL_SERVER_ERROR);
			throw new IllegalStateException("RalsalorAuthenticationException thrown with result " 
					+ result + ". It is not expected on this phase.");
		}
	}
	
	private boolean is401supported(Environment env, String userAgent) {
		// Mobile web apps in IE, BlackBerry and Windows Phone 8 do NOT support 401
		if(env == Environment.MOBILEWEBAPP && userAgent.contains("MSIE")) {
			return false;
		}
		if(env == Environment.BLACKBERRY || env == Environment.WINDOWSPHONE8) {
			return false;
		}	
		return true;
	}	

	/**
	 * Generates and error response according to the oauth specification.
	 * @param code the error code
	 * @param description the description for the error. It can be missing
	 * @param uri the error's uri. It can be missing
	 * @return the exception carrying the error response
	 */
	private TokenEndpointException errorResponse(ErrorCode code, String description, String uri){

		logger.debug("errorResponse", MessageFormat.format("Called with params: code='{0}', description='{1}', uri='{2}'", code, description, uri));
		
		JSONObject error = new JSONObject();
		error.put("error", code.name());
		if (description != null) {
			error.put("error_description", description);
		}
		if (uri != null) {
			error.put("error_uri", uri);
		}
		return new TokenEndpointException()
				.status(HttpServletResponse.SC_BAD_REQUEST) // 400
				.type(MediaType.APPLICATION_JSON + ";" + "charset=UTF-8")
				.entity(error)
				.build();
	}


	private JSONObject successfulResponse(String securityTest, String appId, ProtectedResource rsc) {

		JSONObject res = new JSONObject();

		res.put("access_token", createToken(securityTest, appId, rsc));
		res.put("token_type", "Bearer");
		// We put securityTest as the scope identifier.
		res.put("scope", securityTest);

		logger.info("successfulResponse", Messages.logger.tokenCreatedSuccessfully, securityTest);
		return res;
	}

	private String createToken(String securityTest, String appId, ProtectedResource rsc){
		logger.debug("createToken", MessageFormat.format("Called with params: securityTest='{0}', appId='{1}'", securityTest, appId));
		AuthenticationServiceBean auth = getAuthenticationService();
		// We must traverse the application's configuration to find the token timeout value
		SecurityTestArray testObject = RssBrokerUtils.getAuthenticationService().getLoginConfigurationService().getSecurityTest(securityTest);
		long secs = testObject.getTokenTimeoutSec();
		long tokenExpiration = secs * 1000 + System.currentTimeMillis();
		RalsalorAccessToken.Builder builder = RalsalorAccessToken.builder(tokenExpiration);
		// Records which security test the token was generated from
		builder.scope(securityTest);
		
		String userRealm = rsc.getUserRealm() == null ? null : rsc.getUserRealm().getName();
		if(userRealm != null){
			builder.userIdentity(auth.getIdentity(userRealm).getName()); // use user realm
			logger.debug("createToken", MessageFormat.format("User realm added: {0}", userRealm));
		}
		String deviceRealm = rsc.getDeviceRealm() == null ? null : rsc.getDeviceRealm().getName();
		if(deviceRealm != null){
			builder.deviceIdentity(auth.getIdentity(deviceRealm).getName());
			logger.debug("createToken", MessageFormat.format("Device realm added: {0}", deviceRealm));
		}
		builder.applicationIdentity(appId);
		
		KeyPair keyPair = keyPairAccessor.getSignatureKeyPair();
		return builder.build(keyPair.getPrivate(), (RSAPublicKey)keyPair.getPublic()).asString();
	}
	
	/** @return the reference of the authentication service. */
	private static AuthenticationServiceBean getAuthenticationService() {
		return (AuthenticationServiceBean) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
	}
	
	/** Returns the default security test for the given environment type */
	private static SecurityTestArray getDefaultSecurityTest(ProtectedResource.Type environmentType){
		SecurityTestArray securityTest =null;
		LoginConfigurationService loginConfigurationService = getAuthenticationService().getLoginConfigurationService();
		switch(environmentType){
		case WEB :
			securityTest = loginConfigurationService.getDefaultWebConfiguration();
			break;
		case MOBILE :
			securityTest = loginConfigurationService.getDefaultMobileConfiguration();
			break;
		case MOBILE_STRONG :
			securityTest = loginConfigurationService.getDefaultMobileStrongConfiguration();
			break;
		case DESKTOP_WINDOWS8 :
			securityTest = loginConfigurationService.getDefaultDesktopWindows8Configuration();
			break;
		default : throw new RuntimeException("unhandled case:" + environmentType);
		
		}
		return securityTest;
	}
}
