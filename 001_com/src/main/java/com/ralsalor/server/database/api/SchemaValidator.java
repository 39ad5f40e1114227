/*
 * Contract for start-up validation: the data source calls validate once, then reads both flags
 * while configuring persistence.
 */
package com.ralsalor.server.database.api;

import java.sql.SQLException;

public interface SchemaValidator {
	public void validate(RalsalorDataSource dds, DBType dbType) throws SQLException;
	
	public boolean isDBVersionMismatch();

	public boolean isDBEmpty();


}
