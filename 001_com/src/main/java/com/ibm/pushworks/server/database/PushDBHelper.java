package com.ibm.pushworks.server.database;

import java.util.Properties;

public class PushDBHelper {

	/**
	 * Prepare the OpenJPA properties for an application
	 * 
	 * @param dbUrl url of a database
	 * @param dbUser database user name
	 * @param dbPassword database password
	 * @return the OpenJPA connection and mapping properties
	 */
	public static Properties getPushDBProperties(String dbUrl, String dbUser, String dbPassword) {
		// The driver and dictionary both come from the second colon-separated part of the URL, so
		// the URL scheme alone decides which database settings are used.
		PushDBType dbType = getDBType(dbUrl);
		if (dbType == null) {
			throw new IllegalArgumentException("Unsupported database URL: " + dbUrl);
		}
		Properties properties = new Properties();
        //Set the DB correct driver class name
		properties.setProperty("openjpa.ConnectionDriverName", dbType.driverClassName);
		properties.setProperty("openjpa.ConnectionURL", dbUrl);
		properties.setProperty("openjpa.ConnectionUserName", dbUser);
		properties.setProperty("openjpa.ConnectionPassword", dbPassword);
        properties.setProperty("openjpa.ConnectionFactoryProperties",
             "PrettyPrint=true, PrettyPrintLineLength=80, PrintParameters=true");
        // Tables and foreign keys are built from the entity mappings when the schema is
        // synchronized.
        properties.setProperty("openjpa.jdbc.SynchronizeMappings","buildSchema(ForeignKeys=true)");
        properties.setProperty("openjpa.Log", "SQL=INFO,RUNTIME=INFO");
        properties.setProperty("openjpa.jdbc.DBDictionary", dbType.dictionary);	
		return properties;
	}
	
	/**
	 * Find the supported database type from the specified database URL.
	 * @param dbUrl database URL
	 * @return DB type
	 */
	private static PushDBType getDBType(String dbUrl) {
		PushDBType dbType = null;
		String[] dbParts = dbUrl.split(":");
		if (dbParts.length > 1) {
			String protocol = dbParts[1];
			dbType = PushDBType.findByProtocol(protocol);
		}
		return dbType;
	}
}
