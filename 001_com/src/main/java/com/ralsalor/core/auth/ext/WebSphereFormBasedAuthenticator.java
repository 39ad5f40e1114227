/*
 * Runs a form login through a per-instance state machine: the first protected request gets the
 * login page by forward or redirect, the post to j_security_check supplies user name and password,
 * and the success response is an empty JSON body. If the container already reports a caller
 * principal, the form is bypassed and that name is used. init must run first because it sets the
 * page URLs and cookie settings, which getAuthenticationData later passes on. The state lives in a
 * field, so one instance tracks one login conversation.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ibm.websphere.security.auth.WSSubject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.ForwardUtils;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UsernamePasswordAuthenticator;
import com.ralsalor.server.util.JSONUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Form-based authenticator that supports WebSphere LTPA auth
 */
@DeviceSSO(supported=true)
public class WebSphereFormBasedAuthenticator extends UsernamePasswordAuthenticator {
	private static final long serialVersionUID = 9122448098624287342L;
	private final static RalsalorServerLogger logger = new RalsalorServerLogger(WebSphereFormBasedAuthenticator.class, RalsalorLogger.MessagesBundles.CORE);
	
	/**
	 * Option keys; the cookie and logout keys also label the same values in getAuthenticationData.
	 */
	public static final String LOGIN_PAGE = "login-page";
	public static final String ERROR_PAGE = "error-page";
	public static final String USE_REDIRECT = "use-redirect";
	public static final String COOKIE_NAME = "cookie-name";
    public static final String COOKIE_DOMAIN = "cookie-domain";
    public static final String HTTPONLY_COOKIE = "httponly-cookie";
    public static final String FORCE_GLOBAL_LOGOUT = "ltpa-force-global-logout";
    
	/**
	 * Any request URI containing this text is treated as the form submission.
	 */
	private static final String J_SECURITY_CHECK = "j_security_check";
	private static final String J_USERNAME = "j_username";
	private static final String J_PASSWORD = "j_password";
	
	private String loginURL;
    private String errorURL;
    private boolean useRedirect;
    private String cookieName;
    private String cookieDomain;
    private String httpOnlyCookie;
    private Boolean enableForceGlobalLogout;
	
	/**
	 * Normal progression is NOT_STARTED, FORWARDED_TO_LOGIN, RESPONSE_RECEIVED, SUCCESS;
	 * ALREADY_AUTHENTICATED is set whenever a caller principal exists.
	 */
	private static enum Status {
		NOT_STARTED,
		FORWARDED_TO_LOGIN,
		RESPONSE_RECEIVED,
		ALREADY_AUTHENTICATED,
		SUCCESS
	}
	private Status status = Status.NOT_STARTED;

	
	public WebSphereFormBasedAuthenticator() {
	}

	@Override
	public void init(Map<String, String> options) throws MissingConfigurationOptionException {
		logger.entering("init");
		// getOption removes each key it reads, so after init the caller's map holds only keys this
		// class does not use.
		loginURL = getOption(LOGIN_PAGE, options, true);
		errorURL = getOption(ERROR_PAGE, options, false);
		// errorURL is copied before the default user name is appended, so the error page never
		// gets that parameter.
		if (errorURL == null)
			errorURL = loginURL;
		
		String defaultUserName = getOption("wl.auth.username.default", options, false);
        // E.g. "/login.html" with default user "bob" becomes "/login.html?username=bob".
        if (defaultUserName != null)
        	loginURL += "?username=" + defaultUserName;
        
        // Presence alone enables redirects; the value, even "false", is not examined.
        this.useRedirect = getOption(USE_REDIRECT, options, false) != null;
        this.cookieName = getOption(COOKIE_NAME, options, false);
        this.cookieDomain = getOption(COOKIE_DOMAIN, options, false);
        this.httpOnlyCookie = getOption(HTTPONLY_COOKIE, options, false);
        this.enableForceGlobalLogout = false;
        String enableForceLogoutStr = getOption(FORCE_GLOBAL_LOGOUT, options, false);
        if(enableForceLogoutStr != null){
        	// Only "true" in any letter case enables it; any other value keeps false.
        	if(enableForceLogoutStr.equalsIgnoreCase("true")) this.enableForceGlobalLogout = true;
        }
        
		logger.exiting("init");
	}
	
	@Override
	public Map<String, Object> getAuthenticationData() {
		// Adds to the superclass map, or to a new one when the superclass gives null.
		Map<String, Object> authData = super.getAuthenticationData();
		if(authData == null)
			authData = new HashMap<String, Object>();
		//Pass on the cookie settings and the global logout flag
		authData.put(COOKIE_NAME, this.cookieName);
		authData.put(COOKIE_DOMAIN, this.cookieDomain);
		authData.put(HTTPONLY_COOKIE, this.httpOnlyCookie);
		authData.put(FORCE_GLOBAL_LOGOUT, this.enableForceGlobalLogout);
		return authData;
	}

	/**
	 * Trims the value; a mandatory blank throws, while an optional blank comes back as "" rather
	 * than null.
	 */
	protected String getOption(String name, Map<String, String> options, boolean isMandatory) throws MissingConfigurationOptionException {
		logger.entering("getOption");
		String res = options.remove(name);
		if (res != null)
			res = res.trim();
		if (isMandatory && (res == null || res.isEmpty())){
			logger.exiting("getOption");
			throw new MissingConfigurationOptionException(name);
		}
		logger.exiting("getOption");
		return res;
	}

