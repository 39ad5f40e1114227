/*
 * Schema validator whose validate accepts any connection and database type and does nothing, so it
 * never throws SQLException.
 */
package com.ralsalor.database;

import com.ralsalor.server.database.api.AbstractSchemaValidator;
import com.ralsalor.server.database.api.DBType;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Special implementation of Schema Validator for MFP side.
 *
 */
public class SchemaValidatorImpl extends AbstractSchemaValidator {

	@Override
	public void validate(Connection conn, DBType primaryDatabaseType) throws SQLException {

	}

}
