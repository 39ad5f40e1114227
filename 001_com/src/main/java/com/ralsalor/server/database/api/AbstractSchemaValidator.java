/*
 * Reads the single version row through one connection from the data source and compares it with
 * the platform version using equals3Digits. Outside development mode a mismatch is logged and
 * thrown. In development mode the mismatch is recorded, the create script may run when the version
 * table could not be read, and the platform version is written back. The validator may then set
 * the Oracle session option and calls the subclass check on the same connection, which is closed
 * afterwards. RalsalorDataSource reads the two flags only after validate has returned, when it
 * sets up persistence.
 */
package com.ralsalor.server.database.api;

import com.ralsalor.common.constants.WlPlatformVersion;
import com.ralsalor.common.lang.Version;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Checks the single-row RALSALOR_VERSION table against the platform version, then hands the same
 * connection to the subclass check.
 */
public abstract class AbstractSchemaValidator implements SchemaValidator {

	/**
	 * Stays null unless set to a non-blank value, and is used only for DBType.ORACLE.
	 */
	private String nlsLengthSemantics;
	/**
	 * Both flags are written by validate and read later through the SchemaValidator getters, so
	 * they mean nothing before validate has run.
	 */
	private boolean dbVersionMismatch = false;
	private boolean dbEmpty = false;
	
	/**
	 * The ralsalor logger
	 */
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AbstractSchemaValidator.class , RalsalorLogger.MessagesBundles.CORE);

	public void validate(RalsalorDataSource dds, DBType dbType) throws SQLException {
		Connection connection = null;
		// Taken before the try, so a failed getConnection leaves nothing to close.
		connection = dds.getConnection();
		try {
			Statement statement;
			Version dbSchemaVersion;
			try {
				statement = connection.createStatement();
				dbSchemaVersion = null;
			} catch (SQLException e) {
				throw new RuntimeException("Failed to validate DB schema", e);
			}
			try {
				// Only an SQLException from the query or row reads lands in the catch below; the
				// single-record RuntimeException is not caught and ends validation.
				ResultSet resultSet = statement.executeQuery("select * from RALSALOR_VERSION");
				// Zero rows leave singleRecord false. With two rows the first sets the version,
				// the second next() returns true, singleRecord turns false, and the check below
				// throws.
				boolean singleRecord = resultSet.next();
				if (singleRecord) {
					dbSchemaVersion = new Version(resultSet.getString("RALSALOR_VERSION"));
					singleRecord = !resultSet.next();
				}
				if (!singleRecord) {
					throw new RuntimeException("The table RALSALOR_VERSION must contain single record.");
				}
			} catch (SQLException e) {
				// A failing query, for example on a missing table, is treated as an empty database
				// rather than an error: the version becomes null and dbEmpty is set.
				logger.debug(e, "validate", e.getMessage());
				dbSchemaVersion = null;
				dbEmpty = true;
			}
			Version platformVersion = WlPlatformVersion.getInstance().getVersion();
			if (platformVersion == null) {
				logger.warn("validate",  Messages.logger.platformVersionUnknown, "MobileFirst" );
			}
			// An unknown platform version skips the version check. A match, like a development-mode
			// mismatch, goes on to the Oracle setting and the subclass validate below.
			if (platformVersion == null || platformVersion.equals3Digits(dbSchemaVersion)) {
				dbVersionMismatch = false;
			} else if (!RalsalorConfiguration.getInstance().isDevelopementMode()) {
				// "N/A" appears in the error when the table could not be read and no version
				// exists.
				String dbVer = "N/A";
				if (dbSchemaVersion != null) {
					dbVer = dbSchemaVersion.toString();
				}
				logger.error("validate", Messages.logger.DBVersionMismatch, RalsalorConfiguration.getInstance().getContextPath(),
						connection.getMetaData().getURL(), dbVer, platformVersion, "MobileFirst" );
				throw new RuntimeException(logger.getFormatter().format(Messages.logger.DBVersionMismatch,
								RalsalorConfiguration.getInstance().getContextPath(),
								connection.getMetaData().getURL(), dbVer, platformVersion, "MobileFirst"));
			} else {
				// Setting this flag lets RalsalorDataSource ask OpenJPA to drop and re-add the
				// tables.
				dbVersionMismatch = true;
				// Update schema if database is empty and development mode is set.
				if (dbEmpty && RalsalorConfiguration.getInstance().isDevelopementMode()) {
					// Builds "/database/<scriptFolder>/create.sql". The leading slash resolves it
					// from the classpath root rather than from this class's package.
					String scriptPath = "/database/" + dbType.scriptFolder + "/";
					scriptPath += "create.sql";
					URL resource = AbstractSchemaValidator.class.getResource(scriptPath);
					if (resource == null) {
						// A missing script is not an error; the version row is still updated
						// below.
						logger.debug("validate", "DB script " + scriptPath + " not found, database schema is not upgraded.");
					} else {
						// try-with-resources closes the script stream even when DBUtils fails.
						try (InputStream stream = resource.openStream()) {
							new DBUtils(dbType).executeScript(connection, stream);
						} catch (Exception e) {
							throw new RuntimeException("Failed to execute schema update script " + scriptPath, e);
						}
					}
				}
				if (RalsalorConfiguration.getInstance().isDevelopementMode()) {
					try {
						// Overwrites every row with the platform version's toString, so the next
						// start in this version matches.
						statement.executeUpdate("update RALSALOR_VERSION set RALSALOR_VERSION='" + platformVersion + "'");
					} catch (SQLException e) {
						throw new RuntimeException("Failed to update WL version in DB", e);
					}
				}
			}
			// Applied to the shared connection before the subclass validate, so the subclass's
			// statements run under this session setting.
			if (dbType == DBType.ORACLE && nlsLengthSemantics != null) {
				new DBUtils(dbType).executeQuery("ALTER SESSION SET NLS_LENGTH_SEMANTICS='" + nlsLengthSemantics + "'", connection);
			}
			// Reached on every path that did not throw, including a development-mode mismatch.
			validate(connection, dbType);
		} finally {
			// The connection is closed on every path, and close errors are ignored.
			try {
				connection.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * The connection belongs to the caller and is closed once this returns, so implementations
	 * must not keep it.
	 */
	public abstract void validate(Connection connection, DBType dbType) throws SQLException;

	/**
	 * Input is trimmed, so "  CHAR " is stored as "CHAR". Null or blank input keeps the earlier
	 * value.
	 */
	public void setNlsLengthSemantics(String nlsLengthSemantics) {
		if (nlsLengthSemantics != null) {
			nlsLengthSemantics = nlsLengthSemantics.trim();
			if (!nlsLengthSemantics.equals("")) {
				this.nlsLengthSemantics = nlsLengthSemantics;
			}
		}
	}

	public boolean isDBVersionMismatch() {
		return dbVersionMismatch;
	}

	public boolean isDBEmpty() {
		return dbEmpty;
	}
	

}
