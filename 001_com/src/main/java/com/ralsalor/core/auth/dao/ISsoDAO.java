package com.ralsalor.core.auth.dao;

import com.ralsalor.core.auth.impl.LoginContext;
import com.ralsalor.server.auth.api.UserIdentity;

/**
 * Interface for the SSO table access
 */
public interface ISsoDAO
{
    /** Spring bean id */
	public static final String BEAN_ID = "ssoDAO";
	
	/**
	 * Store or update the login context for a given device id and a sso login module.
	 *
	 * @param deviceId
	 *            the device id
	 * @param loginContext
	 *            the login context
	 */
	void saveOrUpdateLoginContext(UserIdentity deviceId,
			LoginContext loginContext);

	/**
	 * Return the login context for a given device id and a sso login module, return null if none exists.
	 *
	 * @param deviceId
	 *            the device id
	 * @param ssoLoginModule
	 *            the sso login module name
	 * @return the login context or null if none exists.
	 */
	LoginContext getLoginContext(UserIdentity deviceId, String ssoLoginModule);

	/**
	 * Delete a login context for a given device id and a sso login module.
	 *
	 * @param deviceId
	 *            the device id
	 * @param ssoLoginModule
	 *            the sso login module name
	 */
	void deleteLoginContext(UserIdentity deviceId, String ssoLoginModule);

	/**
	 * Delete all expired login contexts.
	 */
    void deleteExpiredLoginContexts();
}
