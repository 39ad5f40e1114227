/*
 * Builds an SQLConnectionManager from an SQL policy. It uses either the JNDI name or the driver
 * definition, and each value is passed through resolveValue before it is set on the manager.
 */
package com.ralsalor.adapters.sql;

import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.adapters.notp.sql.schema.DataSourceDefinition;
import com.ralsalor.adapters.notp.sql.schema.SQLConnectionPolicy;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.integration.processors.ConnectionPolicyProcessor;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

/**
 * Turns an SQL backend policy into an SQLConnectionManager: a data source found in JNDI, or one
 * made from a JDBC driver and URL. Configured values pass through the configuration's
 * resolution of properties first.
 */
public class SQLConnectionPolicyProcessor implements ConnectionPolicyProcessor {

	@Override
	public ConnectionManager getConnectionPolicy(BackendConnectionPolicy connectionPolicy) {
		// Any other policy type is rejected before a manager is created.
		if (!(connectionPolicy instanceof SQLConnectionPolicy)) {
			throw new RuntimeException("Invalid BackendConnectionPolicy. Expected " + SQLConnectionPolicy.class.getSimpleName() + ", found "
					+ connectionPolicy.getClass().getName());
		}
		SQLConnectionPolicy policy = (SQLConnectionPolicy) connectionPolicy;
		SQLConnectionManager manager = new SQLConnectionManager();
		DataSourceDefinition definition = policy.getDataSourceDefinition();
		// The JNDI name is checked first, so when a policy has both a JNDI name and a definition,
		// the definition is ignored.
		if (policy.getDataSourceJNDIName() != null) {
			manager.setJndiDatasource(resolveValue(policy.getDataSourceJNDIName()));
		} else if (definition != null) {
			// Driver, URL, user and password are resolved separately, so any of them left unset
			// stays null on the manager.
			manager.setDriverClassName(resolveValue(definition.getDriverClass()));
			manager.setUrl(resolveValue(definition.getUrl()));
			manager.setUsername(resolveValue(definition.getUser()));
			manager.setPassword(resolveValue(definition.getPassword()));
		} else {
			throw new RuntimeException("The SQL connection policy needs a dataSourceDefinition or a dataSourceJNDIName.");
		}
		return manager;
	}

	private static String resolveValue(String value) {
		// Null is returned as null without calling the configuration singleton.
		return value == null ? null : RalsalorConfiguration.getInstance().parseStringValue(value);
	}
}