	@Override
	public AuthenticationResult processRequest(HttpServletRequest request, HttpServletResponse response, boolean isAccessToProtectedResource) throws IOException, ServletException {
		
		logger.entering("processRequest");
		// The principal check runs before the switch, so it overrides whatever state was stored.
		String princ = WSSubject.getCallerPrincipal();
		if(princ != null)
		{
			this.status = Status.ALREADY_AUTHENTICATED;
			logger.debug("processRequest", "User \"" + princ + "\" is authenticated through global security");
		}
		switch (this.status) {
		case NOT_STARTED:
			logger.debug("processRequest", "Processing not started");
			sendLoginPage(request, response);
			// The state advances after the page is sent, so the next request is read as the form
			// reply.
			this.status = Status.FORWARDED_TO_LOGIN;
			logger.exiting("processRequest");
            return AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
            
		case FORWARDED_TO_LOGIN:
			logger.debug("processRequest", "Processing forwarded to login");
            if (request.getRequestURI().indexOf(J_SECURITY_CHECK) != -1) {
            	logger.debug("processRequest", "Processing extracting for security check");
            	// Only the posted credentials are stored in the inherited userName and password
            	// fields here; this method does not verify them.
            	this.status = Status.RESPONSE_RECEIVED;
                this.userName = request.getParameter(J_USERNAME);
                this.password = request.getParameter(J_PASSWORD);
    			logger.exiting("processRequest");
                return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
            } else if (isAccessToProtectedResource) {
            	// need to send login page again
            	sendLoginPage(request, response);
    			logger.exiting("processRequest");
            	return AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
            } else {
            	// Unprotected requests other than the post are left to other handlers, state
            	// unchanged.
            	logger.info("processRequest", Messages.logger.notRecognized);
    			logger.debug("processRequest", "Processing request not recognized");
    			logger.exiting("processRequest");
            	return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
            }
            
		case ALREADY_AUTHENTICATED:
			this.userName = princ;
			logger.exiting("processRequest");
			return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
            
		// RESPONSE_RECEIVED and SUCCESS land here, so any further request after the form post
		// throws.
		default:
			logger.exiting("processRequest");
			throw new IllegalStateException("The form authenticator doesn't expect any requests in state " + this.status);
		}
	}
	
	private void sendLoginPage(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // A redirect sends the browser to the page; a forward serves it within this request, with
        // headers that stop it being cached.
        if (this.useRedirect)
            response.sendRedirect(this.loginURL);
        else {
            response.setHeader("Expires", "-1");
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            ForwardUtils.forwardToUrl(this.loginURL, request, response);
        }
    }

	@Override
	public AuthenticationResult processRequestAlreadyAuthenticated(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		logger.entering("processRequestAlreadyAuthenticated");
		// Restarts the flow from NOT_STARTED, which sends the login page, only when the container
		// no longer reports a principal; otherwise the request is not recognized.
		AuthenticationResult result = AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
		String princ = WSSubject.getCallerPrincipal();
		if(princ == null)
		{
			this.status = Status.NOT_STARTED;
			result = processRequest(request, response, true);
		}
		logger.exiting("processRequestAlreadyAuthenticated");
		return result;
	}

	@Override
	public AuthenticationResult processAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, String errorMessage) throws IOException, ServletException {
		logger.entering("processAuthenticationFailure");
		response.setHeader("Expires", "-1");
		// E.g. errorURL "/login.html?x=1" with no message gets
		// "&errorMessage=Wrong+user+name+or+password.".
		String messageParam = (this.errorURL.indexOf("?") == -1 ? "?" : "&") + 
										"errorMessage=" + URLEncoder.encode((errorMessage == null ?
											"Wrong user name or password." : 
											errorMessage), "UTF-8");
		if (this.useRedirect)
			response.sendRedirect(this.errorURL + messageParam);
		else
			ForwardUtils.forwardToUrl(this.errorURL + messageParam, request, response);
		// Returning to FORWARDED_TO_LOGIN lets the next form post be accepted.
		this.status = Status.FORWARDED_TO_LOGIN;
		logger.exiting("processAuthenticationFailure");
		return AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
	}

	@Override
	public HttpServletRequest getRequestToProceed(HttpServletRequest currentRequest, HttpServletResponse currentResponse, UserIdentity user) throws IOException {
		return null;
	}
	
	@Override
	public boolean changeResponseOnSuccess(HttpServletRequest request, HttpServletResponse response) throws IOException {
		logger.entering("changeResponseOnSuccess");
		logger.debug("changeResponseOnSuccess", "status = " + this.status);
		// Only the form post that followed credential capture qualifies: it gets 200 with "{}" and
		// moves to SUCCESS, so a second call returns false.
		if (this.status == Status.RESPONSE_RECEIVED && isRequestToSubmitUrl(request)) {
			response.setStatus(HttpServletResponse.SC_OK);
			JSONUtils.appendJSONToWriter(response,(new JSONObject()).toString());	
			this.status = Status.SUCCESS;
			logger.debug("changeResponseOnSuccess", "returning true");
			logger.exiting("changeResponseOnSuccess");
			return true;
		}
		logger.debug("changeResponseOnSuccess", "returning false"); logger.exiting("changeResponseOnSuccess");
		return false;
	}

	private boolean isRequestToSubmitUrl(HttpServletRequest request) {
		logger.debug("isRequestToSubmitUrl", "request uri = " + request.getRequestURI());
		return request.getRequestURI().indexOf(J_SECURITY_CHECK) != -1;
	}
}
