/*
 * Takes the user's identity from request headers whose names are configured. init requires the
 * user-name-header option, lets the display name header default to it, and lowercases both names.
 * login reads both values from the requestHeaders map in the authentication data. The values stay
 * cached until logout or abort clears them, and createIdentity builds the identity from them. init
 * must run before login.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthLoginModule;

import java.util.Map;

@DeviceSSO(supported = false)
public class HeaderLoginModule implements RalsaLorAuthLoginModule {

	/**
	 * Option of the passed user name
	 */
	private static final String		USER_NAME_HEADER		= "user-name-header";
	
	/**
	 * Option of the passed display name
	 */
	private static final String		DISPLAY_NAME_HEADER		= "display-name-header";

	private static final long		serialVersionUID		= 1565506557316024483L;
	
	
	protected String				userNameHeader;
	protected String				displayNameHeader;
	
	private String					username;
	private String					displayName;
 	
	@Override
	public void init(Map<String, String> options) throws MissingConfigurationOptionException {
		
		// Removing the options consumes them, so the same map does not offer them to later
		// consumers.
		userNameHeader = options.remove(USER_NAME_HEADER);

		if (userNameHeader == null) {
			throw new MissingConfigurationOptionException(USER_NAME_HEADER);
		}

		displayNameHeader = options.remove(DISPLAY_NAME_HEADER);

		if (displayNameHeader == null) {
			displayNameHeader = userNameHeader;
		}

		// Lookups below use these lowercased names, so the header map's keys must match in
		// lowercase for a header to be found.
		userNameHeader = userNameHeader.toLowerCase();
		displayNameHeader = displayNameHeader.toLowerCase();
	}

	@Override
	public RalsaLorAuthLoginModule clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so a clone also carries any user name and display
		// name cached by an earlier login.
		return (RalsaLorAuthLoginModule) super.clone();
	}

	@Override
	public boolean login(Map<String, Object> authenticationData) {
		@SuppressWarnings("unchecked")
		Map<String, String> requestHeaders = (Map<String, String>) authenticationData.get("requestHeaders");

		this.username = getUserName(requestHeaders);
		this.displayName = getDisplayName(requestHeaders);
		
		return true;
	}

	@Override
	public void logout() {
		cleanup();
	}

	@Override
	public void abort() {
		cleanup();
	}

	private void cleanup() {
		this.username = null;
		this.displayName = null;
	}
	
	@Override
	public UserIdentity createIdentity(String loginModule) {
		return new UserIdentity(loginModule, this.username, this.displayName, null, null, null);
	}
	
	private String getUserName(Map<String, String> requestHeaders) {
		String res = requestHeaders.get(userNameHeader);
		
		if (res == null) {
			// A missing user name header fails the login by throwing, not by returning false.
			throw new RuntimeException("The request has no header '" + userNameHeader + "'");
		}
		
		return res;		
	}
	
	private String getDisplayName(Map<String, String> requestHeaders) {
		// After init displayNameHeader is never null, so a null result here means the request had
		// no such header.
		return displayNameHeader == null ? null : requestHeaders.get(displayNameHeader);
	}

}
