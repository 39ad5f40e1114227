package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UsernamePasswordAuthenticator;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/* 
 * Used to set / retrieve a persistent cookie.
 * The cookie is persistent by having its max age set to one year.
 * 
 * On the first request from the client:
 * 
 * 1. processRequest looks for the current cookie (with the configured name) on the request.
 * 2. If present, its value is used and the state moves to COOKIE_FOUND_ON_REQUEST.
 * 3. Otherwise a new cookie is added to the response (or sent as a JSON header for Java ME native clients),
 *    and the state moves to COOKIE_ADDED_TO_RESPONSE.
 */
@DeviceSSO(supported=false)
public class PersistentCookieAuthenticator extends
		UsernamePasswordAuthenticator {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(PersistentCookieAuthenticator.class, RalsalorLogger.MessagesBundles.CORE);
	private static final long serialVersionUID = -5225011630211976793L;
	public static final String REDIRECT_ACTION = "wl_cookie_check";
	public static final String COOKIE_NAME_OPTION = "cookie-name";
	
	private String cookieName = "WL_PERSISTENT_COOKIE";

	/**
	 * Status only ever leaves NOT_STARTED, never returns to it, so each instance handles exactly
	 * one request.
	 */
	private enum Status { NOT_STARTED, COOKIE_ADDED_TO_RESPONSE, COOKIE_FOUND_ON_REQUEST };
	private Status status = Status.NOT_STARTED;
	
	@Override
	public void init(Map<String, String> options)
			throws MissingConfigurationOptionException {
		// The option is removed from the map rather than just read; when it is absent the default
		// cookie name stays.
		String cookieNameOption = options.remove(COOKIE_NAME_OPTION);
		if (cookieNameOption!=null) {
			cookieName = cookieNameOption;
		}
	}

	@Override
	// 'userName' is used to store the cookie value
	public AuthenticationResult processRequest(HttpServletRequest request,
			HttpServletResponse response, boolean isAccessToProtectedResource)
			throws IOException {

		// Only the first request is processed; any later call finds another status and reaches the
		// IllegalStateException below.
		if (status==Status.NOT_STARTED) {
			userName = getCookieValue(request);
			Environment env = null;			
			if (userName!=null) {
				status = Status.COOKIE_FOUND_ON_REQUEST;
			}
			else {
				// try to determine the client environment
				try {
					// If decoding fails, the error is logged at debug level and env stays null,
					// which leads to the plain Set-Cookie path.
					env = GadgetAPIRequestCoder.decodeGadgetRequestInfo(request).getGadgetEnvironment();
				}
				catch (Exception e) {
					logger.debug(e, "processRequest", e.getMessage());
				}
				Cookie persistentCookie = createCookie(request.getContextPath());
				// Java ME native clients get the cookie as a JSON header from
				// PersistentCookie.toString, e.g.
				// {"name":"WL_PERSISTENT_COOKIE","value":<uuid>,"maxAge":31536000,"path":<context
				// path>}.
				if (env==Environment.JAVAMENATIVE) {
					response.setHeader("WL_PERSISTENT_COOKIE_JSON", persistentCookie.toString());
				}
				else {
					response.addCookie(persistentCookie);
				}
			
	
				// we do not actually have a user name. 
				// yet populate the username field with the cookie value, to keep state
				userName = persistentCookie.getValue();
						
				status = Status.COOKIE_ADDED_TO_RESPONSE;
			}
				
			
			// Both branches succeed: this authenticator attaches an identifier and never rejects.
			return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
			
		}

		throw new IllegalStateException(
				"PersistentCookieAuthenticator doesn't expect receiving requests when in state "
						+ status);
	}

	@Override
	public HttpServletRequest getRequestToProceed(
			HttpServletRequest currentRequest,
			HttpServletResponse currentResponse, UserIdentity user) throws IOException {
		
		return null; // no post-authentication stage in this authenticator. 
	}

	@Override
	public AuthenticationResult processRequestAlreadyAuthenticated(
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		// Requests that are already authenticated are left to other handlers.
		return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
	}

	@Override
	public AuthenticationResult processAuthenticationFailure(
			HttpServletRequest request, HttpServletResponse response,
			String errorMessage) throws IOException {
		
       	// The failure result carries an empty JSON body; the error message is not included.
       	return AuthenticationResult.createFailureResult(new JSONObject(), null);
	}

	@Override
	public boolean changeResponseOnSuccess(HttpServletRequest request,
			HttpServletResponse response) {
		return false;
	}
	
	private static class PersistentCookie extends Cookie {

		/**
		 * 365 * 24 * 60 * 60 = 31,536,000 seconds; leap days are not counted.
		 */
		private static final int MAX_AGE = 365 * 24 * 60 * 60; // 1 year in seconds

		private static PersistentCookie createPersistentCookie(String name, String path) {
			
			// A random UUID per new client keeps values distinct; the same value becomes userName.
			String value = UUID.randomUUID().toString();
			
			PersistentCookie cookie = new PersistentCookie(name, value);
			cookie.setMaxAge(MAX_AGE); 
			// The path is the web application context path, so the cookie is sent with every
			// request under this application.
			cookie.setPath(path);
			
			return cookie;
		}
		
		@Override
		public String toString() {
			JSONObject json = new JSONObject();
			
			json.put ("name", getName());
			json.put("value", getValue());
			json.put("maxAge", getMaxAge());
			json.put("path", getPath());
			
			return json.toString();
		}
		
		private PersistentCookie(String name, String value) {
			super(name, value);
		}
	}

	private Cookie createCookie( String contextPath ) {
		return PersistentCookie.createPersistentCookie(cookieName, contextPath);
	}
	
	private String getCookieValue(HttpServletRequest request) {
		// getCookies returns null when the request carries no cookies, hence the check below.
		Cookie[] cookies = request.getCookies();
		
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// The first cookie with the configured name wins; the name comparison is
				// case-sensitive.
				if (cookie.getName().equals(cookieName)) {
					return cookie.getValue();
				}
			}
		}
		
		return null;
	}
}
