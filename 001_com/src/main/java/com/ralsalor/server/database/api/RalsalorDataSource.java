/*
 * A pooled data source that, on start-up, works out the database type and may hand all connection
 * work to a data source found by resource reference or JNDI name. Its own pool is used only when
 * neither is found. afterPropertiesSet must run first: it finds the type, reads the default schema
 * and product details, and runs the schema validator. postProcessPersistenceUnitInfo then turns
 * that type, the schema and the validator's flags into OpenJPA properties. destroy shuts down
 * embedded HSQL or Derby databases before closing the pool.
 */
package com.ralsalor.server.database.api;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.JNDIUtils;
import com.ralsalor.core.Messages;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.orm.jpa.persistenceunit.MutablePersistenceUnitInfo;
import org.springframework.orm.jpa.persistenceunit.PersistenceUnitPostProcessor;

public class RalsalorDataSource extends BasicDataSource implements InitializingBean, DisposableBean, PersistenceUnitPostProcessor{
	/**
	 * The ralsalor logger
	 */
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(RalsalorDataSource.class , RalsalorLogger.MessagesBundles.CORE);
	/**
	 * Null until discovery. It is filled from a resource-reference URL, then a JNDI connection
	 * URL, then this pool's own URL.
	 */
	private DBType dbType;
	private String jndiName;
	private String schemaName;
	private SchemaValidator schemaValidator;
	private String resourceRefName;
	/**
	 * When non-null, every DataSource method below delegates to it instead of the inherited pool.
	 */
	private DataSource external;
	/**
	 * Cleared only after a successful pooled connection, so a failed first attempt repeats the
	 * driver class lookup.
	 */
	private boolean firstConnection = true;
	private String persistenceUnitName;
	/**
	 * When false, afterPropertiesSet returns at once and dbType stays null, which makes
	 * postProcessPersistenceUnitInfo add nothing.
	 */
	private boolean active;

	/**
	 * dbName and dbVersion stay null until afterPropertiesSet has run with active set.
	 */
	private String dbName;

	private String dbVersion;
	
	public void setSchemaValidator(SchemaValidator schemaValidator) {
		this.schemaValidator = schemaValidator;
	}

	public void setResourceRefName(String resourceRefName) {
		this.resourceRefName = resourceRefName;
	}
	
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if(!active){
			logger.info("afterPropertiesSet", Messages.logger.dataSourceDisabled, resourceRefName);
			return;
		}
		final String MN = "afterPropertiesSet";
		// Must come first: setValidationQuery, extractSchema and getConnection all read dbType.
		discoverDBType();

		if (dbType == null) {
			logger.error(MN, Messages.logger.dbTypeNull ,resourceRefName, getUrl(), "MobileFirst");			
			throw new RalsalorDataSourceException(logger.getFormatter().format(Messages.logger.dbTypeNull, resourceRefName ,getUrl(), "MobileFirst"));
		} else {
			logger.debug(MN , "Discovered DB type =" + dbType);
		}
		if (DBType.HSQL.equals(dbType)) {
			// A JVM-wide system property, set before the first HSQL connection is opened.
			System.setProperty("hsqldb.reconfig_logging", "false");
		}
		setValidationQuery(dbType.validationQuery);

