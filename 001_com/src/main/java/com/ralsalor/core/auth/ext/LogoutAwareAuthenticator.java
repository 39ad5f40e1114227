package com.ralsalor.core.auth.ext;

/**
 * An authenticator that is told when its realm logs out.
 */
public interface LogoutAwareAuthenticator {

	void logout();
}
