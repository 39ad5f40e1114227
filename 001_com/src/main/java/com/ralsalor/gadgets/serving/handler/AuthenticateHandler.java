/*
 * Answers a POST with an empty JSON object attached to the request through the response wrapper,
 * so the caller gets a reply with no fields and no activity is logged.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ibm.json.java.JSONObject;
import com.ralsalor.core.auth.impl.WLResponseWrapper;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticateHandler extends APIMethodHandler {
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {
		WLResponseWrapper.setResponseJSON(req, new JSONObject());
	}
	
}
