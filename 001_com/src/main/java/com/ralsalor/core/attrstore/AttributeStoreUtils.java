/*
 * Builds the "tenant-consumer-client" keys shared by the store managers, splits such keys back
 * into their parts, Java-serializes AttributeStore objects to bytes and back, and decides whether
 * a new store differs from the stored one. The managers call compareAttributeStores before writing
 * so that unchanged data is not saved again.
 */
package com.ralsalor.core.attrstore;

import com.ralsalor.core.attrstore.db.AttributeStoreEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class AttributeStoreUtils {

  /**
   * The delimiter is also passed to String.split as a regular expression; "-" has no special
   * meaning there, so it matches literally.
   */
  static final String ATTR_STORE_KEY_DELIMITER = "-";

  /**
   * helper method for calculating client key
   */
  public static String getClientKey(final String tenantId, final String consumerId, final String clientId) {
    // Nulls are concatenated as the text "null", e.g. (null, "app", "dev") gives "null-app-dev",
    // and hyphens inside ids are not escaped.
    return tenantId + ATTR_STORE_KEY_DELIMITER + consumerId + ATTR_STORE_KEY_DELIMITER + clientId;
  }

  /**
   * Only the consumer and client ids are checked, and the client is checked first, so when both
   * are null the message names the client.
   */
  public static void checkArguments(final String tenantId, final String consumerId, final String clientId) {
    if (null == clientId) {
      throw new IllegalArgumentException("Client ID cannot be null");
    } else if (null == consumerId) {
      throw new IllegalArgumentException("Consumer ID cannot be null");
    }
    // null tenantId is OK, we will use SINGLE TENANT in this case.
  }

  /**
   * serialize a given object
   * @param store the object to serialize
   * @return serialized representation of the object
   * @throws IOException
   */
  public static byte[] serialize(final Object store) throws IOException {
    ByteArrayOutputStream baos = null;
    ObjectOutputStream oos = null;
    try {
      baos = new ByteArrayOutputStream();
      oos = new ObjectOutputStream(baos);
      oos.writeObject(store);
      return baos.toByteArray();
    } finally {
      IOUtils.closeQuietly(oos);
      IOUtils.closeQuietly(baos);
    }
  }

  /**
   * deserialize a serialized AttributeStore object
   * @param store
   *          the serialized AttributeStore
   * @return the AttributeStore
   * @throws IOException
   * @throws ClassNotFoundException
   */
  public static AttributeStore deSerialize(final byte[] store) throws IOException, ClassNotFoundException {
    ObjectInputStreamWithCache ois = null;
    AttributeStore attributeStore = null;
    try {
      ois = new ObjectInputStreamWithCache(new ByteArrayInputStream(store));
      // The cast throws ClassCastException when the bytes hold some other type, so callers only
      // get an AttributeStore or an exception.
      attributeStore = (AttributeStore) ois.readObject();
    } finally {
      IOUtils.closeQuietly(ois);
    }
    return attributeStore;
  }

  public static String getTenantIdByClientKey(final String clientKey) {
    String[] splitKey = clientKey.split(ATTR_STORE_KEY_DELIMITER);
    // Only a key that splits into exactly three parts yields a tenant: "t-app-dev" gives "t",
    // while "t-my-app-dev" gives null because the extra hyphen adds a part.
    if (splitKey.length == 3) {
      return splitKey[0];
    }
    return null;
  }

  /**
   * helper method for calculating the cloudant ID in format
   * AttributeStoreEntity-tenantId-consumerId-clientId
   */
  public static String getCloudantId(final String tenantId, final String consumerId, final String clientId) {
    return AttributeStoreEntity.class.getSimpleName() + ATTR_STORE_KEY_DELIMITER + getClientKey(tenantId, consumerId, clientId);
  }

  public static String getConsumerIdByClientKey(final String clientKey) {
    String[] splitKey = clientKey.split(ATTR_STORE_KEY_DELIMITER);
    // Counting from the end keeps a hyphen in the tenant id from shifting the result:
    // "my-t-app-dev" gives consumer "app" and, below, client "dev".
    if (splitKey.length >= 2) {
      return splitKey[splitKey.length - 2];
    }
    return null;
  }

  public static String getClientIdByClientKey(final String clientKey) {
    String[] splitKey = clientKey.split(ATTR_STORE_KEY_DELIMITER);
    if (splitKey.length >= 2) {
      return splitKey[splitKey.length - 1];
    }
    return null;
  }

  /**
   * check if 2 AttributeStore objects are equal
   * we have to serialize the underlying maps because AttributeData doesn't have suitable equals() method
   */
  public static boolean compareAttributeStores(AttributeStore newAttributeStore, AttributeStore oldAttributeStore) throws IOException {
    if (newAttributeStore == null || oldAttributeStore == null) {
      return areBothNull(newAttributeStore, oldAttributeStore);
    }
    // A new store with no session ID is always reported as changed, even when the old store has
    // none either.
    if (newAttributeStore.getSessionID() == null || !newAttributeStore.getSessionID().equals(oldAttributeStore.getSessionID())) {
      return false;  
    }
    
    if (!compareMaps(newAttributeStore.getCrossSessionData(), oldAttributeStore.getCrossSessionData())) {
      return false;
    }
    
    if (!compareMaps(newAttributeStore.getSessionData(), oldAttributeStore.getSessionData())) {
      return false;
    }
    return true;
  }

  public static boolean compareMaps(Map<String, AttributeData> firstMap, Map<String, AttributeData> secondMap) throws IOException {
    if (firstMap == null || secondMap == null) {
      return areBothNull(firstMap, secondMap);
    }
    if (firstMap.size() != secondMap.size()) {
      return false;
    }
    // The sizes already match, so each value of the first map is compared by serialized bytes with
    // the second map's value under the same key; a key missing from the second map is looked up as
    // null.
    for (Map.Entry<String, AttributeData> entry : firstMap.entrySet()) {
      String key = entry.getKey();
      AttributeData firstAttributeData = entry.getValue();
      AttributeData secondAttributeData = secondMap.get(key);
      byte[] array1 = AttributeStoreUtils.serialize(firstAttributeData);
      byte[] array2 = AttributeStoreUtils.serialize(secondAttributeData);
      boolean isEqual = Arrays.equals(array1, array2);
      if (!isEqual) {
        return false;
      }
    }
    return true;
  }

  public static boolean areBothNull(Object first, Object second) {
    if (first == null && second == null) {
      return true;
    }
    return false;
  }
}