		// determine the default schema
		Connection conn = getConnection();
		try {
			// The schema is read before validation, so getSchemaPrefixForSQL already works while
			// the validator runs.
			schemaName = extractSchema(conn);
			DatabaseMetaData dbMd = conn.getMetaData();
			dbName = dbMd.getDatabaseProductName();
			dbVersion = dbMd.getDatabaseProductVersion();
		} finally {
			// Closed before the validator opens its own connection through this object.
			conn.close();
		}
		schemaValidator.validate(this, dbType);
		logger.exiting(MN);
	}
	/**
	 * Tries sources in order: resource reference, then JNDI name, then this pool's URL. Only the
	 * URL fallback is checked against development mode, where an HSQL URL is refused outside it
	 * and other types only warn.
	 */
	private void discoverDBType() throws Exception, NamingException,
			RalsalorDataSourceException {
		final String MN = "discoverDBType";
		createResourceRefDataSource();
		if (dbType == null) {

			createJNDIdataSource();
			if (dbType == null) {
				dbType = extractDbTypeFromURL(getUrl());

				if (!RalsalorConfiguration.getInstance().isDevelopementMode()) {

					if (dbType == DBType.HSQL) {

						logger.error(MN,
								Messages.logger.DBUnavailableWARN,
								resourceRefName, "MobileFirst Server",
								"MobileFirst");
						throw new RalsalorDataSourceException(logger
								.getFormatter().format(
										Messages.logger.DBUnavailableWARN,
										resourceRefName, "MobileFirst Server",
										"MobileFirst"));
					} else {

						logger.warn(MN,
								Messages.logger.JNDIUnavailableWARN,
								resourceRefName, getUrl(), "MobileFirst");
					}
				}
			}
		} else {
			// Reached when the resource reference yielded a type; the JNDI name is then never
			// consulted.
			logger.info(MN, Messages.logger.dbTypeFromJNDI, resourceRefName,
					dbType);
		}
	}
	
	/**
	 * Looks up the resource reference and, if it is a usable DataSource,
	 * uses it as the external data source.
	 */
	private void createResourceRefDataSource() throws Exception {
		final String MN = "createResourceRefDataSource";
		logger.debug(MN, "Entering, resourceRefName=" + resourceRefName);
		// No reference name means this source is skipped and dbType stays unset.
		if (resourceRefName == null){
			return;
		}
		Object ref = JNDIUtils.lookupResourceReference(resourceRefName, RalsalorConfiguration.getInstance().getContextPath());
		if (ref == null) {
			logger.debug(MN, "Could not find resource for name: " + resourceRefName);
			return;
		}
		
		if (!(ref instanceof DataSource)){
			logger.debug(MN, "Resource bound to: '" + resourceRefName + "' is of type: '" + ref.getClass() + "', but expected to be: 'java.sql.DataSource'. cannot use this resource as a DataSource.");
			return;
		}
		
		Connection conn = null;
		try {
			// A connection is opened only to read its URL and is closed in the finally block.
			conn = ((DataSource) ref).getConnection();
			String url = conn.getMetaData().getURL();
			// findByUrl may return null. external is still set below, and the JNDI step may then
			// replace it.
			dbType = extractDbTypeFromURL(url);
		} catch (SQLException e) {
			// Tomcat's empty dummy data source means the resource was not found
			if (isTomcatDummyDS(ref)) {
				return;
			}
			logger.debug(e, MN, e.getLocalizedMessage());			
			logger.error(MN, Messages.logger.failedGetConn, resourceRefName, "MobileFirst Server");
			throw new RalsalorDataSourceException(logger.getFormatter().format(Messages.logger.failedGetConn, resourceRefName, "MobileFirst Server"));
		} finally{
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.debug(e, MN, e.getMessage());
				}
			}
		}
		// Assigned only after a test connection succeeded.
		external = (DataSource) ref;
	}

	/**
	 * In tomcat, if there was a problem retrieving the resource, an empty dummy is returned.
	 * @param ref - the bound datasource from JNDI
	 * @return true if ref is tomcat's dummy datasource indicating the resource was not found.
	 */
	private boolean isTomcatDummyDS(Object ref) {
		try {
			// The class is matched by name, so no Tomcat classes are needed at compile time.
			if (!ref.getClass().getName().equals("org.apache.tomcat.dbcp.dbcp.BasicDataSource")) { //Not Tomcat
				return false;
			}
			
			// Reads the private url field by reflection. Any failure, such as a missing field,
			// counts as not a dummy, so the caller reports a real connection failure.
			Field fUrl = ref.getClass().getDeclaredField("url");
			fUrl.setAccessible(true);
			Object value = fUrl.get(ref);
			if (value != null) { //URL isn't null
				return false;
			}
			return true;

		} catch (Throwable t) {
			logger.debug(t, "isTomcatEmptyDS", "Error in checking if the DS is tomcat empty (dummy) DS");
			return false;
		}
	}
	
	/**
	 * Besides returning the type, this sets the inherited driver class name. An unknown or null
	 * URL returns null and leaves the driver unchanged.
	 */
	private DBType extractDbTypeFromURL(String url) {
		final String MN = "extractDbTypeFromURL";
		logger.debug(MN, "Entering: url = " + url);
	
		DBType dbType = DBType.findByUrl(url);
	
		if (dbType != null) {
			this.setDriverClassName(dbType.driverClassName);
			logger.debug(MN, "Driver class name = " + dbType.driverClassName);
		}
	
		logger.debug(MN, "Extracted DB type = " + dbType);
		return dbType;
	}
	
	/**
	 * Precondition: without an external source dbType must be set, because its driver class name
	 * is read. Only on the first pooled connection is the thread context class loader switched to
	 * the driver's loader, and the finally block always restores it.
	 */
	public Connection getConnection() throws SQLException {
		if (external == null) {
			// Switch the context class loader to the driver's class loader
			ClassLoader requiredClassLoader = null;
			Thread currentThread = null;
			ClassLoader previousClassLoader = null;
			if (firstConnection) {
				// Locate driver in external bundles
				try {
					Class<Driver> driverClass = RalsalorBundles.getInstance().lookupClassInBundles(dbType.driverClassName);
					if (driverClass != null) {
						requiredClassLoader = driverClass.getClassLoader();
					}
				} catch (ClassNotFoundException e) {
					// Wrapped unchecked because this method may only throw SQLException.
					throw new RuntimeException(e);
				}
				if (requiredClassLoader != null) {
					currentThread = Thread.currentThread();
					previousClassLoader = currentThread.getContextClassLoader();
					currentThread.setContextClassLoader(requiredClassLoader);
				}
			}
			try {
				Connection connection = super.getConnection();
				firstConnection = false;
				return connection;
			} catch (SQLException e) { 
			  	// Logged with the database type, then rethrown unchanged.
			  	logger.error("getConnection", Messages.logger.connectDatabaseError, dbType.toString(), e.getLocalizedMessage());
			    throw e;
			} finally {
				if (requiredClassLoader != null) {
					currentThread.setContextClassLoader(previousClassLoader);
				}
			}
		}
		return external.getConnection();
	}

	/**
	 * These overrides pick the external source when one exists and the inherited pool otherwise.
	 * Unlike getConnection(), none of them switches class loaders.
	 */
	public Connection getConnection(String username, String password) throws SQLException {
		return external == null ? super.getConnection(username, password) : external.getConnection(username, password);
	}

	public PrintWriter getLogWriter() throws SQLException {
		return external == null ? super.getLogWriter() : external.getLogWriter();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		if (external == null) {
			super.setLogWriter(out);
		} else {
			external.setLogWriter(out);
		}
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		if (external == null) {
			super.setLoginTimeout(seconds);
		} else {
			external.setLoginTimeout(seconds);
		}
	}

	public int getLoginTimeout() throws SQLException {
		return external == null ? super.getLoginTimeout() : external.getLoginTimeout();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return external == null ? super.unwrap(iface) : external.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return external == null ? super.isWrapperFor(iface) : external.isWrapperFor(iface);
	}

	// Detect the connection database schema
	private String extractSchema(Connection conn) throws RalsalorDataSourceException {
		// Types without a schema query leave schemaName null, so no schema prefix is used.
		if ( dbType.schemaQuery == null )
			return null;

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(dbType.schemaQuery);
			// Only the first column of the first row is used, and no row gives null.
			if (rs.next()) {
				String extractedSchema = rs.getString(1);
				logger.debug("extractSchema", "Extracted schema '" + extractedSchema + "' from connection");
				if (extractedSchema != null) {
					extractedSchema = extractedSchema.trim();

					// getSchemaNameForSQL adds its own quotes, so a value such as "APP" with
					// quotes is refused. The length check lets a lone quote character through,
					// since it starts and ends with the same one character.
					if (extractedSchema.startsWith("\"") && extractedSchema.endsWith("\"") && extractedSchema.length() >= 2) {
						logger.error("extractSchema", Messages.logger.schemaDoubleQuotedError, resourceRefName, extractedSchema);
						throw new RalsalorDataSourceException(logger.getFormatter().format(Messages.logger.schemaDoubleQuotedError, resourceRefName, extractedSchema));
					}
				}
				logger.debug("extractSchema", "Now using schema '" + extractedSchema + "'");
				return extractedSchema;
			} else {
				return null;
			}
		} catch (SQLException e) {
			// Query failures are logged and give no schema, so start-up goes on. The quoted-schema
			// exception is not caught here.
			logger.error(e,"extractSchema", Messages.logger.couldNotResolveSchema);
			return null;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.debug(e, "extractSchema", e.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					logger.debug(e, "extractSchema", e.getMessage());
				}
			}
		}
	}
	
	String getSchemaName() {
		return schemaName;
	}

	/**
	 * A schema APP becomes "APP" with double quotes, which keeps its case in SQL.
	 */
	String getSchemaNameForSQL() {
		if (schemaName == null)
			return null;
		else
			return "\"" + schemaName + "\"";
	}
	
	/**
	 * Gives "APP" in quotes plus a dot for schema APP, or an empty string, so callers can always
	 * prepend the result.
	 */
	public String getSchemaPrefixForSQL() {
		if (schemaName == null)
			return "";
		else
			return getSchemaNameForSQL() + ".";
	}

	@Override
	public void destroy() throws Exception {
		// HSQL is sent SHUTDOWN through one of its own connections; a failure is only logged.
		if ( dbType == DBType.HSQL ) {
			Connection conn = getConnection();
			try {
				Statement stmt = conn.createStatement();
				try {
					stmt.execute("SHUTDOWN");
				} finally {
					stmt.close();
				}
			} catch ( SQLException e ) {
				log("Unable to shutdown HSQL server");
			} finally {
				conn.close();
			}
		}
		else if ( dbType == DBType.DERBY) {
			try {
				// Derby reports a successful shutdown by throwing this exception, so it is
				// swallowed.
				DriverManager.getConnection(getUrl() + ";shutdown=true");
			} catch ( SQLNonTransientConnectionException e) { }
		}

		close();
	}
	
	@Override
	public void postProcessPersistenceUnitInfo(MutablePersistenceUnitInfo pui) {
		// An unset persistenceUnitName never matches, so every unit is left unchanged.
		if ( ! pui.getPersistenceUnitName().equals(persistenceUnitName) )
			return;
		Properties props = pui.getProperties();

		if ( dbType == null )
			return;
		
		// Only the unit named RalsalorPU gets the type-specific ORM mapping file.
		if (persistenceUnitName.equals("RalsalorPU"))
			pui.addMappingFileName(dbType.ormFile);
		
		// For dictionary d and sequence query q on ORACLE the result is
		// d(maxEmbeddedBlobSize=-1,maxEmbeddedClobSize=-1,NextSequenceQuery='q'). Other types give
		// d(NextSequenceQuery='q'), or just d when there is no sequence query.
		String dictionaryProp = dbType.dictionary;
		if ( dbType.nextSeqQuery != null ) {
			dictionaryProp += "(";
			
			if ( dbType == DBType.ORACLE )
				dictionaryProp += "maxEmbeddedBlobSize=-1,maxEmbeddedClobSize=-1,";
			
			dictionaryProp += "NextSequenceQuery='" + dbType.nextSeqQuery + "')";
		}else if ( dbType == DBType.ORACLE ) {
			dictionaryProp += "(maxEmbeddedBlobSize=-1,maxEmbeddedClobSize=-1)";				
		}
		props.put("openjpa.jdbc.DBDictionary", dictionaryProp); 
		
		// Drop-and-add needs development mode, a version mismatch and no external source. The
		// warnings are skipped when the validator found no readable version table.
		if ( RalsalorConfiguration.getInstance().isDevelopementMode()
				&& schemaValidator.isDBVersionMismatch() 
				&& external == null) {
			if (!schemaValidator.isDBEmpty()) {
				logger.warn("postProcessPersistenceUnitInfo", 
						Messages.logger.reCreateSchemaWarning, getUrl(), "MobileFirst");
				logger.warn("postProcessPersistenceUnitInfo", 
						Messages.logger.reCreateSchemaWarning2, "MobileFirst");
			}
			props.put("openjpa.jdbc.SynchronizeMappings", "buildSchema(SchemaAction='drop,add')");
		} else if ( System.getProperty("wlDevEnv.enableCreateTables") != null ) {
			props.put("openjpa.jdbc.SynchronizeMappings", "buildSchema(SchemaAction='add')");					
		}		
		// The quoted name is passed on. StringUtils.isEmpty skips both null and empty.
		String schema = getSchemaNameForSQL();
		if (!StringUtils.isEmpty(schema))
			props.put("openjpa.jdbc.Schemas", schema); 

	}
	
	public void setPersistenceUnitName(String persistenceUnitName) {
		this.persistenceUnitName = persistenceUnitName;
	}
	
	private void createJNDIdataSource() throws NamingException {
		try {
			// A null or empty name skips the lookup and leaves external and dbType as they were.
			if (jndiName != null && !jndiName.isEmpty()) {
				Context ctx = new InitialContext();
				// external is replaced before the type is known, so connections go to this source
				// even if detection below gives null.
				external = (DataSource) ctx.lookup(jndiName);
				
				DBType extractDbTypeFromConnection = extractDbTypeFromConnection();
				if (extractDbTypeFromConnection != null) {
					dbType = extractDbTypeFromConnection;
				}
			}
		} catch (NamingException ex ) { 
			logger.debug(ex, "createJNDIdataSource", ex.getLocalizedMessage());
			// Rethrown after logging, so an unresolvable JNDI name aborts afterPropertiesSet.
			throw ex;
		}
	}

	/**
	 * Uses findByProtocol rather than findByUrl and leaves the driver class name alone. Connection
	 * errors give null after a warning, and close errors are ignored.
	 */
	private DBType extractDbTypeFromConnection() {
		Connection conn = null;
		try {
			conn = getConnection();
			String url = conn.getMetaData().getURL();
			DBType extractedType = DBType.findByProtocol(url);
			logger.debug("extractDbTypeFromConnection", "Extracted DB type " + extractedType + " from url " + url);
			return extractedType;
		} catch (SQLException e) {
			logger.warnNoExternalization(e, "extractDbTypeFromConnection", "Failed to detect database type");
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * Taken from connection metadata in afterPropertiesSet.
	 */
	public String getDbName() {
		return dbName;
	}

	public String getDbVersion() {
		return dbVersion;
	}
	
}
