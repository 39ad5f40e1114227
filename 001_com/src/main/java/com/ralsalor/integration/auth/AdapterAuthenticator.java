/*
 * Authenticates clients by handing the work to a configured adapter login procedure. init reads
 * the procedure names from the options map. processRequest and processAuthenticationFailure call
 * the login procedure with the request headers as JSON, write its result into the response as the
 * client challenge, and report that client interaction is required. Once a login has started, the
 * loginInProgress flag makes requests for unprotected resources return REQUEST_NOT_RECOGNIZED
 * instead of calling the procedure again. logout calls the optional logout procedure, and each
 * procedure call takes a fresh id from the shared request id generator.
 */
package com.ralsalor.integration.auth;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.AdapterUtil;
import com.ralsalor.core.auth.ext.DeviceSSO;
import com.ralsalor.core.auth.ext.LogoutAwareAuthenticator;
import com.ralsalor.integration.model.RequestIdGenerator;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthenticator;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.ProcedureQName;
import com.ralsalor.server.util.JSONUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@DeviceSSO(supported = true)
public class AdapterAuthenticator implements RalsaLorAuthenticator, LogoutAwareAuthenticator {

	private static final long serialVersionUID = 3819231582136402998L;

	/**
	 * Option key for the mandatory login procedure name; init removes it from the options map.
	 */
	public static final String LOGIN_FUNCTION = "login-function";

	/**
	 * Option key for the optional logout procedure; when it is absent, logout does nothing.
	 */
	public static final String LOGOUT_FUNCTION = "logout-function";

	private ProcedureQName loginProcedureName = null;

	private ProcedureQName logoutProcedureName = null;

	/**
	 * Supplies the request id passed with each login and logout procedure call.
	 */
	private RequestIdGenerator requestIdGenerator = new RequestIdGenerator();

	// Set once the login procedure has been invoked and its challenge sent
	// back to the client.
	private boolean loginInProgress;

	@Override
	public void init(Map<String, String> options) throws MissingConfigurationOptionException {
		// Login is required, so a missing option makes init throw
		// MissingConfigurationOptionException, while a missing logout option leaves that field
		// null.
		this.loginProcedureName = getProcedureName(options, LOGIN_FUNCTION, true);
		this.logoutProcedureName = getProcedureName(options, LOGOUT_FUNCTION, false);
	}

	private ProcedureQName getProcedureName(Map<String, String> options, String param, boolean mandatory)
			throws MissingConfigurationOptionException {
		// Map.remove consumes the option, so the caller's map no longer holds it after init.
		String nameStr = options.remove(param);
		if (nameStr == null && mandatory) {
			throw new MissingConfigurationOptionException(param);
		}
		// An absent optional name gives null, which logout checks before calling the procedure.
		return nameStr != null ? ProcedureQName.parse(nameStr) : null;
	}

	@Override
	public AuthenticationResult processRequest(HttpServletRequest req, HttpServletResponse resp, boolean isAccessToProtectedResource) throws IOException, ServletException {
		// While a login is in progress, ignore requests that are not for a
		// protected resource, since a challenge was already sent back and the
		// client will repeat the request with auth credentials. Otherwise
		// invoke the login procedure.
		if (loginInProgress && !isAccessToProtectedResource) {
			return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
		}
		return invokeLoginProcedure(req, resp, null);
	}

	@Override
	public AuthenticationResult processRequestAlreadyAuthenticated(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {
		// Already-authenticated requests are never handled here.
		return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
	}

	@Override
	public AuthenticationResult processAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, String errorMessage)
			throws IOException, ServletException {
		// Runs the login procedure again with the failure message, which produces a new challenge
		// for the client.
		return invokeLoginProcedure(request, response, errorMessage);
	}

	@Override
	public HttpServletRequest getRequestToProceed(HttpServletRequest currentRequest, HttpServletResponse currentResponse, UserIdentity user)
			throws IOException {
		// Returns null, so no saved request is offered to resume after login.
		return null;
	}

