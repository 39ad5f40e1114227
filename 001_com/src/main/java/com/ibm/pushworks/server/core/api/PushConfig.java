/*
 * Properties subclass carrying the server settings: database connection and OpenJPA keys, Cloudant
 * store keys, and the message batch size and message-status switches, with typed readers over the
 * string values. isStoreCloudant reports whether the Cloudant store applies, judged only by a
 * non-blank user name; the URL and password play no part in it.
 */
package com.ibm.pushworks.server.core.api;

import java.util.Properties;

public class PushConfig extends Properties {

	private static final long serialVersionUID = -5896593100622252784L;

	public PushConfig() {

	}

	/**
	 * putAll copies only the entries held directly by the argument; defaults chained inside that
	 * Properties, visible only through getProperty, are not carried over.
	 */
	public PushConfig(Properties properties) {
		this.putAll(properties);
	}

	// Database properties
	public static final String CONNECTION_DRIVER_NAME = "openjpa.ConnectionDriverName";
	public static final String CONNECTION_URL = "openjpa.ConnectionURL";
	public static final String CONNECTION_USER_NAME = "openjpa.ConnectionUserName";
	public static final String CONNECTION_PASSWORD = "openjpa.ConnectionPassword";
	public static final String CONNECTION_FACTORY_PROPERTIES = "openjpa.ConnectionFactoryProperties";

	// OpenJPA properties
	public static final String JPA_LOG = "openjpa.Log";
	public static final String JPA_DB_DICTIONARY = "openjpa.jdbc.DBDictionary";
	public static final String JDBC_SYNCHRONIZE_MAPPINGS = "openjpa.jdbc.SynchronizeMappings";
	/**
	 * Value paired with JDBC_SYNCHRONIZE_MAPPINGS; it tells OpenJPA to build the schema, including
	 * foreign keys.
	 */
	public static final String JDBC_SYNCHRONIZE_MAPPINGS_VALUE = "buildSchema(ForeignKeys=true)";

	// Push properties
	public static final String PROPERTY_CLOUDANT_ACCOUNT = "pw.db.cloudant.url";
	public static final String PROPERTY_CLOUDANT_USERNAME = "pw.db.cloudant.username";
	public static final String PROPERTY_CLOUDANT_PASSWORD = "pw.db.cloudant.password";
	public static final String PROPERTY_CLOUDANT_DB_NAME_PREFIX = "pw.db.cloudant.dbNamePrefix";
	public static final String PROPERTY_CLOUDANT_SOCKET_TIMEOUT = "pw.db.cloudant.socketTimeout";
	public static final String PROPERTY_CLOUDANT_CONNECTION_TIMEOUT = "pw.db.cloudant.connectionTimeout";
	public static final String PROPERTY_CLOUDANT_MAX_CONNECTIONS = "pw.db.cloudant.maxConnections";
	public static final String PROPERTY_CLOUDANT_SSL_AUTHENTICATION = "pw.db.cloudant.ssl.authentication";
	public static final String PROPERTY_CLOUDANT_SSL_CONFIGURATION = "pw.db.cloudant.ssl.configuration";
	public static final String PROPERTY_CLOUDANT_PROXY_HOST = "pw.db.cloudant.proxyHost";
	public static final String PROPERTY_CLOUDANT_PROXY_PORT = "pw.db.cloudant.proxyPort";

	public static final String PROPERTY_SEND_MESSAGE_BATCH_SIZE = "pw.sendMessage.batchSize";

	public static final String PROPERTY_MESSAGE_STATUS_ENABLED = "pw.messageStatus.enabled";

	/**
	 * A missing key yields null, which Integer.parseInt also rejects with NumberFormatException,
	 * so it surfaces as the same RuntimeException naming the key; for example "abc" for
	 * pw.sendMessage.batchSize gives a message quoting both. Surrounding spaces make the parse
	 * fail too, and getProperty ignores entries whose value is not a String.
	 */
	public int getInt(String key) {
		String value = this.getProperty(key);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			throw new RuntimeException(
					"The value '" + value + "' of property '" + key + "' does not represent an integer: " + nfe);
		}
	}

	/**
	 * A missing key, or any text other than a case-insensitive "true", yields false; for example
	 * "yes" gives false.
	 */
	public boolean getBoolean(String key) {
		String value = this.getProperty(key);
		return Boolean.parseBoolean(value);
	}

	/**
	 * A user name made only of whitespace counts as unset.
	 */
	public boolean isStoreCloudant() {
		String cloudantUserName = this.getProperty(PROPERTY_CLOUDANT_USERNAME);
		return cloudantUserName != null && !cloudantUserName.trim().isEmpty();
	}

}
