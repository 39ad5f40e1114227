/*
 * Supplies JDBC connections either from a DataSource looked up in JNDI or from a DBCP pool built
 * from driver class, URL and credentials. openConnection creates the DataSource lazily on first
 * use and keeps it in ds; closeConnection closes each connection it handed out; stop and destroy
 * close a driver-built pool and clear ds so the next open builds a fresh one. The five
 * configuration fields also define equality, so two managers with the same settings compare equal.
 */
package com.ralsalor.adapters.sql;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.database.api.DBType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.jndi.JndiObjectFactoryBean;

public class SQLConnectionManager extends ConnectionManager {
	private static RalsalorServerLogger logger = new RalsalorServerLogger(SQLConnectionManager.class, RalsalorLogger.MessagesBundles.CORE);
	
	private String driverClassName;
	private String url;
	private String username;
	private String password;
	private String jndiDatasource;
	
	/**
	 * Created on the first openConnection and reused; null again after stop on a driver-built
	 * pool.
	 */
	private DataSource ds ;


	/**
	 * Only a BasicDataSource is closed; a JNDI DataSource is left as it is and stays cached.
	 */
	public void stop() {
		// Close the pool created in driver mode; the next openConnection creates a new one.
		if (ds instanceof BasicDataSource) {
			BasicDataSource dataSource = (BasicDataSource) ds;
			// ds is cleared before close, so even if close throws, the next openConnection builds
			// a new pool instead of using the closed one.
			ds = null;
			try {
				dataSource.close();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void destroy() {
		stop();
	}

	public String getJndiDatasource() {
		return jndiDatasource;
	}
	
	/**
	 * A non-null JNDI name clears the driver settings set before it, so JNDI mode wins; driver
	 * settings set after this call are kept.
	 */
	public void setJndiDatasource(String jndiDatasource) {
		this.jndiDatasource = jndiDatasource;
		if (jndiDatasource != null) {
			driverClassName = null;
			url = null;
			username = null;
			password = null;
		}
	}
		
	public String getDriverClassName() {
		return driverClassName;
	}
	
	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof SQLConnectionManager)) {
			return false;
		}
		// Compares the same five fields, in the same order, that hashCode hashes, so equal
		// managers get equal hashes.
		Object thisState[] = { jndiDatasource,driverClassName, url, username, password };
		SQLConnectionManager that = (SQLConnectionManager)other;
		Object thatState[] = { that.jndiDatasource, that.driverClassName, that.url, that.username, that.password };
		
		return Arrays.equals(thisState, thatState);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { jndiDatasource, driverClassName, url, username, password });
	}

	@Override
	public List<ConnectivityEntry> getConnectivityDetails() {
		List<ConnectivityEntry> connectivity = new ArrayList<ConnectivityEntry>();
		if (jndiDatasource!= null){
			connectivity.add(new ConnectivityEntry("Type:", "SQL"));
			connectivity.add(new ConnectivityEntry("JNDI name:", jndiDatasource));
			
		}else{
			connectivity.add(new ConnectivityEntry("Type:", "SQL (Driver Manager Data Source)"));
			connectivity.add(new ConnectivityEntry("Connection URL:", url));
			connectivity.add(new ConnectivityEntry("Driver Class:", driverClassName));
			connectivity.add(new ConnectivityEntry("User Name:", username));
		}
		
		return connectivity;
	}

	@Override
	protected void closeConnection(Object connection, boolean connectAsActiveUser) {
		try {
			((Connection) connection).close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} 
	}

	@Override
	protected Object openConnection(boolean connectAsActiveUser) {
		
		ClassLoader requiredClassLoader = null;
		if (ds == null) {
			if (jndiDatasource!= null) {
				getDataSourceFromJndi();
			}
			else {
				BasicDataSource dataSource = new BasicDataSource();
				Class<?> driverClass;
				try {
					// The driver class is looked up in the platform's bundles; its class loader
					// becomes the thread context loader while the first connection is obtained. An
					// unknown class aborts with an unchecked exception before ds is set.
					driverClass = RalsalorBundles.getInstance().lookupClassInBundles(driverClassName);
					requiredClassLoader = driverClass.getClassLoader();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				dataSource.setDriverClassName(driverClassName);
				dataSource.setUrl(url);
				dataSource.setUsername(username);
				dataSource.setPassword(password);
				// When the URL matches a known database type with a validation query, the pool
				// tests each connection with that query before lending it.
				DBType dbType = DBType.findByUrl(url);
				if (dbType != null && dbType.validationQuery != null) {
					dataSource.setTestOnBorrow(true);
					dataSource.setValidationQuery(dbType.validationQuery);
				}
				ds = dataSource;
			}
		}
		Thread currentThread = null;
		ClassLoader previousClassLoader = null;
		try {
			// requiredClassLoader is non-null only on the call that built the pool; the finally
			// block restores the previous context loader.
			if (requiredClassLoader != null) {
				currentThread = Thread.currentThread();
				previousClassLoader = currentThread.getContextClassLoader();
				currentThread.setContextClassLoader(requiredClassLoader);
			}
			return ds.getConnection();
		} catch (SQLException e) {
			logger.error(e, "openConnection", Messages.logger.cannotConnectDatabase, e.getLocalizedMessage());
			throw new RuntimeException(e);
		}
		finally {
			if (requiredClassLoader != null) {
				currentThread.setContextClassLoader(previousClassLoader);
			}
		}
	}

	/**
	 * Tries Spring's JndiObjectFactoryBean first, then a plain InitialContext lookup; if both
	 * fail, the exception reports the first failure.
	 */
	private void getDataSourceFromJndi() {
		DataSource foundDs = null;
		try{	
			JndiObjectFactoryBean factory = new JndiObjectFactoryBean();
			factory.setJndiName(jndiDatasource);
			factory.afterPropertiesSet();
			foundDs = (DataSource)factory.getObject();
		}catch(NamingException e1){
			try{
				// Fall back to a plain JNDI lookup
				InitialContext ic = new InitialContext();
				foundDs = (DataSource)ic.lookup(jndiDatasource);
			}catch(NamingException e2){
				throw new RuntimeException("Datasource " + jndiDatasource + " not found in jndi", e1);
			}	
		}
		ds = foundDs;
	}
}
