/*
 * Report-side schema validator: overrides validate for a JDBC connection and database type, and
 * the override returns without issuing any statement.
 */
package com.ralsalor.report;

import com.ralsalor.server.database.api.AbstractSchemaValidator;
import com.ralsalor.server.database.api.DBType;

import java.sql.Connection;
import java.sql.SQLException;

public class ReportService extends AbstractSchemaValidator{

	@Override
	public void validate(Connection conn, DBType dbType) throws SQLException {

		
		
	}

}
