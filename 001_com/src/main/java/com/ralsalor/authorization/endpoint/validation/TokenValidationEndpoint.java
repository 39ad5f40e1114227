/*
 * Exposes a POST endpoint that checks an access token, and optionally an ID token, against the
 * server's CA public key and a list of required scopes, answering in JSON. The form fields are
 * trimmed and joined into one Bearer authorization string, which goes to the shared Validator. The
 * status string in the returned ValidationResult sets the HTTP status and decides whether the body
 * reports active as true. For 400, 401 and 403 responses a WWW-Authenticate header is built from
 * the result's realm, status and error details.
 */
package com.ralsalor.authorization.endpoint.validation;

import com.ibm.json.java.JSONObject;
import com.ralsalor.authorization.server.AuthorizationServer;
import com.ralsalor.core.util.CollectionUtils;
import com.ralsalor.oauth.tai.CredentialsHolder;
import com.ralsalor.oauth.validation.ValidationResult;
import com.ralsalor.oauth.validation.Validator;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;

/**
 * Token validation endpoint.
 */

@Path(TokenValidationEndpoint.URL)
@Produces("application/json; charset=UTF-8")
public class TokenValidationEndpoint
{
	/** Element path for binding */
	protected static final String URL = "/v1/token/validation";

	/** Access token form parameter */
	protected static final String PARAM_TOKEN = "token";

	/** ID token form parameter */
	protected static final String PARAM_ID_TOKEN = "id_token";

	/** Scopes that the client is requesting the access token for */
	protected static final String PARAM_REQUIRED_SCOPE = "required_scope";

	/** Bearer token value */
	protected static final String TOKEN_TYPE = "Bearer";

	// attributes of returned JSON
	protected static final String ATTRIBUTE_ACTIVE = "active";
	protected static final String ATTRIBUTE_EXP = "exp";
	protected static final String ATTRIBUTE_SCOPE = "scope";
	protected static final String ATTRIBUTE_USER_ID = "user_id";
	protected static final String ATTRIBUTE_SECURITY_CONTEXT = "security_context";

	protected static final Validator validator = new Validator();

