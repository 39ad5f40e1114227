/*
 * Static helpers that own JCo client pools and repositories, keyed by adapter name. The first
 * getTechnicalConnection or getRepository call for a name creates the pool and its repository
 * under the class lock, and later calls reuse them. createUserConnection builds an unpooled client
 * from the adapter settings plus a user's credentials. validateUser uses such a client for a
 * connect and disconnect round trip.
 */
package com.ralsalor.adapters.sap;

import com.sap.mw.jco.JCO;
import com.sap.mw.jco.JCO.Client;
import com.sap.mw.jco.JCO.Pool;
import com.sap.mw.jco.JCO.PoolManager;
import com.sap.mw.jco.JCO.Repository;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SapConnector {
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
            SapConnector.class, RalsalorLogger.MessagesBundles.CORE);
	
	private static final String MAX_NUM_OF_CONNECTIONS = "ralsalor.sap.connectionPool.maxConnections";
	private static final String PASSWORD = "jco.client.passwd";
	private static final String LANGUAGE = "jco.client.lang";
	private static final String PROP_KEY_CLIENT = "jco.client.client";
	private static final String PROP_KEY_HOST_NAME = "jco.client.ashost";
	private static final String PROP_KEY_SYSTEM_NUMBER = "jco.client.sysnr";
	private static final String PROP_KEY_USER_NAME = "jco.client.user";
	/**
	 * Written only when a pool is created, so every pool made here has a repository under the same
	 * name.
	 */
	private static Map<String,Repository> repositories = new HashMap<String, Repository>();
	
	public static Client getTechnicalConnection(String adapterName, Properties properties) {
		createTechnicalConnectionPoolIfNecessary(adapterName, properties);
		return JCO.getClient(adapterName);
	}
	
	public static void releaseTechnicalConnection(Client connection) {
		JCO.releaseClient(connection);
	}
	
	public static Client createUserConnection(String username, String password, String language, Properties properties) {
		if (username == null) {
			throw new IllegalArgumentException("user name is null");
		}
		if (password == null) {
			throw new IllegalArgumentException("password is null");
		}
		if (language == null) {
			language = "";
		}

		// The adapter properties become defaults, so the user, password and language set here
		// override them without changing the shared object.
		Properties userProperties = new Properties(properties);
		userProperties.put(PROP_KEY_USER_NAME, username);
		userProperties.put(PASSWORD, password);
		userProperties.put(LANGUAGE, language);
		Client jCoClient = JCO.createClient(userProperties);

		return jCoClient;
	}

	public static synchronized Repository getRepository(String adapterName, Properties properties) {
		createTechnicalConnectionPoolIfNecessary(adapterName,properties);
		return repositories.get(adapterName);
	}

	public static boolean validateUser(String username, String password,
			String host, String client, String sysnr) {
		// Returns false when connecting throws a JCO.Exception, and true after a successful
		// connect and disconnect. A null user name or password still throws
		// IllegalArgumentException.
		try{
			Properties properties = new Properties();
			properties.put(PROP_KEY_HOST_NAME, host);
			properties.put(PROP_KEY_CLIENT,client);
			properties.put(PROP_KEY_SYSTEM_NUMBER,sysnr);
			Client jCoClient = createUserConnection(username,password,"",new Properties(properties)); 
			jCoClient.connect();
			jCoClient.disconnect();
		} catch(JCO.Exception e) {
			logger.debug(e, "validateUser","Invalid credentials"); // No I18N	
			if ("RFC_ERROR_LOGON_FAILURE".equals(e.getKey())) {
				return false;
			}
			return false;
		}
		return true;
	}
	
	private static synchronized void createTechnicalConnectionPoolIfNecessary(String adapterName, Properties properties) {
		PoolManager manager = JCO.getClientPoolManager();
		Pool pool = manager.getPool(adapterName); // check if the pool already exists
		if (pool == null) {
			// The max-connections property must hold an integer. A missing or non-numeric value
			// throws NumberFormatException, and then no pool is added.
			int maxNumOfConnections = Integer.parseInt(properties.getProperty(MAX_NUM_OF_CONNECTIONS));
			JCO.addClientPool(adapterName, maxNumOfConnections, properties);
			repositories.put(adapterName,new JCO.Repository(adapterName, adapterName));
		}
	}
	
}
