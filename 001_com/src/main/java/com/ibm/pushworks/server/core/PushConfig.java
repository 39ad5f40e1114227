package com.ibm.pushworks.server.core;

import java.util.Properties;

/**
 * Application-defined properties to configure the push service.
 */
public class PushConfig extends Properties {
	
	/**
	 * generated serial version UID
	 */
	private static final long serialVersionUID = -5896593100622252784L;

	public static final String CONNECTION_DRIVER_NAME = "openjpa.ConnectionDriverName";
	public static final String CONNECTION_URL = "openjpa.ConnectionURL";
	public static final String CONNECTION_USER_NAME = "openjpa.ConnectionUserName";
	public static final String CONNECTION_PASSWORD = "openjpa.ConnectionPassword";
	public static final String CONNECTION_FACTORY_PROPERTIES = "openjpa.ConnectionFactoryProperties";
	
	public static final String JPA_LOG = "openjpa.Log";
	public static final String JPA_DB_DICTIONARY = "openjpa.jdbc.DBDictionary";
	public static final String JDBC_SYNCHRONIZE_MAPPINGS = "openjpa.jdbc.SynchronizeMappings";
	/**
	 * Value for JDBC_SYNCHRONIZE_MAPPINGS that has OpenJPA build the schema with foreign keys.
	 */
	public static final String JDBC_SYNCHRONIZE_MAPPINGS_VALUE = "buildSchema(ForeignKeys=true)";
	
	public PushConfig() {
	}
	
	/**
	 * Creates a push configuration using the given property values.
	 */
	public PushConfig(Properties properties) {
		// Copies only the direct entries. Defaults held by the given Properties are not carried
		// over.
		putAll(properties);
	}
	
	/**
	 * Returns the named integer property value.
	 * 
	 * @param name the property name
	 * @return the property value
	 * @throws RuntimeException if the value is not an integer
	 */
	public int getInt(String name) {
		String value = getProperty(name);
		try {
			// A missing property gives null, which parseInt rejects with NumberFormatException, so
			// it is reported the same way as a non-numeric value.
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			throw new RuntimeException("The value '" + value + "' of property '" + name + "' does not represent an integer: " + e);
		}
	}

	/**
	 * Returns the named boolean property value.
	 * 
	 * @param name the property name
	 * @return the property value
	 */
	public boolean getBoolean(String name) {
		String value = getProperty(name);
		// True only for "true" in any case. A missing or other value, such as "yes" or "1", gives
		// false.
		return Boolean.parseBoolean(value);
	}
}
