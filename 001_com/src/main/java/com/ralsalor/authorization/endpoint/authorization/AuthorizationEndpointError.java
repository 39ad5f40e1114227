/*
 * Turns authorization error codes, using each constant's name as the code, into HTTP responses.
 * With a redirect URI, the error goes back as query parameters on a redirect; without one, it is
 * returned as a 400 JSON body.
 */
package com.ralsalor.authorization.endpoint.authorization;

import com.ibm.json.java.JSONObject;

import java.net.URI;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

public enum AuthorizationEndpointError {
	invalid_request, 
	unauthorized_client, 
	access_denied, 
	unsupported_response_type, 
	server_error, 
	temporarily_unavailable;
	
	private static final String PARAM_ERROR_DESCRIPTION = "error_description";
	private static final String PARAM_ERROR = "error";

	public Response asResponse(URI redirectUri, String errorDescription) { 	
		if (redirectUri != null){
	    	UriBuilder uriBuilder = UriBuilder.fromUri(redirectUri);
	    	// Query parameters are appended to any query the redirect URI already has.
	    	uriBuilder.queryParam(PARAM_ERROR, this.name());
	    	if (errorDescription != null){
	    		uriBuilder.queryParam(PARAM_ERROR_DESCRIPTION, errorDescription);
	    	}
	    	// status(302) overrides the 307 that temporaryRedirect sets. For example,
	    	// access_denied with description "x" redirects with
	    	// error=access_denied&error_description=x.
	    	Response.ResponseBuilder response = Response.temporaryRedirect(uriBuilder.build()).status(302);
	        return response.build();
		}
		else {
			Response.ResponseBuilder response = Response.status(Response.Status.BAD_REQUEST);
			response.type("application/json;charset=UTF-8");
	        //set body
	        JSONObject error = new JSONObject();
	        // A body such as {"error":"server_error"}, with error_description left out when the
	        // description is null.
	        error.put(PARAM_ERROR, this.name());
	        if (errorDescription != null){
	        	error.put(PARAM_ERROR_DESCRIPTION, errorDescription);
	        }
	        response.entity(error);
	        return response.build();
		}		
	}
}
