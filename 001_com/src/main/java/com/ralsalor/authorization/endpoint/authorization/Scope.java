/*
 * Parses a whitespace-separated scope string into a set of realm names and rejects the scope if
 * any name is unknown to the login configuration service.
 */
package com.ralsalor.authorization.endpoint.authorization;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.ralsalor.core.auth.impl.LoginConfigurationService;
import com.ralsalor.core.util.RssBrokerUtils;

import java.util.HashSet;

public class Scope {

	private HashSet<String> loginRealms;

	/**
	 * Parsing must run before verifyScope, which checks the set just filled; a null scope yields
	 * an empty set that passes verification.
	 */
	public Scope(String scope) throws UnknownRealmException {
		this.loginRealms = new HashSet<String>();
		parseScope(scope);

		verifyScope();
	}

	private void verifyScope() throws UnknownRealmException {
		verifyRealmsExist(getLoginRealms());
	}

	private void verifyRealmsExist(HashSet<String> realms) throws UnknownRealmException {
		LoginConfigurationService loginConfigurationService = RssBrokerUtils.getAuthenticationService().getLoginConfigurationService();

		for (String realm : realms) {
			try {
				// The returned module name is discarded; only a RuntimeException matters, and it
				// marks the realm as unknown.
				loginConfigurationService.getLoginModuleName(realm);
			} catch (RuntimeException ex) {
				throw new UnknownRealmException(realm);
			}
		}
	}

	/**
	 * Returns the internal set itself, so changes made by callers alter this scope.
	 */
	public HashSet<String> getLoginRealms() {
		return loginRealms;
	}

	private void parseScope(String scope) {
		if (scope == null) {
			return;
		}
		// Empty pieces are dropped and the HashSet removes repeats, so the scope " a  b a" yields
		// the realms a and b.
		Iterable<String> scopeStrings = Splitter.on(CharMatcher.WHITESPACE).omitEmptyStrings().trimResults().split(scope);
		for (String scopeString : scopeStrings) {
			loginRealms.add(scopeString);
		}
	}

}
