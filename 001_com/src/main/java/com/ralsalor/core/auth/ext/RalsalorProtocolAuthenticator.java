package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.RalsaLorAuthenticator;
import com.ralsalor.server.auth.api.UserIdentity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the realms that talk to the client by challenges: the server answers with
 * {"challenges": {realmName: challenge}}, and the client sends its answers in the Authorization
 * header as one JSON object, {realmName: answer}. The realm receives its own name as the option
 * "realmName".
 */
public abstract class RalsalorProtocolAuthenticator implements RalsaLorAuthenticator {

	private static final long serialVersionUID = 6913386484036617235L;

	public static final String REALM_NAME_OPTION = "realmName";
	public static final String CHALLENGE_RESPONSE_HEADER = "Authorization";

	private String realmName;

	@Override
	public void init(Map<String, String> options) throws MissingConfigurationOptionException {
		realmName = options.remove(REALM_NAME_OPTION);
	}

	public String getRealmName() {
		return realmName;
	}

	/**
	 * This realm's answer in the request, or null when the request carries none.
	 */
	protected Object getChallengeResponse(HttpServletRequest request) {
		String header = request.getHeader(CHALLENGE_RESPONSE_HEADER);
		if (header == null || !header.trim().startsWith("{"))
			return null;
		try {
			return JSONObject.parse(header).get(realmName);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public AuthenticationResult processRequestAlreadyAuthenticated(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
	}

	@Override
	public Map<String, Object> getAuthenticationData() {
		return new HashMap<String, Object>();
	}

	@Override
	public AuthenticationResult processAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, String errorMessage)
			throws IOException, ServletException {
		return AuthenticationResult.createFailureResult(new JSONObject(), errorMessage);
	}

	@Override
	public boolean changeResponseOnSuccess(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return false;
	}

	@Override
	public HttpServletRequest getRequestToProceed(HttpServletRequest request, HttpServletResponse response, UserIdentity user) throws IOException {
		return null;
	}

	@Override
	public RalsaLorAuthenticator clone() throws CloneNotSupportedException {
		return (RalsaLorAuthenticator) super.clone();
	}
}
