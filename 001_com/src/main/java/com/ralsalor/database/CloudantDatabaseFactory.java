/*
 * Builds one Cloudant Database handle for the runtime, caches it, and gives it out. Credentials,
 * URL, name prefix and connection options come from RalsalorConfiguration. The no-argument
 * getOrCreateCloudantDatabase collects these settings and passes them to the six-argument
 * overload. That overload creates the client, derives the database name, installs the Gson
 * builder, opens the database with retries, and then writes the search-index design document. Both
 * overloads are synchronized and return the cached instance once it exists, so later calls ignore
 * their arguments. The static getCloudantDatabaseInstance reaches the factory bean through
 * RssBrokerUtils, and close shuts the client down.
 */
package com.ralsalor.database;

import com.cloudant.client.api.CloudantClient;
import com.cloudant.client.api.Database;
import com.cloudant.client.api.model.ConnectOptions;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.HttpsUtil;
import com.ralsalor.core.Messages;
import com.ralsalor.core.attrstore.db.AttributeStoreEntity;
import com.ralsalor.core.auth.entities.DateGsonAdapter;
import com.ralsalor.core.auth.entities.SsoEntity;
import com.ralsalor.core.auth.entities.TimeStampGsonAdapter;
import com.ralsalor.core.clustering.ClusterSingletonDetails;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.bean.Device;
import com.ralsalor.gadgets.bean.GadgetDeviceAssociation;
import com.ralsalor.gadgets.bean.LicenseTerms;
import com.ralsalor.gadgets.bean.UserPref;
import com.ralsalor.gadgets.bean.dao.LicenseTermsAddressableDeviceDAOCloudant;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.lightcouch.CouchDbException;
import org.lightcouch.Response;

public class CloudantDatabaseFactory {
    /**
     * Used only when mfp.db.cloudant.maxConnections is absent or empty.
     */
    private static final int DEFAULT_CLOUDANT_MAX_CONNECTIONS = 50;
    public static final String CLOUDANT_DATABASE_FACTORY_BEAN_ID = "cloudantDatabaseFactory";
    public static final String DB_NAME_SUFFIX = "runtime_db";
    private static final int MAX_ATTEMPTS = 5;
    
    /**
     * JSON field holding the entity type; createIndicesSet always indexes it, and connectors read
     * it to tell document kinds apart.
     */
    protected static final String CLOUDANT_TYPE_FIELD = "mfpEntityType";
    
    protected CloudantClient client;
    /**
     * Stays null until a database has been opened; because it is assigned only after getDatabase
     * succeeds, a failed attempt leaves it null and the next call retries from scratch.
     */
    private Database cloudantDatabaseInstance = null;
    public String dbName;
    protected final RalsalorServerLogger logger = new RalsalorServerLogger(CloudantDatabaseFactory.class, RalsalorLogger.MessagesBundles.CORE);

    /**
     * Override to retrieve value per extending class
     */
	protected String getPassword() {
		return RalsalorConfiguration.getInstance().getStringProperty("mfp.db.cloudant.password");
	}
	
	/**
     * Override to retrieve value per extending class
     */
	protected String getUser() {
		return RalsalorConfiguration.getInstance().getStringProperty("mfp.db.cloudant.username");
	}	

    public synchronized Database getOrCreateCloudantDatabase() {
    	if (cloudantDatabaseInstance != null) {
    		return cloudantDatabaseInstance;
    	}
        String user = getUser();
        String password = getPassword();
        String url = getPropertyIfExist("mfp.db.cloudant.url");
        ConnectOptions options = getConnectionOptions();
        // substring(1) drops the first character of the lowercased context path, so "/MyApp"
        // becomes the project name "myapp".
        return getOrCreateCloudantDatabase(user, password, url, RalsalorConfiguration.getInstance().getContextPath().toLowerCase().substring(1), getPropertyIfExist("mfp.db.cloudant.dbNamePrefix"), options);
    }

