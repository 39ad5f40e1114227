package com.ralsalor.authorization.endpoint.token;

import com.ibm.json.java.JSONObject;

import javax.ws.rs.core.Response;

/**
 * Constant names are written verbatim as the "error" value, so renaming one changes the JSON
 * clients receive.
 */
public enum TokenEndpointError {
	invalid_request, /* The request is missing a required parameter, includes an invalid parameter value, includes a parameter more than once, or is otherwise malformed. */
	invalid_client, /* Client authentication failed (e.g., client certificate signature unknown) */
	unauthorized_client, /* Client is not authorized to request a token */
	invalid_grant, /* The provided authorization grant is invalid, expired, revoked, does not match the redirect URI used in the authorization request, or was issued to another client. */
	unsupported_grant_type, /* The authorization grant type is not supported by the authorization server. */
	invalid_scope, /* The requested scope is invalid, unknown, malformed, or exceeds the scope granted by the resource owner. */
	server_error;
	
	private static final String AUTHORIZATION_SERVER_REALM = "IMF_Authorization_Server";
	private static final String PARAM_ERROR_DESCRIPTION = "error_description";
	private static final String PARAM_ERROR = "error";

	/**
	 * Returns an HTTP 400 response representing the current error
	 * @param errorDescription optional description, omitted when null
	 * 
	 * @return The response
	 */
	public Response asResponse(String errorDescription) {
		// Every error, including unauthorized_client and invalid_client, is sent as 400 through
		// this method.
		Response.ResponseBuilder response = Response.status(Response.Status.BAD_REQUEST);
		response.type("application/json;charset=UTF-8");
		JSONObject error = new JSONObject();
		error.put(PARAM_ERROR, name());
		if (errorDescription != null){
			error.put(PARAM_ERROR_DESCRIPTION, errorDescription);
		}
		response.entity(error);
		return response.build();
	}

	/**
	 * Returns an HTTP 401 response representing the current error
	 * @param errorDescription optional description, omitted when null
	 * 
	 * @return The response
	 */
	public Response asUnauthorizedResponse(String errorDescription) {
		// Same body as asResponse but with status 401 and a Basic WWW-Authenticate challenge for
		// the fixed realm.
		Response.ResponseBuilder response = Response.status(Response.Status.UNAUTHORIZED);
		response.type("application/json;charset=UTF-8");
		response.header("WWW-Authenticate", "Basic realm=\"" + AUTHORIZATION_SERVER_REALM + "\"");
		JSONObject error = new JSONObject();
		error.put(PARAM_ERROR, name());
		if (errorDescription != null){
			error.put(PARAM_ERROR_DESCRIPTION, errorDescription);
		}
		response.entity(error);
		return response.build();
	}
	
	/**
	 * Returns a response for the current error without any description
	 * @return response
	 */
	public Response asResponse(){
		return asResponse(null);
	}
}
