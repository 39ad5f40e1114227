package com.ralsalor.core.auth.ext;

import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The authenticator of HeaderLoginModule: hands the headers of the request to a protected resource, by their
 * names in lower case, to the login module as "requestHeaders". The user was authenticated before the request
 * reached this server, by a proxy in front of it that sets those headers; this realm sends no challenge.
 */
@DeviceSSO(supported = false)
public class HeaderAuthenticator extends RalsalorProtocolAuthenticator {

	private static final long serialVersionUID = 2514326010386734021L;

	private HashMap<String, String> requestHeaders;

	@Override
	public AuthenticationResult processRequest(HttpServletRequest request, HttpServletResponse response, boolean isAccessToProtectedResource)
			throws IOException, ServletException {
		if (!isAccessToProtectedResource)
			return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
		requestHeaders = new HashMap<String, String>();
		for (Enumeration<String> names = request.getHeaderNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			requestHeaders.put(name.toLowerCase(), request.getHeader(name));
		}
		return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
	}

	@Override
	public Map<String, Object> getAuthenticationData() {
		Map<String, Object> data = super.getAuthenticationData();
		data.put("requestHeaders", requestHeaders);
		return data;
	}
}
