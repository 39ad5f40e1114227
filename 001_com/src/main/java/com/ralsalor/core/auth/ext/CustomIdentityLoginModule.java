/*
 * Turns the authentication data map into a user identity for the login flow. login copies the user
 * name, display name and custom attributes out of the map, using the same keys that
 * CustomIdentityAuthenticator.getAuthenticationData fills. login succeeds only when both names are
 * present, and createIdentity builds a UserIdentity from the stored values. logout, abort and init
 * do nothing, so the values stay until the next login.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthLoginModule;

import java.util.Map;

public class CustomIdentityLoginModule implements
		RalsaLorAuthLoginModule {
	
	private static final long serialVersionUID = 674769938686010918L;
	
	public static final String USER_NAME_ATTRIBUTE = "userName";
	public static final String DISPLAY_NAME_ATTRIBUTE = "displayName";
	public static final String CUSTOM_ATTRIBUTES_ATTRIBUTE = "attributes";

	private String userName;
	private String displayName;
	private Map<String, Object> customAttributes;
	
	@Override
	public boolean login(Map<String, Object> authenticationData) {
		this.userName = (String) authenticationData.get(USER_NAME_ATTRIBUTE);
		this.displayName = (String) authenticationData.get(DISPLAY_NAME_ATTRIBUTE);
		this.customAttributes = (Map<String, Object>) authenticationData.get(CUSTOM_ATTRIBUTES_ATTRIBUTE); 
		
		// Custom attributes are optional; a missing attributes entry still allows the login.
		return (this.userName != null && this.displayName != null);
	}

	@Override
	public void logout() {
	}

	@Override
	public void abort() {
	}

	@Override
	public void init(Map<String, String> options)
			throws MissingConfigurationOptionException {
	}

	@Override
	public UserIdentity createIdentity(String loginModule) {
		return new UserIdentity(loginModule,
				this.userName,
				this.displayName,
				null,
				this.customAttributes,
				null);
	}

	@Override
	public CustomIdentityLoginModule clone()
			throws CloneNotSupportedException {
		// super.clone already copies the fields, so the assignments below repeat that copy, and
		// the clone shares the same attributes map.
		CustomIdentityLoginModule clone = (CustomIdentityLoginModule)super.clone();
		
		clone.userName = this.userName;
		clone.displayName = this.displayName;
		clone.customAttributes = this.customAttributes;
		
		return clone;
	}
}
