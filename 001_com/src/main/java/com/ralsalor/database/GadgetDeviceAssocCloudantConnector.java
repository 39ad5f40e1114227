/*
 * Cloudant connector for gadget–device associations. It supports lookup, store, update, grouped
 * counts and device-centred queries; the remaining CloudantConnector operations throw
 * UnsupportedOperationException. A device query builds one search string from the given conditions
 * plus the inherited typeQuery, optionally OR-ed with the device document's _id, so a single query
 * can return both the device and its associations as raw JSON. queryIndex splits those results by
 * the mfpEntityType field, and deleteDeviceAndAssocs deletes the same result set in one bulk call.
 */
package com.ralsalor.database;

import com.cloudant.client.api.model.Response;
import com.google.gson.JsonObject;
import com.ralsalor.gadgets.bean.Device;
import com.ralsalor.gadgets.bean.GadgetDeviceAssociation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.lightcouch.DocumentConflictException;

public class GadgetDeviceAssocCloudantConnector extends CloudantConnector<com.ralsalor.gadgets.bean.GadgetDeviceAssociation> {
  
  public GadgetDeviceAssocCloudantConnector() {
    super(GadgetDeviceAssociation.class);
  }
  
  @Override
  public GadgetDeviceAssociation queryId(String id) {
    return super.queryId(id);
  }

  @Override
  public void store(GadgetDeviceAssociation element) throws DocumentConflictException {
    super.store(element);
  }

  @Override
  public List<GadgetDeviceAssociation> queryIndex(List<CloudantQueryIndexOperation> queryVals) {
    throw new UnsupportedOperationException("This method is not implemented for GadgetDeviceAssocCloudantConnector");
  }

  /**
   * This method does its own query operation. It marks the device and its associations as deleted in one bulk update.
   * 
   * @param deviceId
   */
  public void deleteDeviceAndAssocs(String deviceId) {
    List<CloudantQueryIndexOperation> gadgetQueryVals = new ArrayList<CloudantQueryIndexOperation>();
    // The device id is matched against both the association's and the device's device-id index
    // fields.
    gadgetQueryVals.add(new CloudantQueryIndexOperation(GadgetDeviceAssociation.IndexFields.DEVICE_ID.toString(), IndexOperator.EQUAL_STRING, deviceId));
    gadgetQueryVals.add(new CloudantQueryIndexOperation(Device.IndexFields.DEVICE_ID.toString(), IndexOperator.EQUAL_STRING, deviceId));
    // includeDevice is true, so the device document itself is fetched and deleted along with its
    // associations.
    List<JsonObject> objects = queryAssocsJson(gadgetQueryVals, deviceId, true);
    for (JsonObject elJson : objects) {
      // In a bulk request, CouchDB treats "_deleted": true as a deletion of that document.
      elJson.addProperty("_deleted", true);
    }
    List<Response> listRes = this.getDb().bulk(objects);
    // The whole batch has already been processed when errors are inspected, so a failure can leave
    // some documents deleted. All error texts are joined, for example "conflict conflict ", and
    // thrown together.
    boolean result = true;
    StringBuffer errorString = new StringBuffer();
    for (Response res : listRes) {
      if (res.getError() != null) {
        result = false;
        errorString.append(res.getError() + " ");
      }
    }
    if (!result) {
      throw new CloudantTransactionException("Delete devices and assocs failed: " + errorString.toString());
    }
  }

  @Override
  public void update(GadgetDeviceAssociation element) {
    super.update(element);
  }

  @Override
  public void delete(String id, String rev) {
    throw new UnsupportedOperationException("This method is not implemented for GadgetDeviceAssocCloudantConnector");
  }

  @Override
  public void delete(GadgetDeviceAssociation element) {
    throw new UnsupportedOperationException("This method is not implemented for GadgetDeviceAssocCloudantConnector");
  }

  @Override
  public void delete(List<CloudantQueryIndexOperation> queryVals) {
    throw new UnsupportedOperationException("This method is not implemented for GadgetDeviceAssocCloudantConnector");
  }

  @Override
  public void deleteBulkByIndex(List<CloudantQueryIndexOperation> queryVals) {
    throw new UnsupportedOperationException("This method is not implemented for GadgetDeviceAssocCloudantConnector");
  }

