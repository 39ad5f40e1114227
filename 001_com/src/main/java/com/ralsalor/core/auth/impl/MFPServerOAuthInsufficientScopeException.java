/*
 * Reports that a request lacks a required scope: the message names the scope, and
 * writeOAuthFailureResponse hands the scope as a detail with the insufficient_scope code to
 * ValidationFilterHelper, then writes that same message as text.
 */
package com.ralsalor.core.auth.impl;

import com.ralsalor.adapters.rest.api.MFPServerOAuthException;
import com.ralsalor.oauth.validation.ValidationFilterHelper;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

public class MFPServerOAuthInsufficientScopeException extends MFPServerOAuthException{

	private static final long serialVersionUID = 1L;

	private String scope;
	
	public MFPServerOAuthInsufficientScopeException(String scope) {
		super("Insufficient scope, required: " + scope);
		this.scope = scope;
	}

	@Override
	public void writeOAuthFailureResponse(HttpServletResponse resp) throws IOException {
		HashMap<String, String> details = new HashMap<String, String>();
		details.put("scope", scope);
		ValidationFilterHelper.processErrorCode("insufficient_scope", details, null, resp);
		// A null scope appears as the literal text null in the body.
		writeTextToResponse(resp, "Insufficient scope, required: " + scope);
	}
}
