/*
 * Connects to a grid described by the first "DataCache" service in the VCAP_SERVICES environment
 * variable and gives the base class one map per tenant. The connection is made in the constructor,
 * so a missing or incomplete binding makes construction fail with the IOException from
 * realConnect.
 */
package com.ralsalor.core.attrstore;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.websphere.objectgrid.ObjectMap;
import com.ibm.websphere.objectgrid.Session;
import com.ibm.websphere.objectgrid.UndefinedMapException;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class DataCacheAttributeStoreManager extends AbstractXSAttributeStoreManager {
  private static final RalsalorServerLogger logger = new RalsalorServerLogger(DataCacheAttributeStoreManager.class, RalsalorLogger.MessagesBundles.CORE);
  private static final int MAX_TIME_TO_LIVE = 60 * 60 * 24 * 7; // 1 week
  private static final String TIME_TO_LIVE_EVICTION_LOCKING = ".LAT.P";

  public DataCacheAttributeStoreManager() throws Exception {
    // try to connect
    connect();
  }

  @Override
  protected ObjectMap getMap(Session session, String tenantId) throws UndefinedMapException {
    // A null tenant uses the DEFAULT_TENANT map, while the base class still builds its key from
    // the text "null".
    if (tenantId == null) {
      tenantId = DEFAULT_TENANT;
    }
    ObjectMap map = session.getMap(tenantId + TIME_TO_LIVE_EVICTION_LOCKING);
    // The time to live is reset on every lookup, to 604800 seconds (7 days); the previous value is
    // used only for the log.
    int oldTTL = map.setTimeToLive(MAX_TIME_TO_LIVE);
    logger.debug("getMap", "map = " + map + ", old TTL = " + oldTTL);
    return map;
  }
  
  @Override
  public void connect() throws IOException {
    final String MN = "connect";
    logger.entering(MN);
    String username = null;
    String password = null;
    String endpoint = null;
    String gridName = null;
    Map<String, String> env = System.getenv();
    String vcap = env.get("VCAP_SERVICES");
    // the service definitions contain credentials, so only their presence is logged
    logger.debug(MN, "vcap is " + (vcap == null ? "null" : "set"));
    // Without VCAP_SERVICES the loop sees no names, all four values stay null and realConnect
    // throws for the null endpoint.
    JSONObject obj = vcap == null ? new JSONObject() : (JSONObject) JSON.parse(vcap);
    Set<String> names = obj.keySet();
    for (String name : names) {
      if (!name.startsWith("DataCache"))
        continue;
      JSONArray val = (JSONArray) obj.get(name);
      // Only the first instance listed under the first matching service name is used.
      JSONObject serviceAttr = (JSONObject) val.get(0);
      JSONObject credentials = (JSONObject) serviceAttr.get("credentials");
      username = (String) credentials.get("username");
      password = (String) credentials.get("password");
      endpoint = (String) credentials.get("catalogEndPoint");
      gridName = (String) credentials.get("gridName");

      break;
    }
    realConnect(endpoint, username, password, gridName);
    logger.exiting(MN);
  }

  public String getApplicationID() {
    String appID = null;
    Map<String, String> env = System.getenv();
    String vcap = env.get("VCAP_APPLICATION");
    if (vcap != null) {
      JSONObject obj;
      try {
        obj = (JSONObject) JSON.parse(vcap);
        appID = (String) obj.get("application_id");
        System.out.println("Application ID = " + appID);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return appID;
  }
}
