/*
 * Signals that the authentication context is out of sync for a scope; the scope given to the
 * constructor is sent as a detail under the insufficient_scope error code, followed by a fixed
 * text body.
 */
package com.ralsalor.core.auth.impl;

import com.ralsalor.adapters.rest.api.MFPServerOAuthException;
import com.ralsalor.oauth.validation.ValidationFilterHelper;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

public class MFPServerAuthenticationContextOutOfSyncException extends MFPServerOAuthException{

	private static final long serialVersionUID = 1L;

	private String scope;
	
	public MFPServerAuthenticationContextOutOfSyncException(String scope) {
		super("AuthenticationContextOutOfSync");
		this.scope = scope;
	}

	@Override
	public void writeOAuthFailureResponse(HttpServletResponse resp) throws IOException {
		HashMap<String, String> details = new HashMap<String, String>();
		details.put("scope", scope);
		// This is the same error code as the insufficient-scope exception, so only the message and
		// body text tell the two apart.
		ValidationFilterHelper.processErrorCode("insufficient_scope", details, null, resp);
		writeTextToResponse(resp, "Authentication Context out of sync");
	}
}
