/*
 * Checks that a backend policy is the JMS kind, resolves each of its text settings against the
 * server configuration, and builds from them the JMSConnectionManager that looks up JNDI objects
 * and opens JMS sessions.
 */
package com.ralsalor.adapters.jms;

import com.ralsalor.adapters.notp.jmx.schema.JMSConnectionPolicyType;
import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.integration.processors.ConnectionPolicyProcessor;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

/**
 * Turns a JMS connection policy into a JMSConnectionManager; text values may name configuration properties.
 */
public class JMSConnectionPolicyProcessor implements ConnectionPolicyProcessor {

	@Override
	public ConnectionManager getConnectionPolicy(BackendConnectionPolicy connectionPolicy) {
		// Any other policy type is refused, and its class name is put in the message.
		if (!(connectionPolicy instanceof JMSConnectionPolicyType)) {
			throw new RuntimeException("Invalid BackendConnectionPolicy. Expected JMSConnectionPolicyType, found " + connectionPolicy.getClass().getName());
		}
		JMSConnectionPolicyType policy = (JMSConnectionPolicyType) connectionPolicy;
		// The arguments follow the manager's constructor order. Values that resolve to null or
		// empty are left out of the naming environment, and an empty JMS user means the factory's
		// default connection.
		return new JMSConnectionManager(resolve(policy.getNamingProviderURL()), resolve(policy.getNamingInitialContextFactory()),
				resolve(policy.getJndiUser()), resolve(policy.getJndiPassword()), resolve(policy.getJmsUser()), resolve(policy.getJmsPassword()),
				resolve(policy.getConnectionFactory()));
	}

	/**
	 * Null stays null; other text goes through the configuration's parsing.
	 */
	static String resolve(String value) {
		return value == null ? null : RalsalorConfiguration.getInstance().parseStringValue(value);
	}
}