    public synchronized Database getOrCreateCloudantDatabase(String user, String password, String url, String projectName, String prefix, ConnectOptions options) {
    	
    	if (cloudantDatabaseInstance != null) {
    	  return cloudantDatabaseInstance;
    	}

        try {
          if(options != null) {
            // When no URL is configured, the user name is passed in the URL/account position.
            client = new CloudantClient(url != null ? url : user, user, password, options);
          } else {
            client = new CloudantClient(url != null ? url : user, user, password);            
          }
        } catch (CouchDbException e) {
            logger.error(e, "getOrCreateCloudantDatabase", Messages.logger.cloudant_connection_error, e.getMessage());
            throw e;
        }
        // Example: project "myapp" with prefix "dev" gives "dev_myapp_runtime_db"; without a
        // prefix it gives "myapp_runtime_db".
        dbName = projectName + "_" + DB_NAME_SUFFIX;
        if (prefix != null) {
          dbName = prefix + "_" + dbName;
        }
        // Must be set before any document is read or written, so that the date adapters and the
        // CloudantExclude filter apply to every entity.
        client.setGsonBuilder(createGsonBuilder());

        // The instance is assigned before createIndices runs because doCreateIndices reads
        // cloudantDatabaseInstance.
        cloudantDatabaseInstance = getDatabase(dbName);
        createIndices(createIndicesSet());
        
        return cloudantDatabaseInstance;

    }

    /**
     * Opens the database, creating it if absent, with up to MAX_ATTEMPTS tries and a one-second
     * pause between them. The fifth failure is wrapped in a RuntimeException; an interrupt during
     * the pause restores the interrupt flag and aborts at once.
     */
    private Database getDatabase(String name) {
      Database res = null;

      for (int attempt = 1; attempt <= MAX_ATTEMPTS; ++attempt) {
        try {
          res = client.database(name, true);
          break;
        } catch (CouchDbException e) {
          if (attempt == MAX_ATTEMPTS) {
            throw new RuntimeException("Unable to access or create Cloudant database '" + name + "'.", e);
          }
          try {
            Thread.sleep(1000);
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Unable to access or create Cloudant database '" + name + "'.", e);
          }
        }
      }
      return res;      
    }


    /**
     * The client exists only after getOrCreateCloudantDatabase has run, so this depends on a prior
     * call.
     */
    public void close() {
        client.shutdown();
    }

    public static Database getCloudantDatabaseInstance() {
        return ((CloudantDatabaseFactory) RssBrokerUtils.getBeanFactory().getBean(CLOUDANT_DATABASE_FACTORY_BEAN_ID)).getOrCreateCloudantDatabase();
    }

    /**
     * Maps both an empty value and an IllegalArgumentException from the configuration to null, so
     * callers need to check only for null.
     */
    private String getPropertyIfExist(String property) {
    	try {    		
        String prop = RalsalorConfiguration.getInstance().getStringPropertySuppressEmptyWarning(property);        
        return prop.isEmpty() ? null : prop;
    	}catch (IllegalArgumentException e) {
			return null;
		}
    }
    
    /**
     * Numeric properties go through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException here.
     */
    private ConnectOptions getConnectionOptions() {
    	ConnectOptions options = new ConnectOptions();
    	String value = getPropertyIfExist("mfp.db.cloudant.socketTimeout");
    	if (value != null) {
    		options.setSocketTimeout(Integer.parseInt(value));
    	}
    	value = getPropertyIfExist("mfp.db.cloudant.connectTimeout");
    	if (value != null) {
    		options.setConnectionTimeout(Integer.parseInt(value));
    	}    	    	    	
    	value = getPropertyIfExist("mfp.db.cloudant.maxConnections"); 
    	if (value != null) {
    		options.setMaxConnections(Integer.parseInt(value));    		
    	} else {
    		options.setMaxConnections(DEFAULT_CLOUDANT_MAX_CONNECTIONS);
    	}
    	value = getPropertyIfExist("mfp.db.cloudant.ssl.authentication");
    	// Only "true" or "false", in any case, changes the flag: "false" disables SSL
    	// authentication, and any other value keeps the ConnectOptions default.
    	if (value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
    		options.setSSLAuthenticationDisabled(value.equalsIgnoreCase("false"));    		
    	}
    	// While authentication stays enabled, a socket factory is built from the optional
    	// ssl.configuration value, which may be null.
    	if (!options.isSSLAuthenticationDisabled()) {
    		value = getPropertyIfExist("mfp.db.cloudant.ssl.configuration");
    		options.setAuthenticatedModeSSLSocketFactory(HttpsUtil.getNormalSSLFactory(value));
    	}
    	value = getPropertyIfExist("mfp.db.cloudant.proxyHost");
    	if (value != null) {
    		options.setProxyHost(value);
    	}
    	value = getPropertyIfExist("mfp.db.cloudant.proxyPort");        	
    	if (value != null) {
    		options.setProxyPort(Integer.parseInt(value));
    	}
    	return options;
    }
    
