/*
 * Refuses every login: login always returns false and createIdentity always throws, so this module
 * never yields an identity.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UserNamePasswordLoginModule;

import java.util.Map;

@DeviceSSO(supported=false)
public class RejectingLoginModule extends UserNamePasswordLoginModule {

	private static final long serialVersionUID = -366400244960278949L;

	@Override	
	public boolean login(Map<String,Object> authenticationData) {
		// Do not permit user in
		return false;
	}

	@Override
	public void logout() {
	}

	@Override
	public void abort() {
	}

	@Override
	public synchronized UserIdentity createIdentity(String loginModule) {
		throw new RuntimeException("This Login Module does not allow access to resource");
	}
}
