package com.ibm.pushworks.server.database;

public enum PushDBType {
	
	MYSQL("com.mysql.jdbc.Driver" , "com.ibm.pushworks.server.database.PushMySQLDBDictionary", "mysql"),
	HSQL("org.hsqldb.jdbcDriver" , "hsql", "hsqldb"),
	ORACLE("oracle.jdbc.OracleDriver" , "com.ralsalor.database.RalsalorOracleDictionary", "oracle"),
	DERBY("org.apache.derby.jdbc.EmbeddedDriver" , "derby" , "derby"),
	DB2AS400("com.ibm.as400.access.AS400JDBCDriver" , "db2" , "as400"),
	DB2("com.ibm.db2.jcc.DB2Driver" , "db2", "db2");

	public final String driverClassName;
	public final String dictionary;
	public final String protocol;

	private PushDBType(String driverClassName, String dictionary, String protocol) {
		this.driverClassName = driverClassName;
		this.dictionary = dictionary;
		this.protocol = protocol;
	}
	
	/**
	 * Scans values() in declaration order with case-sensitive equals, so "MySQL" finds nothing;
	 * returns the first match, or null when none matches.
	 */
	public static PushDBType findByProtocol(String protocol) {
		PushDBType[] dbTypes = PushDBType.values();
		for (PushDBType dbType : dbTypes) {
			if (dbType.protocol.equals(protocol)) {
				return dbType;
			}
		}
		return null;
	}

}
