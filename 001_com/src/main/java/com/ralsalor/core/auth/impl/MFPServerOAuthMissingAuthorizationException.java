/*
 * Reports a request that has no authorization for a required scope, sending the
 * missing_authorization code with the scope as a detail through ValidationFilterHelper before
 * writing a text body naming the scope.
 */
package com.ralsalor.core.auth.impl;

import com.ralsalor.adapters.rest.api.MFPServerOAuthException;
import com.ralsalor.oauth.validation.ValidationFilterHelper;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

public class MFPServerOAuthMissingAuthorizationException extends MFPServerOAuthException{

	private static final long serialVersionUID = 1L;

	private String scope;
	
	public MFPServerOAuthMissingAuthorizationException(String scope) {
		super("Missing authorization, scope required: " + scope);
		this.scope = scope;
	}

	@Override
	public void writeOAuthFailureResponse(HttpServletResponse resp) throws IOException {
		HashMap<String, String> details = new HashMap<String, String>();
		details.put("scope", scope);
		// processErrorCode runs before writeTextToResponse, so anything it sets on the response
		// comes ahead of the body text.
		ValidationFilterHelper.processErrorCode("missing_authorization", details, null, resp);
		writeTextToResponse(resp, "Missing authorization, scope required: " + scope);
	}
}