    /**
     * Builds the JavaScript source of a search-index function. It always indexes doc._id under
     * "default" with facets. Each field is indexed when it is truthy or is exactly "", false or 0,
     * so those falsy values are still searchable while missing or null fields are skipped. For
     * "mfpEntityType" the loop emits if ((doc.mfpEntityType) || (doc.mfpEntityType==="") ||
     * ...){index("mfpEntityType", doc.mfpEntityType);}. The keyword analyzer keeps each value as a
     * single token.
     */
    protected JsonObject buildIndexObject(Set<String>indexFields) {
    	StringBuilder sb = new StringBuilder();    	
		sb.append("function(doc){");
	    sb.append("index(\"default\", doc._id, {\"facet\": true});");
    	for (String index : indexFields) {
	    	sb.append("if ((doc.");
	    	sb.append(index);
	    	sb.append(") || (doc.");
	    	sb.append(index);
	    	sb.append("===\"\") || (doc.");
	    	sb.append(index);
	    	sb.append("===false) || (doc.");
	    	sb.append(index);
	    	sb.append("===0)){");
		    	sb.append("index(\"");
		    	sb.append(index);	    	
		    sb.append("\", doc.");
		    sb.append(index);
		    sb.append(");");
	    	sb.append("}");	    	
		}
	    sb.append("}");
	    JsonObject res = new JsonObject();
	    res.addProperty("index", sb.toString());
	    res.addProperty("analyzer", "keyword");
	    return res;
	}
    
    /**
     * Creates index design doc.
     * Considers the exception that may be thrown when the design document already exists.
     */
    protected void createIndices(Set<String> indexFileds) {
    	try {
           doCreateIndices(indexFileds);
        } catch (CouchDbException e) {
            logger.debug("createIndices", "createMapReduceDesignDoc", "Cannot create index design doc: " + e.getMessage());
	        //Ignore conflicts (meaning doc already exist), throw any other exception
	        if (e.getMessage().contains("Conflict")) {
	            logger.debug("createIndices", "Design doc was already created, continuing.");
	        } else {
	            throw e;
	        }
        }
    }
    
    /**
     * Writes a single design document, _design/dao_index_design_doc, containing one index named
     * "typeIndex". An error in the response becomes a RuntimeException rather than a
     * CouchDbException, so createIndices does not swallow it.
     */
    private void doCreateIndices(Set<String> indexFields) {
    	DesignDocumentMfp dd = new DesignDocumentMfp();
        JsonObject indexesObject = new JsonObject();    	
        JsonObject indexObject = buildIndexObject(indexFields);    	    	    	
        indexesObject.add("typeIndex", indexObject);    	
        dd.setIndexes(indexesObject);
        dd.setId("_design/dao_index_design_doc");
        Response res = cloudantDatabaseInstance.design().synchronizeWithDb(dd);
        if (res.getError() != null) {            
            throw new RuntimeException("Index creation failed with error " + res.getError());
        }
    }

    //collect all the fields that we need to index:
    //Fields to be indexes are Cloudant JSON fields, so: 
    //name of the java fields for the GSON to map it back to the java class
    protected Set<String> createIndicesSet() {
    	// A set, so a field name that several entities index appears only once in the generated
    	// function.
    	Set<String> indices = new HashSet<String>();
    	indices.add(CLOUDANT_TYPE_FIELD);
    	indices.addAll(UserPref.getIndexFields());
    	indices.addAll(LicenseTerms.getIndexFields());
    	indices.addAll(SsoEntity.getIndexFields());
    	indices.addAll(LicenseTermsAddressableDeviceDAOCloudant.getIndexFields());
    	indices.addAll(ClusterSingletonDetails.getIndexFields());
    	indices.addAll(GadgetDeviceAssociation.getIndexFields());
    	indices.addAll(Device.getIndexFields());
    	indices.addAll(AttributeStoreEntity.getIndexFields());
    	
    	return indices;
    }
    
    
    /**
     * Returns a new builder on each call. Date and Timestamp values go through the entity
     * adapters, and any field annotated with CloudantExclude is skipped in both directions.
     */
    public static GsonBuilder createGsonBuilder() {
        GsonBuilder cloudantGsonBuilder = new GsonBuilder();

        cloudantGsonBuilder.registerTypeAdapter(Date.class, new DateGsonAdapter());
        cloudantGsonBuilder.registerTypeAdapter(Timestamp.class, new TimeStampGsonAdapter());
        cloudantGsonBuilder.setExclusionStrategies(new ExclusionStrategy() {

            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }

            public boolean shouldSkipField(FieldAttributes f) {
                if (f.getAnnotation(CloudantExclude.class) != null) {
                    return true;
                }
                return false;
            }

        });

        return cloudantGsonBuilder;
    }    
    
}
