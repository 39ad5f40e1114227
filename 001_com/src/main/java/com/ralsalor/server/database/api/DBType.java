package com.ralsalor.server.database.api;

/**
 * The databases that the runtime can keep its data in: the JDBC driver, the queries that check a
 * connection and read its schema, the OpenJPA dictionary and mapping file, and the folder of the
 * create scripts (/database/FOLDER/create.sql) of each.
 */
public enum DBType {
	MYSQL("com.mysql.jdbc.Driver", "mysql", "mysql", "SELECT 1", null, "mysql"),
	HSQL("org.hsqldb.jdbcDriver", "hsql", "hsqldb", "SELECT 1 FROM INFORMATION_SCHEMA.SYSTEM_USERS", null, "hsqldb"),
	ORACLE("oracle.jdbc.OracleDriver", "oracle", "oracle", "SELECT 1 FROM DUAL", "SELECT SYS_CONTEXT('USERENV','CURRENT_SCHEMA') FROM DUAL", "oracle"),
	DERBY("org.apache.derby.jdbc.EmbeddedDriver", "derby", "derby", "VALUES 1", "VALUES CURRENT SCHEMA", "derby"),
	DB2AS400("com.ibm.as400.access.AS400JDBCDriver", "db2", "as400", "SELECT 1 FROM SYSIBM.SYSDUMMY1", null, "db2"),
	DB2("com.ibm.db2.jcc.DB2Driver", "db2", "db2", "SELECT 1 FROM SYSIBM.SYSDUMMY1", "VALUES CURRENT SCHEMA", "db2");

	public final String driverClassName;
	public final String dictionary;
	public final String protocol;
	public final String validationQuery;
	public final String schemaQuery;
	public final String scriptFolder;
	public final String ormFile;
	/** The query of the next sequence value, where the dictionary's own one does not suit. */
	public final String nextSeqQuery = null;

	private DBType(String driverClassName, String dictionary, String protocol, String validationQuery, String schemaQuery, String scriptFolder) {
		this.driverClassName = driverClassName;
		this.dictionary = dictionary;
		this.protocol = protocol;
		this.validationQuery = validationQuery;
		this.schemaQuery = schemaQuery;
		this.scriptFolder = scriptFolder;
		this.ormFile = "META-INF/orm-" + scriptFolder + ".xml";
	}

	/** The type whose protocol is exactly the one given, or null. */
	public static DBType findByProtocol(String protocol) {
		for (DBType dbType : values()) {
			if (dbType.protocol.equals(protocol)) {
				return dbType;
			}
		}
		return null;
	}

	/** The type of a JDBC URL (jdbc:PROTOCOL:...), or null. */
	public static DBType findByUrl(String url) {
		if (url == null) {
			return null;
		}
		String[] parts = url.split(":");
		return parts.length > 1 ? findByProtocol(parts[1]) : null;
	}
}
