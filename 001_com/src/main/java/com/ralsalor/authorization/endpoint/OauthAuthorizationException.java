/*
 * Wraps the response that AuthorizationEndpointError.asResponse builds from the redirect URI and
 * error description, so throwing it sends that response.
 */
package com.ralsalor.authorization.endpoint;

import com.ralsalor.authorization.endpoint.authorization.AuthorizationEndpointError;

import java.net.URI;

import javax.ws.rs.WebApplicationException;

public class OauthAuthorizationException extends WebApplicationException {

	private static final long serialVersionUID = -5825638486320107088L;

	public OauthAuthorizationException(AuthorizationEndpointError authorizationEndpointError, String errorDescription, URI redirectUri) {
		super(authorizationEndpointError.asResponse(redirectUri, errorDescription));
	}

}
