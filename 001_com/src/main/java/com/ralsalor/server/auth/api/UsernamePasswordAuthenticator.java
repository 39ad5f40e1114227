/*
 * Holds the collected credentials in two fields that subclasses fill. Copies, equality and hash
 * are all based on those two values.
 */
package com.ralsalor.server.auth.api;

import java.util.HashMap;
import java.util.Map;

/**
 * An authenticator that collects a user name and a password, handed to the login module as
 * "user.name" and "user.password".
 */
public abstract class UsernamePasswordAuthenticator implements RalsaLorAuthenticator {

	private static final long serialVersionUID = -1580311006637327617L;

	protected String userName;
	protected String password;

	/**
	 * Consumes no option, so the map is left as it was.
	 */
	@Override
	public void init(Map<String, String> options) throws MissingConfigurationOptionException {
	}

	/**
	 * Null until a user name has been collected.
	 */
	@Override
	public Map<String, Object> getAuthenticationData() {
		// A password alone is not enough; the user name decides whether there is data.
		if (userName == null)
			return null;
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("user.name", userName);
		data.put("user.password", password);
		return data;
	}

	@Override
	public RalsaLorAuthenticator clone() throws CloneNotSupportedException {
		// Object's field-by-field copy, so the clone shares the same name and password strings.
		return (RalsaLorAuthenticator) super.clone();
	}

	@Override
	public int hashCode() {
		// Two null fields give 0, matching equals, which treats two nulls as equal.
		return 31 * (userName == null ? 0 : userName.hashCode()) + (password == null ? 0 : password.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Compares exact classes, so two different subclasses are never equal, even with the same
		// credentials.
		if (obj == null || getClass() != obj.getClass())
			return false;
		UsernamePasswordAuthenticator other = (UsernamePasswordAuthenticator) obj;
		return (userName == null ? other.userName == null : userName.equals(other.userName))
				&& (password == null ? other.password == null : password.equals(other.password));
	}
}
