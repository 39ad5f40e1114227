package com.ralsalor.oauth;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.security.oauth.AccessTokenException;
import com.ralsalor.common.security.oauth.RalsalorAccessToken;

import java.security.KeyPair;
import java.security.PublicKey;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

/**
 * Custom endpoint that validates access tokens.
 */
@Path("/validation")
@Produces("application/json; charset=UTF-8")
public class TokenValidationEndpoint {

	private final PublicKey publicKey;


	{
		// Initialize the publicKey
		KeyPairAccessor keyPairAccessor = new KeyPairAccessor();
		KeyPair keyPair = keyPairAccessor.getSignatureKeyPair();
		publicKey = keyPair.getPublic();
	}

	public static final String TOKEN_VALIDATION_ENDPOINT = "/validation";
	
	/** Validates the token's signature, expiration and, when given, scope */
	@POST
	public JSONObject validateToken(
			@FormParam("token") String tok,  // The token
			@FormParam("scope") String scope, // Expected scope we check
			@Context HttpServletResponse response // Used for headers
			){

		boolean signatureValidated = false;
		RalsalorAccessToken.Validator validator = null;
		try {
			validator = RalsalorAccessToken.validator(tok);
			validator.checkSignature(publicKey);
			signatureValidated = true;
			validator.checkExpiration();
			if (scope != null){
				validator.checkScope(scope);
			}
			return validator.getPayload();
		} catch(AccessTokenException err){
			if(scope == null){
				// the initial scope is null (i.e the client did not provide having a specific scope in mind)
				// so we extract it from the AccessToken
				if(signatureValidated){
					scope = validator.getScope();
				}else{
					scope = "wl-default-scope";
				}
			}
			response.setStatus(err.responseCode);
			StringBuilder authHeader = new StringBuilder("Bearer scope=\"").append(scope).append("\"");
			if(err.errorCode != null){
				authHeader.append(",error=\"").append(err.errorCode).append("\"");
			}
			if(err.errorDescription != null){
				authHeader.append(",error_description=\"").append(err.errorDescription).append("\"");
			}
			response.setContentType("application/json");
			response.setHeader("WWW-Authenticate", authHeader.toString());
		}
		return null;
	}
}