	@POST
	@Produces("application/json; charset=UTF-8")
	public Response validate(@DefaultValue("") @FormParam(PARAM_TOKEN) String token, @DefaultValue("") @FormParam(PARAM_ID_TOKEN) String id_token,
			@DefaultValue("") @FormParam(PARAM_REQUIRED_SCOPE) String required_scope)
	{

		// Trimming to empty turns missing or blank fields into empty strings, so the checks below
		// only need isEmpty.
		token = org.apache.commons.lang3.StringUtils.trimToEmpty(token);
		id_token = org.apache.commons.lang3.StringUtils.trimToEmpty(id_token);
		required_scope = org.apache.commons.lang3.StringUtils.trimToEmpty(required_scope);
		// convert the list of required scopes (space-separated) to ArrayList
		ArrayList<String> requiredScopes = (ArrayList<String>) CollectionUtils.split(required_scope, " ");
		// The validator checks signatures with the public key of the CA certificate held by the
		// AuthorizationServer bean; the cast requires that certificate to carry an RSA key.
		RSAPublicKey publicKey = (RSAPublicKey) AuthorizationServer.getInstance().getCACertificate().getPublicKey();

		StringBuilder authorizationBuilder = new StringBuilder();
		// Only the first space-separated word of each token is kept, and the ID token is added
		// only when an access token is present; token "abc" with id_token "def" gives "Bearer abc
		// def", while an empty token gives an empty string.
		if (!StringUtils.isEmpty(token))
		{
			authorizationBuilder.append(" ").append(token.split(" ")[0]);
			if (!StringUtils.isEmpty(id_token))
				authorizationBuilder.append(" ").append(id_token.split(" ")[0]);
		}
		// The prefix is added only when a token was appended, so with no access token the
		// authorization stays empty rather than a bare "Bearer".
		if (authorizationBuilder.length() > 0)
			authorizationBuilder.insert(0, TOKEN_TYPE);
		String authorization = authorizationBuilder.toString().trim();
		ValidationResult result = validator.validate(authorization, publicKey, requiredScopes);

		String resultStatus = result.getStatus();
		// Starts as 400 and inactive; every branch below then sets its own status.
		int httpStatus = Status.BAD_REQUEST.getStatusCode();
		boolean isactive = false;
		JSONObject retJson = new JSONObject();
		// Only the ok status fills the body with expiration, user id, scopes and security context
		// from the credentials holder; every other status returns just active false.
		if ("ok".equals(resultStatus))
		{
			isactive = true;
			httpStatus = Status.OK.getStatusCode();
			CredentialsHolder credentialsHolder = result.getCredentialsHolder();
			retJson.put(ATTRIBUTE_EXP, credentialsHolder.getWsCredential().get("com.ibm.wsspi.security.cred.expiration"));
			retJson.put(ATTRIBUTE_USER_ID, credentialsHolder.getWsCredential().get("com.ibm.wsspi.security.cred.uniqueId"));
			retJson.put(ATTRIBUTE_SCOPE, credentialsHolder.getWlScopesString());
			retJson.put(ATTRIBUTE_SECURITY_CONTEXT, credentialsHolder.getWlCredential().getSecurityContext());
		}
		else if ("invalid_request".equals(resultStatus))
		{
			httpStatus = Status.BAD_REQUEST.getStatusCode();
		}
		else if ("invalid_access_token".equals(resultStatus) || "invalid_id_token".equals(resultStatus)
				|| "missing_authorization".equals(resultStatus))
		{
			httpStatus = Status.UNAUTHORIZED.getStatusCode();
		}
		else if ("insufficient_scope".equals(resultStatus))
		{
			httpStatus = Status.FORBIDDEN.getStatusCode();
		}
		else
		{ // fall-back
			// Any status not matched above, including null, maps to 500, which gets no
			// WWW-Authenticate header.
			httpStatus = Status.INTERNAL_SERVER_ERROR.getStatusCode();
		}

		retJson.put(ATTRIBUTE_ACTIVE, isactive);
		ResponseBuilder responseBuilder = Response.status(httpStatus);
		// append WWW-Authenticate response header if one of the following status codes returned:
		// 400 - Bad Request, 401 - Unauthorized, 403 - Forbidden
		if ((httpStatus == Status.BAD_REQUEST.getStatusCode()) || (httpStatus == Status.UNAUTHORIZED.getStatusCode())
				|| (httpStatus == Status.FORBIDDEN.getStatusCode()))
		{

			// create HTTP WWW-Authenticate response header as defined in RFC 6750:
			// HTTP/1.1 401 Unauthorized
			// WWW-Authenticate: Bearer realm="example",
			// error="invalid_token",
			// error_description="The access token expired",
			// scope="read, write"
			HashMap<String, String> errorDetails = result.getErrorDetails();
			// Error details may be null, and then only realm and error are written to the header.
			String errorDescription = null != errorDetails ? errorDetails.get("error_description") : null;
			String scope = null != errorDetails ? errorDetails.get("scope") : null;
			StringBuilder headerBuilder = new StringBuilder();
			// The error attribute carries the validator's status string as is, e.g.
			// error="insufficient_scope" for a 403.
			headerBuilder.append(TOKEN_TYPE).append(" realm=\"").append(result.getRealm()).append("\"").append(", error=\"").append(resultStatus)
					.append("\"");
			if (null != errorDescription)
			{
				headerBuilder.append(", error_description=\"").append(errorDescription).append("\"");
			}
			if (null != scope)
			{
				headerBuilder.append(", scope=\"").append(scope).append("\"");
			}
			responseBuilder.header("WWW-Authenticate", headerBuilder.toString());
		}
		// The JSON body is sent with every status, so clients always receive the active flag.
		return responseBuilder.entity(retJson).build();
	}

}
