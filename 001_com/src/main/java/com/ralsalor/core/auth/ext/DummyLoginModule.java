/*
 * Accepts any login whose user name is non-empty, without checking the password. populateCache
 * fills username and password from the authentication data, and createIdentity builds the identity
 * from those cached values, using the user name as the display name.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UserNamePasswordLoginModule;

import java.util.Map;

@DeviceSSO(supported = true)
public class DummyLoginModule extends UserNamePasswordLoginModule {
	
	private static final long	serialVersionUID	= 1625479773803030973L;

	@Override
	public boolean login(Map<String, Object> authenticationData) {
		
		populateCache(authenticationData);
		
		if (username == null || username.length() == 0) {
			// A rejected login is signalled by this exception; login never returns false.
			throw new RuntimeException("Please enter the user name.");
		}
		else {
			return true;
		}
	}
	
	@Override
	public void logout() {
		// nothing to do here
	}
	
	@Override
	public void abort() {
		// nothing to do here
	}
	
	@Override
	public UserIdentity createIdentity(String loginModule) {
		return createUserIdentity(loginModule, username, password, username, null, null);
	}

}
