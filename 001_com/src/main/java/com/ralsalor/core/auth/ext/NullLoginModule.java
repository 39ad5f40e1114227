package com.ralsalor.core.auth.ext;

import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthLoginModule;

import java.util.Map;

/**
 * Login module that does not validate or store any user data of any sort.
 * Any username, including null, will be accepted.
 * The identity that is returned has "null" as its user id and display name.
 */

@DeviceSSO(supported=true)
public class NullLoginModule implements RalsaLorAuthLoginModule {
	
	private static final long serialVersionUID = -2628870340310065632L;

	@Override
	public boolean login(Map<String,Object> authenticationData) {
		return true;
	}

	@Override
	public void logout() {
		// nothing to do
	}

	@Override
	public void abort() {
		// nothing to do
	}

	
	/**
	 * Built on the first createIdentity call and reused after that, so later calls return the same
	 * instance and ignore their loginModule argument.
	 */
	private UserIdentity fakedId = null;
	
	@Override
	public UserIdentity createIdentity(String loginModule) {
		if (null == fakedId) {
			// User id and display name are the literal string "null", not null references.
			fakedId = new UserIdentity(loginModule, "null", "null", null, null, null);
		}
		return fakedId;
	}

	@Override
	public RalsaLorAuthLoginModule clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so a clone made after createIdentity shares the same identity
		// object.
		return (RalsaLorAuthLoginModule) super.clone();
	}

	@Override
	public void init(Map<String, String> options)
			throws MissingConfigurationOptionException {
	}
	
	/**
	 * Hash and equality depend only on fakedId, so two modules that have not yet created an
	 * identity are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((fakedId == null) ? 0 : fakedId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NullLoginModule other = (NullLoginModule) obj;
		if (fakedId == null) {
			if (other.fakedId != null)
				return false;
		} else if (!fakedId.equals(other.fakedId))
			return false;
		return true;
	}
}