  @Override
  public Map<String, Long> queryIndexGroupedCount(List<CloudantQueryIndexOperation> queryVals, String groupField, boolean isNumber) {
    return super.queryIndexGroupedCount(queryVals, groupField, isNumber);
  }

  @Override
  public void createStatsOperationView(String field) {
    throw new UnsupportedOperationException("This method is not implemented for GadgetDeviceAssocCloudantConnector");
  }

  @Override
  public double queryStatsOperationView(StatsViewOps operation, String field) {
    throw new UnsupportedOperationException("This method is not implemented for GadgetDeviceAssocCloudantConnector");
  }

  @Override
  public void createDocOperationView(String field) {
    throw new UnsupportedOperationException("This method is not implemented for GadgetDeviceAssocCloudantConnector");
  }

  @Override
  public List<GadgetDeviceAssociation> queryDocOperationView(DocViewOps operation, String field) {
    throw new UnsupportedOperationException("This method is not implemented for GadgetDeviceAssocCloudantConnector");
  }

  /**
   * With the arguments used below this yields "(_id:<Device.buildId(deviceId)>)".
   */
  private static String deviceIdSearchIndexFormat = "(%s:%s)";

  protected String buildDeviceIdQueryString(String deviceId) {
    return String.format(deviceIdSearchIndexFormat, "_id", Device.buildId(deviceId));
  }

  /**
   * Appends typeQuery to the caller's list, which changes that list; passing the same list twice
   * adds it twice.
   */
  protected List<JsonObject> queryAssocsJson(List<CloudantQueryIndexOperation> gadgetQueryVals, String deviceId, boolean includeDevice) {
    gadgetQueryVals.add(typeQuery);
    String queryString = buildQueryString(gadgetQueryVals);
    if (includeDevice) {
      // The device clause is joined outside the built string, giving "<built conditions> OR
      // (_id:<device id>)".
      queryString += " OR " + buildDeviceIdQueryString(deviceId);
    }
    return queryAllResults(queryString);
  }

  public List<GadgetDeviceAssociation> queryIndex(List<CloudantQueryIndexOperation> gadgetQueryVals, String deviceId, boolean queryDevice) {
    List<JsonObject> queryResponses = queryAssocsJson(gadgetQueryVals, deviceId, queryDevice);
    List<GadgetDeviceAssociation> res = new ArrayList<GadgetDeviceAssociation>();
    // An empty result returns here, before the device check, so no exception is thrown when
    // nothing matches.
    if (queryResponses.isEmpty()) {
      // no results
      return res;
    }
    Device device = null;
    for (JsonObject queryResponse : queryResponses) {
      // A document whose type field equals "Device", ignoring case, becomes the device; every
      // other document is parsed as an association.
      if (queryResponse.get(CloudantDatabaseFactory.CLOUDANT_TYPE_FIELD).getAsString().equalsIgnoreCase(Device.class.getSimpleName())) {
        device = internalGson.fromJson(queryResponse, Device.class);
      } else {
        res.add(internalGson.fromJson(queryResponse, GadgetDeviceAssociation.class));
      }
    }

    // Only in device mode is a missing device an error; when associations are returned but no
    // device document is, the call throws. Each association then shares the same Device instance.
    if (queryDevice) {

      if (device == null) {
        throw new RuntimeException("No device with that id");
      }

      for (GadgetDeviceAssociation gda : res) {
        gda.setDevice(device);
      }
    }

    return res;
  }

  public List<GadgetDeviceAssociation> queryIndexNoDevice(List<CloudantQueryIndexOperation> gadgetQueryVals, String deviceId) {
    return queryIndex(gadgetQueryVals, deviceId, false);
  }

  public List<GadgetDeviceAssociation> queryIndexDeviceId(List<CloudantQueryIndexOperation> gadgetQueryVals, String deviceId) {
    return queryIndex(gadgetQueryVals, deviceId, true);
  }

  /**
   * This is a special query for the json query only
   * 
   * @param queryString
   * @return the matching documents as JSON objects
   */
  private List<JsonObject> queryAllResults(String queryString) {
    // query index will return our json data of devices and gadget device associations
    return (super.queryIndex(queryString, JsonObject.class));
  }


}
