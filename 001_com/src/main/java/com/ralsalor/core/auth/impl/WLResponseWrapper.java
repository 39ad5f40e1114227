package com.ralsalor.core.auth.impl;

import com.ibm.json.java.JSONObject;
import com.ralsalor.server.util.JSONUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet behind the authentication filter leaves its JSON answer in the request; the filter
 * adds the identities to it and sends it.
 */
public class WLResponseWrapper {

	private static final String RESPONSE_JSON_ATTRIBUTE = "com.ralsalor.core.auth.impl.responseJSON";

	public static void setResponseJSON(HttpServletRequest request, JSONObject json) {
		request.setAttribute(RESPONSE_JSON_ATTRIBUTE, json);
	}

	public static JSONObject getResponseJSON(HttpServletRequest request) {
		return (JSONObject) request.getAttribute(RESPONSE_JSON_ATTRIBUTE);
	}

	public static void sendResponseJSON(HttpServletRequest request, HttpServletResponse response, JSONObject json) throws IOException {
		request.removeAttribute(RESPONSE_JSON_ATTRIBUTE);
		JSONUtils.sendJSONObject(response, json);
	}
}
