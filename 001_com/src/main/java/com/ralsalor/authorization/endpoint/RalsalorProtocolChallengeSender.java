package com.ralsalor.authorization.endpoint;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.type.Environment;
import com.ralsalor.server.auth.api.AuthenticationResult;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class RalsalorProtocolChallengeSender {

	public void sendResponse(AuthenticationResult result, HttpServletRequest request, HttpServletResponse response, Environment env) {
		if (result == null) {
			return;
		}
		JSONObject resultJson = result.getJson();
		switch (result.getStatus()) {
			case CLIENT_INTERACTION_REQUIRED:
				if (resultJson != null) {
					sendChallenges(request, response, result, env);
				}
				else {
					try {
						// Flush errors are printed and swallowed, so the method still returns
						// normally.
						flushResponse(response);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
				
			case FAILURE:
				sendFailure(response, result);
				break;
	
			default:
				throw new IllegalStateException("RalsalorAuthenticationException thrown with result " + result + ". It is not expected on this phase.");			
		}
	}
	
	
	private void flushResponse(HttpServletResponse response) throws IOException {
		// Nothing is flushed once the response is committed.
		if (response != null && !response.isCommitted()) {
			try {
				PrintWriter writer = response.getWriter();
				if (writer != null) {
					writer.flush();
				}
			}
			catch (IllegalStateException e) {
				// getWriter throws IllegalStateException when the output stream is already in use
				// for this response, so the stream is flushed instead.
				ServletOutputStream outputStream = response.getOutputStream();
				if (outputStream != null) {
					outputStream.flush();
				}
			}
		}
	}
	
	
	private void sendChallenges(HttpServletRequest request, HttpServletResponse response, AuthenticationResult result, Environment env) {
		int status = getResponseStatus(request, response, env);
		// JAVAMENATIVE clients get "JavaME_WA"; every other environment gets
		// "WL-Composite-Challenge".
		String authenticateHeaderValue = env == Environment.JAVAMENATIVE ? "JavaME_WA" : "WL-Composite-Challenge"; 
		throw new WebApplicationException(Response.status(status).header("WWW-Authenticate", authenticateHeaderValue).entity(getSecureJsonString(result.getJson())).type("application/json; charset=UTF-8").build());
	}

	
	private void sendFailure(HttpServletResponse response, AuthenticationResult result) {
		// Failures always get 403, with no WWW-Authenticate header.
		throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity(getSecureJsonString(result.getJson())).type("application/json; charset=UTF-8").build());
	}

	
	
	private int getResponseStatus(HttpServletRequest request, HttpServletResponse response, Environment env) {
		int status;
		
		//Clients that can't handle a 401 with a JSON body get 403 instead: BlackBerry, Windows Phone 8,
		//and mobile web or embedded environments whose user-agent contains "MSIE" (Windows Phone browser)
		String userAgentHeader = request.getHeader("user-agent");
		// A missing user-agent header counts as not a Windows Phone. For example, MOBILEWEBAPP
		// with a user agent containing "MSIE 10.0" gets 403, while EMBEDDED without "MSIE" gets
		// 401.
		boolean isWindowsPhone = userAgentHeader == null ? false : userAgentHeader.contains("MSIE");
		boolean isMobileWebOnWindowsPhone = (env == Environment.MOBILEWEBAPP) && isWindowsPhone;
		boolean isDesktopBrowserOnWindowsPhone = (env == Environment.EMBEDDED) && isWindowsPhone;
		boolean is401unsupported = (env == Environment.BLACKBERRY) || (env == Environment.WINDOWSPHONE8) || isMobileWebOnWindowsPhone || isDesktopBrowserOnWindowsPhone;
		status = is401unsupported ? 403 : 401;
	
		return status;
		
	}
	
	
	private String getSecureJsonString(JSONObject resultJson) {
		return "/*-secure-\n" + resultJson.toString() + "*/";
	}
	
}
