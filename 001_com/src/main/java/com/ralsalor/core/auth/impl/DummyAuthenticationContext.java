package com.ralsalor.core.auth.impl;

import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.server.auth.api.UserIdentity;

/**
 * The context of a request whose resource is not protected: it runs no realm, so it proves no
 * identity, and holds no login contexts.
 */
public class DummyAuthenticationContext extends AuthenticationContext {

	DummyAuthenticationContext() {
		super();
	}

	/**
	 * Makes the resource current without running its realms.
	 */
	@Override
	void pushCurrentResource(ProtectedResource resource) {
		resourceStack.get().push(resource);
	}

	@Override
	public UserIdentity getIdentityForRealm(String realm) {
		return null;
	}
}
