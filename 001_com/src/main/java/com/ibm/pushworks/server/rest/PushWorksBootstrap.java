/*
 * Starts and stops the push server inside a servlet container. On startup it loads a properties
 * file and takes database settings from it, or from the cloud environment when the file is empty.
 * It then builds a JPA entity manager factory, wires and initializes the push service, schedules
 * hourly notification cleanup and publishes the service as the "PushService" context attribute. On
 * shutdown it stops the cleanup executor before destroying the service.
 */
package com.ibm.pushworks.server.rest;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.common.DBType;
import com.ibm.pushworks.server.core.PushServiceImpl;
import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.NotificationCleanupTask;
import com.ibm.pushworks.server.notification.NotificationsSimulationManager;
import com.ralsalor.common.constants.Constants;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.util.ProjectLocal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class PushWorksBootstrap implements ServletContextListener {

	private static PushWorksLogger logger = new PushWorksLogger(PushWorksBootstrap.class,BaseLogger.MessagesBundles.CORE);
	private static final String CONFIGFILELOCATION = "/WEB-INF/conf/pwserver.properties";
	/**
	 * The name of the JPA persistence unit passed to Persistence.createEntityManagerFactory.
	 */
	public static String PERSISTENCE_UNIT = "PushWorksPU";
	/**
	 * Stays null if startup fails before creating it, which contextDestroyed checks.
	 */
	private PushService service = null;
	private ScheduledExecutorService notificationCleanupTask = null;

	public void contextInitialized(ServletContextEvent event){
		final String SOURCEMETHOD="contextInitialized()";
		logger.entering(SOURCEMETHOD);
		try {
			ServletContext context = event.getServletContext();
			InputStream in = context.getResourceAsStream(CONFIGFILELOCATION);
			// getResourceAsStream returns null when the file is absent, so startup stops here with
			// a clear message.
			if (in == null) {
				throw new PushWorksException("Unable to read configuration file " + CONFIGFILELOCATION);
			}
			
			Properties config = new Properties();
			try {
				config.load(in);
			} catch (IOException e) {
				throw new PushWorksException(e);
			} finally {
				// Close failures are ignored so they cannot replace a load error.
				try{
					in.close();
				} catch (Exception e){
				}
			}						
			
			Properties jpaConfig = null;
			// An empty file means no database was configured, so settings come from the
			// environment. Otherwise pw.db.type is mapped to a driver class and combined with the
			// file's url, username and password.
			if (config.isEmpty()){
				jpaConfig = getJpaConfig();
			} else {
				jpaConfig = createPushConfig(DBType.getDriver(config.getProperty("pw.db.type")),
						config.getProperty("pw.db.url"), config.getProperty("pw.db.username"),
						config.getProperty("pw.db.password"));
			}
			
			// Only getJpaConfig can yield null, which it does when VCAP_SERVICES is unset or
			// empty.
			if (jpaConfig == null){
				throw new RuntimeException("Push Server database configuration not found");
			}

			service = new PushServiceImpl();
			service.setConfigProperties(config);
			EntityManagerFactory entityManagerFactory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT, jpaConfig);
			service.setEntityManagerFactory(entityManagerFactory);
			// In simulation mode each platform's simulator stands in for its mediator.
			NotificationsSimulationManager simulationManager = new NotificationsSimulationManager();
			// parseBoolean yields false for a missing value, so simulation stays off unless
			// pw.simulationMode is "true" in any letter case.
			simulationManager.setSimulationMode(Boolean.parseBoolean(config.getProperty("pw.simulationMode")));
			service.setNotificationsSimulationManager(simulationManager);
			// the listener of the runtime's embedded push service (context path, platform version, thread context),
			// read with the runtime's project on this thread when the runtime started; only the Cloudant store needs it
			boolean projectLocalIsSetByMe = ProjectLocal.servletInit(context);
			// Boolean.TRUE.equals treats a missing attribute as false, which skips the listener
			// lookup.
			if (Boolean.TRUE.equals(context.getAttribute(Constants.SERVLET_INITIALIZED_ATTRIBUTE))) {
				service.setPushServiceListener(((PushServiceImpl) RssBrokerUtils.getBeanFactory().getBean(PushService.BEAN_ID)).getPushServiceListener());
			}
			// The finally block unsets the project even when init throws, so this container thread
			// does not keep it.
			try {
				service.init();
			} finally {
				if (projectLocalIsSetByMe) {
					ProjectLocal.unset();
				}
			}

			// Clean up notifications every hour
			notificationCleanupTask = Executors.newSingleThreadScheduledExecutor();
			// The first run starts at once and later runs follow every 3600 seconds; with a single
			// thread, runs never overlap.
			notificationCleanupTask.scheduleAtFixedRate(new NotificationCleanupTask(service), 0L, 3600L, TimeUnit.SECONDS);

			// Set only after init and scheduling succeed, so a failed start never publishes the
			// service.
			context.setAttribute("PushService", service);
			logger.info(SOURCEMETHOD, "logger.pushworksstarted");
			logger.exiting(SOURCEMETHOD);
		} catch (Exception e) {
			e.printStackTrace();
			if (logger != null){
				logger.error(e, "init()", "logger.initruntimeerror");
				logger.exiting(SOURCEMETHOD);
			}
			throw new RuntimeException("Failed during servlet initialization");
		}
	}

	public void contextDestroyed(ServletContextEvent event){
		// The executor stops first, so no cleanup run begins against a destroyed service;
		// shutdownNow also interrupts a run that is in progress.
		if (notificationCleanupTask != null){
			notificationCleanupTask.shutdownNow();
		}
		if (service != null){
			service.destroy();
		}
		if (logger != null){
			logger.info("contextDestroyed()", "logger.contextDestroyed");
		}else{
			logger.debug("contextDestroyed()","Logger was not initialized and PushWorks Context destroyed");
		}
	}
	
	/**
	 * Parses VCAP_SERVICES as a JSON object whose values are arrays of bound service instances, as
	 * the casts require.
	 */
	private Properties getJpaConfig() throws IOException {
		
		String services = System.getenv("VCAP_SERVICES");
		if (services == null || services.isEmpty()){
			return null;
		}
		
		String jdbcURL = null;
		JSONObject dbCredentials = null;
		JSONObject servicejson = (JSONObject)JSON.parse(services);
		JSONArray irds_VCAP = null, mySql_VCAP = null;
		// Keys are matched case-insensitively on "irds" or "mysql", and a later matching key
		// replaces an earlier one.
		for (Object key: servicejson.keySet()){
	        if (!(key instanceof String)){
	          continue;
	        }
	        if (((String)key).toLowerCase().contains("irds")) {
	          irds_VCAP = (JSONArray) servicejson.get(key);
	        }
	        if (((String)key).toLowerCase().contains("mysql")) {
	          mySql_VCAP = (JSONArray) servicejson.get(key);
	        }
		}
		if (irds_VCAP != null){
			dbCredentials = (JSONObject)((JSONObject)irds_VCAP.get(0)).get("credentials");
	        jdbcURL = "jdbc:db2://" + dbCredentials.get("host") + ":" +
	                dbCredentials.get("port") + "/" + dbCredentials.get("dbname");
            logger.debug("initialiseJPAForCloud", "JDBC url : " + jdbcURL);
            return createPushConfig("com.ibm.db2.jcc.DB2Driver", jdbcURL, dbCredentials.get("username").toString(),
            		dbCredentials.get("password").toString());
		} else if (mySql_VCAP != null){
			// The MySQL credentials hold the database name under "name", not "dbname".
			dbCredentials = (JSONObject)((JSONObject)mySql_VCAP.get(0)).get("credentials");
	        jdbcURL = "jdbc:mysql://" + dbCredentials.get("host") + ":" +
	                dbCredentials.get("port") + "/" + dbCredentials.get("name");
            logger.debug("initialiseJPAForCloud", "JDBC url : " + jdbcURL);
            return createPushConfig("com.mysql.jdbc.Driver", 
            		jdbcURL, dbCredentials.get("username").toString(),
            		dbCredentials.get("password").toString());
		} else{
			// With neither binding, it falls back to an embedded Derby database under the working
			// directory, created on first connect with an empty user and password.
			logger.debug("initialiseJPAForCloud", "Initialising hard coded url for NG environment");
			String currDir = new File(".").getCanonicalPath();
	        logger.debug("initForNG", "Current dir:"+currDir);
			logger.debug("initForNG", "no db init since its ng");
	        jdbcURL = "jdbc:derby:"+currDir+"\\db;create=true";
		    return createPushConfig("org.apache.derby.jdbc.EmbeddedDriver", 
		    		jdbcURL, "", "");
		}		
	}
	
	/**
	 * Builds the OpenJPA connection properties. buildSchema with ForeignKeys=true has OpenJPA
	 * create any missing tables and foreign keys at startup.
	 */
	private Properties createPushConfig(String driver, String url, String username, String password){
		Properties config = new Properties();
		config.setProperty("openjpa.ConnectionDriverName", driver);
		config.setProperty("openjpa.ConnectionURL", url );
		config.setProperty("openjpa.ConnectionUserName", username);
		config.setProperty("openjpa.ConnectionPassword", password);
		config.setProperty("openjpa.ConnectionFactoryProperties", "PrettyPrint=true, PrettyPrintLineLength=80, PrintParameters=true");
		config.setProperty("openjpa.jdbc.SynchronizeMappings", "buildSchema(ForeignKeys=true)");
		config.setProperty("openjpa.Log", "SQL=INFO,RUNTIME=INFO");
		return config;
	}
	
}