	@Override
	public Map<String, Object> getAuthenticationData() {
		// Returns a new empty map on each call; no authentication data is collected.
		return new HashMap<>();
	}

	@Override
	public void logout() {
		if (this.logoutProcedureName != null) {
			AdapterUtil.invokeProcedure(this.logoutProcedureName, requestIdGenerator.getNextRequestId());
		}
	}

	private AuthenticationResult invokeLoginProcedure(HttpServletRequest req, HttpServletResponse resp, String errorMessage) throws IOException {
		// The status is CLIENT_INTERACTION_REQUIRED whatever the procedure returns; the
		// procedure's outcome reaches the client only through the response body.
		AuthenticationResult result = AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
		Long requestId = this.requestIdGenerator.getNextRequestId();

		// The error message, if any, is passed to the login procedure as an extra argument.
		InvocationResult invokeResult = errorMessage == null?
				AdapterUtil.invokeProcedure(this.loginProcedureName, requestId.longValue(), this.getRequestHeadersAsJson(req)) :
							AdapterUtil.invokeProcedure(this.loginProcedureName, requestId.longValue(), this.getRequestHeadersAsJson(req), errorMessage);
		// The flag is set after the call, so if the call throws, the flag keeps its old value.
		this.loginInProgress = true;

		//Send the resulting challenge to the client.
		JSONUtils.appendJSONToWriter(resp, invokeResult.toJSON().toString());
		return result;
	}

	/**
	 * Builds an object of the form {headerName: [values]} and keeps every value of a repeated
	 * header in order; for example, two Accept headers give "Accept": ["a", "b"].
	 */
	private JSONObject getRequestHeadersAsJson(HttpServletRequest request) {
		JSONObject res = new JSONObject();
		for (Enumeration<String> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {
			String headerName = headerNames.nextElement();
			JSONArray headerValues = new JSONArray();
			// The array goes into the object before it is filled; the values are added through the
			// same reference, so the object still ends up holding them.
			res.put(headerName, headerValues);
			int i = 0;
			for (Enumeration<String> values = request.getHeaders(headerName); values.hasMoreElements();) {
				headerValues.add(i++, values.nextElement());
			}
		}
		return res;
	}

	@Override
	public RalsaLorAuthenticator clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so the copy shares the procedure names and the request id
		// generator with the original but gets its own loginInProgress value.
		return (RalsaLorAuthenticator) super.clone();
	}

	@Override
	public boolean changeResponseOnSuccess(HttpServletRequest request, HttpServletResponse response) {
		// There is no default response body on successful login.
		return false;
	}

	/**
	 * Generated hashcode function
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (this.loginInProgress ? 1231 : 1237);
		result = prime * result + ((this.loginProcedureName == null) ? 0 : this.loginProcedureName.hashCode());
		result = prime * result + ((this.logoutProcedureName == null) ? 0 : this.logoutProcedureName.hashCode());
		result = prime * result + ((this.requestIdGenerator == null) ? 0 : this.requestIdGenerator.hashCode());
		return result;
	}

	/**
	 * Generated equals function
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		// Two instances are equal only when all four fields match, loginInProgress included, so
		// equality can change once a login starts.
		AdapterAuthenticator other = (AdapterAuthenticator) obj;
		if (this.loginInProgress != other.loginInProgress) return false;
		if (this.loginProcedureName == null) {
			if (other.loginProcedureName != null) return false;
		}
		else if (!this.loginProcedureName.equals(other.loginProcedureName)) return false;
		if (this.logoutProcedureName == null) {
			if (other.logoutProcedureName != null) return false;
		}
		else if (!this.logoutProcedureName.equals(other.logoutProcedureName)) return false;
		if (this.requestIdGenerator == null) {
			if (other.requestIdGenerator != null) return false;
		}
		else if (!this.requestIdGenerator.equals(other.requestIdGenerator)) return false;
		return true;
	}
}
