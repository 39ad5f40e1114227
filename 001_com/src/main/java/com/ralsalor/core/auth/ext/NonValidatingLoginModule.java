/*
 * Accepts any non-empty user name without checking the password, then builds an identity from the
 * same cached data. login must run first, because it fills the cache that createIdentity reads.
 * The identity comes from a script identity found in that data when one exists, and otherwise from
 * the cached user name and password.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UserNamePasswordLoginModule;

import java.util.Map;

import org.mozilla.javascript.Scriptable;

/*
 * Login module that does not validate user credentials.
 * Any user name is accepted, except null or empty.
 */
@DeviceSSO(supported = true)
public class NonValidatingLoginModule extends UserNamePasswordLoginModule {
	
	private static final long serialVersionUID = -3480680993051800435L;

	@Override	
	public boolean login(Map<String,Object> authenticationData) {
		populateCache(authenticationData);
		
		// A missing or empty name throws here rather than making login return false.
		if ( username == null || username.length() == 0 )
			throw new RuntimeException("Please enter the user name.");
		
		return true;
	}

	@Override
	public void logout() {
	}

	@Override
	public void abort() {
	}

	@Override
	public synchronized UserIdentity createIdentity(String loginModule) {
			
		Map<String, Object> data = getCache();
		
		Scriptable jsIdentity = getJsIdentity(data);
		UserIdentity result = null;
		
		if (jsIdentity != null) {
			result = new UserIdentity(loginModule, jsIdentity);
		}
		else {
			// The user name is passed again as the display name.
			result = createUserIdentity(loginModule, username, password, username, null, null);
		} 
		
		return result;
	}
}
