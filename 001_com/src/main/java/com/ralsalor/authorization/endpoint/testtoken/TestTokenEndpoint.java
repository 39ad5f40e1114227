/*
 * Builds a signed access token and id token on demand for a made-up client, user and device,
 * granting every realm known to the login configuration service. The request's form fields set the
 * lifetime in seconds and choose between a single Authorization value and separate OAuth-style
 * JSON fields. All realms share one expiration instant, which also becomes the id token's
 * expiration in seconds. Any failure, including an unknown format, is logged and returned as HTTP
 * 500 with the exception message as the body.
 */
package com.ralsalor.authorization.endpoint.testtoken;

import com.ibm.json.java.JSONObject;
import com.ralsalor.authorization.server.AccessToken;
import com.ralsalor.authorization.server.AuthorizationServer;
import com.ralsalor.authorization.server.IdToken;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.impl.LoginConfigurationServiceBean;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.auth.api.UserIdentity;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Endpoint that creates a test token. For development purposes.
 */
@Path("/v1/testtoken")
@Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
public class TestTokenEndpoint {
	
	private static final  RalsalorServerLogger logger = new RalsalorServerLogger(TestTokenEndpoint.class, RalsalorLogger.MessagesBundles.CORE);
	/**
	 * Seeded from the clock at class load; its values only make the test names differ, and
	 * negative values give names such as testClient-42.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	
	protected static final  String URL = "/v1/testtoken";
	protected static final  String PARAM_EXPIRATION = "accessTokenExpiration";
	protected static final  String TOKEN_FORMAT = "tokenFormat";
	
	/**
	 * Used when no lifetime arrives: 7200 seconds, that is two hours.
	 */
	protected static final Long DEFAULT_EXPIRATION_SECONDS = new Long(7200);
	
	protected static final String ATTRIBUTE_ACCESS_TOKEN = "access_token";
	protected static final String ATTRIBUTE_ID_TOKEN = "id_token";
	
	protected static final String ATTRIBUTE_EXPIRES = "expires_in";
	protected static final String ATTRIBUTE_TOKEN_TYPE = "token_type";
	protected static final String ATTRIBUTE_SCOPE = "scope";
	protected static final String BEARER = "Bearer";
	protected static final String ATTRIBUTE_AUTHORIZATION = "Authorization";
	
	@Context
	protected UriInfo uriInfo;

	@POST
	@Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
	public Response getTestToken(@DefaultValue("7200") @FormParam(PARAM_EXPIRATION) Long timeoutInSeconds, 
			@DefaultValue("HEADER") @FormParam(TOKEN_FORMAT) String tokenFormat) {

		try {

			// Guard in case the framework passes null despite the DefaultValue annotation.
			if (tokenFormat == null)
				tokenFormat = TestTokenFormat.HEADER.toString();
			
			// Case-insensitive match on the enum name; any other text throws
			// IllegalArgumentException, which the catch below turns into a 500 response.
			TestTokenFormat testTokenFormat = Enum.valueOf(TestTokenFormat.class, tokenFormat.toUpperCase());
			
			Long expirationTimeInMillis;
			Long expirationInSeconds;
			
			if (timeoutInSeconds == null) {
				expirationTimeInMillis =  new Long(System.currentTimeMillis() + DEFAULT_EXPIRATION_SECONDS * 1000);
				expirationInSeconds = DEFAULT_EXPIRATION_SECONDS;
			}
			else {
				// Absolute expiry in milliseconds, for example 60 seconds requested at time T
				// gives T + 60000.
				expirationTimeInMillis =  new Long(System.currentTimeMillis() + timeoutInSeconds * 1000);
				expirationInSeconds = timeoutInSeconds;
			}
			
			LoginConfigurationServiceBean loginConfigurationService = 
					(LoginConfigurationServiceBean) RssBrokerUtils.getAuthenticationService().getLoginConfigurationService();
			
			Set<String> allRealms = loginConfigurationService.getRealmKeys();
			Map<String, Long> grantedRealms = new HashMap<String, Long>();
			// Every configured realm is granted with the same absolute expiry, so the token covers
			// all of them equally.
			for (String realm : allRealms) {
				grantedRealms.put(realm, expirationTimeInMillis);
			}
			
			// The full request URI is used as the issuer of both tokens.
			String tokenIssuer = uriInfo.getRequestUri().toString();

			int id = random.nextInt();
			
			String clientId = "testClient" + id;
			String userId = "testUser" + id;
			String deviceId = "testDevice" + id;
			String loginModuleId = "testLoginModule";
			String userRealmName = "testRealm";

			// Generate the AccessToken
			AuthorizationServer authorizationServer = AuthorizationServer.getInstance();
			// All realms are passed both as the granted map and as the scope set, with the
			// lifetime in seconds.
			AccessToken accessToken = authorizationServer.generateAccessToken(tokenIssuer, clientId, grantedRealms, allRealms, expirationInSeconds);

			// Generate identity token
			UserIdentity user =  new UserIdentity(loginModuleId, userId, userId, null, null, null);
			IdToken idToken = new IdToken();
			idToken.setClientId(clientId);
			idToken.setIssuer(tokenIssuer);
			idToken.setUserIdentity(userRealmName, user);
			idToken.setDeviceIdentity(deviceId, "iOS", "iPhone6", "iOS8");
			idToken.setAppIdentity("testApp", "1.0", Environment.IOSNATIVE);
			// The id token takes the expiry in whole seconds, for example 1700000060000 ms becomes
			// 1700000060.
			idToken.setExpiration(expirationTimeInMillis / 1000);

			// Create the JSON body of the response
			JSONObject retJson = new JSONObject();
			// HEADER gives one string: Bearer, a space, the access token, a space, then the id
			// token.
			if (testTokenFormat == TestTokenFormat.HEADER)
				retJson.put(ATTRIBUTE_AUTHORIZATION, BEARER + " " + accessToken.toJWSString() + " " + idToken.toJWSString());
			else {
				retJson.put(ATTRIBUTE_ACCESS_TOKEN, accessToken.toJWSString());
				retJson.put(ATTRIBUTE_ID_TOKEN, idToken.toJWSString());
				retJson.put(ATTRIBUTE_EXPIRES, expirationInSeconds);
				retJson.put(ATTRIBUTE_TOKEN_TYPE, BEARER);
				// Realm keys are joined with single spaces to form the scope value; an empty realm
				// set gives an empty string.
				String scopes = StringUtils.join(allRealms, " ");
				retJson.put(ATTRIBUTE_SCOPE, scopes);
			}
			
			return Response.ok().entity(retJson).build();

		} catch (Throwable t) {
			// The stack trace goes to debug level, while a localized failure message goes to info
			// level.
			logger.debug(t, "getTestToken", t.getMessage());
			logger.info("getTestToken", Messages.logger.authorization_testTokenFailed, t.getMessage());
			// The body carries only the exception message, which may be null.
			return Response.serverError().entity(t.getMessage()).build();	
		} 
	}
}
