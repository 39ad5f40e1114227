package com.ibm.pushworks.server.common;

/**
 * Enum of JDBC driver names for different databases
 */
public enum DBType {

  MYSQL("com.mysql.jdbc.Driver"),

  HSQL("org.hsqldb.jdbc.JDBCDriver"),

  ORACLE("oracle.jdbc.OracleDriver"),

  DERBY("org.apache.derby.jdbc.EmbeddedDriver"),

  DB2AS400("com.ibm.as400.access.AS400JDBCDriver"),

  DB2("com.ibm.db2.jcc.DB2Driver");



  public final String driverClassName;

  DBType(String driverClassName) {
    this.driverClassName = driverClassName;
  }

  public String getDriverClassName() {
    return this.driverClassName;
  }
  
  /**
   * Get the JDBC driver for a particular database
   * @param type - the database
   * @return the JDBC driver class name
   */
  public static String getDriver(String type) {
    // Matching is exact and case-sensitive: "mysql" is rejected like any unknown name and throws
    // RuntimeException. A null type throws NullPointerException at the first equals call.
    DBType res = null;
    if (type.equals("HSQL")) {
      res = HSQL;        
    }
    else if (type.equals("MYSQL")) {
      res = MYSQL;      
    }
    else if (type.equals("ORACLE")) {
      res = ORACLE;
    }
    else if (type.equals("DB2")) {
      res = DB2;
    }
    else if (type.equals("DB2AS400")) {
      res = DB2AS400;
    }
    else if (type.equals("DERBY")) {
      res = DERBY;
    } else {
      throw new RuntimeException("Unsupported database type:" + type);
    }
    // res is never null here, because every unmatched name has already thrown.
    return res.getDriverClassName();
  }

}
