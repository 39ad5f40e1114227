package com.ralsalor.core.attrstore;

import com.ibm.json.java.JSONObject;
import com.ibm.websphere.objectgrid.ClientClusterContext;
import com.ibm.websphere.objectgrid.ConnectException;
import com.ibm.websphere.objectgrid.ObjectGrid;
import com.ibm.websphere.objectgrid.ObjectGridManager;
import com.ibm.websphere.objectgrid.ObjectGridManagerFactory;
import com.ibm.websphere.objectgrid.ObjectMap;
import com.ibm.websphere.objectgrid.Session;
import com.ibm.websphere.objectgrid.UndefinedMapException;
import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfigurationFactory;
import com.ibm.websphere.objectgrid.security.plugins.builtins.UserPasswordCredentialGenerator;
import com.ralsalor.common.constants.WlPlatformVersion;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public abstract class AbstractXSAttributeStoreManager implements IDistributedAttributeStoreManager {

  private static final RalsalorServerLogger logger = new RalsalorServerLogger(AbstractXSAttributeStoreManager.class, RalsalorLogger.MessagesBundles.CORE);
  protected ObjectGrid ivObjectGrid;
  protected final static String DEFAULT_TENANT = "defaultTenant";

  // fields names for JSON
  private static final String ATTRIBUTE_STORE_EXPIRATION_KEY = "expiration";
  private static final String CLOUDANT_ID = "_id";
  private static final String WL_VERSION_KEY = "wl-version";
  private static final String ATTRIBUTE_STORE_KEY = "AttributeStore";

  /**
   * get connection to the distributed data cache
   * @throws IOException
   */
  public abstract void connect() throws IOException;

  /**
   * save the attributes (null attributes mean that you want to delete them)
   * @param tenantId tenant context (single domain can be shared by more than one tenant)
   * @param consumerId application ID
   * @param clientId device id
   * @param newAttributes value
   * @param oldSerializedData previously stored serialized value, used to skip unchanged saves
   */
  @Override
  public void set(final String tenantId, final String consumerId, final String clientId, final AttributeStore newAttributes, final Object oldSerializedData)
      throws IOException {
    final String MN = "set";
    logger.debug(MN, "tenantId = " + tenantId + " consumerId = " + consumerId + " clientId = " + clientId + " data = " + newAttributes);
    Session session = null;
    try {
      session = ivObjectGrid.getSession();
      ObjectMap map = getMap(session, tenantId);
      String key = AttributeStoreUtils.getClientKey(tenantId, consumerId, clientId);
      long startTime = 0;
      if (logger.isDebugEnabled()) {
        startTime = System.currentTimeMillis();
      }
      if (newAttributes == null) { // user wants to remove the data from distributed cache
        Object oldAttribute = map.remove(key);
        if (logger.isDebugEnabled()) {
          long endTime = System.currentTimeMillis();
          logger.debug(MN, "Data on the key = " + key + " was removed, the operation took " + (endTime - startTime) + " msec, old Attributes = "
              + oldAttribute);
        }
      } else {
        String serialized = serializeAttributeStore(newAttributes, key);
        AttributeStore oldAttributes = deserializeAttributeStore(oldSerializedData);
        if (AttributeStoreUtils.compareAttributeStores(newAttributes, oldAttributes)) {
          // attributes not changed, not need to save
          logger.debug(MN, "Not saving because the data hasn't changed, key= " + key);
        } else {
          map.upsert(key, serialized); // save string representation of JSON object.
          if (logger.isDebugEnabled()) {
            long endTime = System.currentTimeMillis();
            logger.debug(MN, "The " + key + " was set to " + newAttributes + ", the operation took " + (endTime - startTime) + " msec");
          }
        }
      }
      // do not close the session!!!
    } catch (Exception e) {
      logger.debug(e, MN, e.getMessage());
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * get the attributes associated with this client
   * @param tenantId tenant context (single domain can be shared by more than one tenant)
   * @param consumerId application ID
   * @param clientId device id
   * @return attributes associated with this client, null if no attributes found
   * @throws IOException
   */
  @Override
  public AttributeStoreGetResult get(final String tenantId, final String consumerId, final String clientId) throws IOException {
    final String MN = "get";
    logger.debug(MN, "tenantId = " + tenantId + " consumerId = " + consumerId + " clientId = " + clientId);
    try {
      Session session = ivObjectGrid.getSession();
      ObjectMap map = getMap(session, tenantId);
      String key = AttributeStoreUtils.getClientKey(tenantId, consumerId, clientId);
      long startTime = 0;
      if (logger.isDebugEnabled()) {
        startTime = System.currentTimeMillis();
      }
      Object serializedValue = map.get(key);
      AttributeStore storedAttributes = null;
      try {
        storedAttributes = deserializeAttributeStore(serializedValue);
      } catch (Exception e) {
        // if an exception was encountered during deserialization,
        // e.g. missing JAR file in case the serialVersionUID changed,
        // then we need to delete the key
        map.remove(key);
        serializedValue = null;
        logger.debug(MN, "key " + key + " was deleted due to an error during deserialization: " + e.getMessage());
      }
      if (logger.isDebugEnabled()) {
        long endTime = System.currentTimeMillis();
        logger.debug(MN, "key = " + key + " value = " + storedAttributes + ", the operation took " + (endTime - startTime) + " msec");
      }
      // do not close the session!!!
      return new AttributeStoreGetResult(storedAttributes, serializedValue);
    } catch (Exception e) {
      logger.debug(e, MN, e.getMessage());
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * remove an individual tenant
   * @param tenantId a tenant to be removed
   */
  @Override
  public void destroyTenant(final String tenantId) throws IOException {
    final String MN = "destroyTenant";
    logger.debug(MN, "tenantId = " + tenantId);
    if (tenantId == null) {
      throw new IllegalArgumentException("tenant ID cannot be null");
    }
    try {
      Session session = ivObjectGrid.getSession();
      ObjectMap map = getMap(session, tenantId);
      logger.debug(MN, " destroy " + tenantId + " tenant, map = " + map);
      if (map != null) {
        map.clear();
      }
      // do not close the session!!!
    } catch (Exception e) {
      logger.debug(e, MN, e.getMessage());
      throw new IOException(e.getMessage(), e);
    }
  }

  protected abstract ObjectMap getMap(Session session, String tenantId) throws UndefinedMapException;

  protected void realConnect(final String endpoint, final String userName, final String password, final String gridName) throws IOException {
    final String MN = "realConnect";
    logger.debug(MN, "Endpoints = " + endpoint + ", Gridname = " + gridName);
    if (endpoint == null) {
      logger.error("connect", Messages.logger.dataCache_serviceIsNotBound, "endpoint == null");
      throw new IOException("endpoint == null");
    }
    if (gridName == null) {
      logger.error("connect", Messages.logger.dataCache_serviceIsNotBound, "gridName == null");
      throw new IOException("gridName == null");
    }

    long startTime = 0;
    if (logger.isDebugEnabled()) {
      startTime = System.currentTimeMillis();
    }
    ObjectGridManager ogm = ObjectGridManagerFactory.getObjectGridManager();
    ClientSecurityConfiguration csc = null;
    if (userName != null) {
      csc = ClientSecurityConfigurationFactory.getClientSecurityConfiguration();
      csc.setCredentialGenerator(new UserPasswordCredentialGenerator(userName, password));
      csc.setSecurityEnabled(true);
    }
    ClientClusterContext ccc;
    try {
      ccc = ogm.connect(endpoint, csc, null);
    } catch (ConnectException e) {
      logger.errorNoExternalization(e, MN, "error connecting to eXtremeScale grid");
      throw new IOException(e);
    }
    ivObjectGrid = ogm.getObjectGrid(ccc, gridName);
    if (logger.isDebugEnabled()) {
      long endTime = System.currentTimeMillis();
      logger.debug(MN, "the operation took " + (endTime - startTime) + " msec, ivObjectGrid = " + ivObjectGrid);
    }
    logger.exiting(MN);
  }

  /**
   * serialize a given AttributeStore
   * @param value
   *          the AttributeStore
   * @param key
   *          the client key stored as the document ID
   * @return a serialized value representing the AttributeStore
   * @throws IOException
   */
  public static String serializeAttributeStore(final AttributeStore value, final String key) throws IOException {
    ByteArrayInputStream bis = null;
    ObjectOutputStream os = null;
    try {
      JSONObject json = new JSONObject();
      json.put(CLOUDANT_ID, key);
      json.put(WL_VERSION_KEY, WlPlatformVersion.getInstance().getVersion().toString());
      json.put(ATTRIBUTE_STORE_EXPIRATION_KEY, value.getExpirationTime());
      byte[] byteArray = AttributeStoreUtils.serialize(value);
      json.put(ATTRIBUTE_STORE_KEY, Base64.encodeBase64String(byteArray));
      return json.toString();
    } finally {
      IOUtils.closeQuietly(bis);
      IOUtils.closeQuietly(os);
    }
  }

  /**
   * deserialize a AttributeStore from a serialized value
   * @param value
   *          the serialized value
   * @return the deserialized AttributeStore
   * @throws IOException
   * @throws ClassNotFoundException
   */
  public static AttributeStore deserializeAttributeStore(final Object value) throws IOException, ClassNotFoundException {
    ObjectInputStream oins = null;
    try {
      if (value == null) {
        return null;
      }
      JSONObject json = JSONObject.parse((String) value);
      String attrAsBased64 = (String) json.get(ATTRIBUTE_STORE_KEY);
      byte[] rawAttrStore = Base64.decodeBase64(attrAsBased64);
      AttributeStore result = AttributeStoreUtils.deSerialize(rawAttrStore);
      return result;
    } finally {
      IOUtils.closeQuietly(oins);
    }
  }
}
