/*
 * Checks that a backend policy is the LDAP kind and copies its settings into a new
 * LDAPConnectionManager, resolving most text values against the server configuration first.
 */
package com.ralsalor.adapters.ldap;

import com.ralsalor.adapters.notp.ldap.schema.LDAPConnectionPolicy;
import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.integration.processors.ConnectionPolicyProcessor;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

/**
 * Turns an LDAP connection policy into an LDAPConnectionManager; text values may name configuration
 * properties.
 */
public class LDAPConnectionPolicyProcessor implements ConnectionPolicyProcessor {

	@Override
	public ConnectionManager getConnectionPolicy(BackendConnectionPolicy connectionPolicy) {
		if (!(connectionPolicy instanceof LDAPConnectionPolicy)) {
			throw new RuntimeException("Invalid BackendConnectionPolicy. Expected LDAPConnectionPolicy, found " + connectionPolicy.getClass().getName());
		}
		LDAPConnectionPolicy policy = (LDAPConnectionPolicy) connectionPolicy;
		LDAPConnectionManager manager = new LDAPConnectionManager();
		manager.setHost(resolve(policy.getHost()));
		// The port must resolve to a whole number: "389" gives 389, while a missing or non-numeric
		// port throws NumberFormatException.
		manager.setPort(Integer.parseInt(resolve(policy.getPort())));
		manager.setProtocol(resolve(policy.getProtocol()));
		// Authentication is copied as written and only when present; otherwise the manager's own
		// setting stays.
		if (policy.getAuthentication() != null) {
			manager.setAuthenticationType(policy.getAuthentication());
		}
		manager.setUserDN(resolve(policy.getUserDN()));
		manager.setPassword(resolve(policy.getPassword()));
		// The factory name is passed as written, without resolving.
		manager.setFactoryName(policy.getFactoryName());
		return manager;
	}

	/**
	 * Null stays null, so absent settings reach the manager as null.
	 */
	private static String resolve(String value) {
		return value == null ? null : RalsalorConfiguration.getInstance().parseStringValue(value);
	}
}
