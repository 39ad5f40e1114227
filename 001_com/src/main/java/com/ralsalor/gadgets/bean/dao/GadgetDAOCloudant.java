/*
 * Persists gadget-device associations as Cloudant documents through a connector that init creates,
 * so init must run before any other method because every call uses that field. A store first tries
 * an insert. If that insert raises a revision conflict or an IllegalArgumentException, it switches
 * to an update: it reads the existing document by the id built from device id and app name, copies
 * that document's id and revision onto the new object, and writes it. Status and last-access
 * updates read the current document, change one field and write it back. Connected-device counts
 * filter on status and, optionally, last-access time, and return app-name and count rows.
 */
package com.ralsalor.gadgets.bean.dao;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.DeviceApplicationStatus;
import com.ralsalor.core.Messages;
import com.ralsalor.database.CloudantConnector.CloudantQueryIndexOperation;
import com.ralsalor.database.CloudantConnector.IndexOperator;
import com.ralsalor.database.GadgetDeviceAssocCloudantConnector;
import com.ralsalor.database.InitializableDAO;
import com.ralsalor.gadgets.bean.GadgetDeviceAssociation;
import com.ralsalor.gadgets.bean.GadgetDeviceAssociation.IndexFields;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.lightcouch.DocumentConflictException;

public class GadgetDAOCloudant implements IGadgetDAO, InitializableDAO {

    public static final String BEAN_ID = "gadgetDAOCloudant";

    /**
     * Stays null until init runs; every data method dereferences it.
     */
    private GadgetDeviceAssocCloudantConnector gdaCloudantDao;

    private final static RalsalorServerLogger logger = new RalsalorServerLogger(
            GadgetDAOCloudant.class, RalsalorLogger.MessagesBundles.CORE);

    @Override
    public void init() {
        gdaCloudantDao = new GadgetDeviceAssocCloudantConnector();
    }
    @Override
    public void store(GadgetDeviceAssociation gda)
    {
        // Validation runs before any database call, so a rejected association reaches neither the
        // insert nor the update fallback.
        gda.validate();
        try {
            gdaCloudantDao.store(gda);
        }
        //we expect this case, we want to update
        catch (DocumentConflictException ex) {
            //we catch the explicit 409 and update
            GadgetDAOCloudant.this.updateGda(gda);
        }
        catch (IllegalArgumentException ex) {
            // An argument rejection from the insert is handled like the conflict, by updating the
            // stored document instead.
            GadgetDAOCloudant.this.updateGda(gda);
        }
    }

    @Override
    public List<GadgetDeviceAssociation> getGadgetAssociationsByDeviceId(String deviceId) {
        List<CloudantQueryIndexOperation> queryVals = new ArrayList<CloudantQueryIndexOperation>();
        // Single string-equality filter on the device id index field; the id is also passed
        // separately to the connector.
        queryVals.add(new CloudantQueryIndexOperation(IndexFields.DEVICE_ID.toString(), IndexOperator.EQUAL_STRING, deviceId));
        return gdaCloudantDao.queryIndexDeviceId(queryVals, deviceId);
    }

    /**
     * will return a single object
     */
    @Override
    public GadgetDeviceAssociation getGadgetAssociationByDeviceAndAppName(String deviceId, String appName) {
        // Direct lookup by document id, built from the device id and app name, so at most one
        // document matches; updateGda treats a null result as missing.
        return gdaCloudantDao.queryId(GadgetDeviceAssociation.buildCloudantId(deviceId, appName));
    }

    @Override
    public List<Object> getConnectedDeviceCount() {
        List<CloudantQueryIndexOperation> queryVals = new ArrayList<CloudantQueryIndexOperation>();
        // Only filter is STATUS equal to 0, compared as a number or boolean rather than as a
        // string.
        queryVals.add(new CloudantQueryIndexOperation(IndexFields.STATUS.toString(), IndexOperator.EQUAL_NUMBER_BOOLEAN, "0"));
        return getConnectedDeviceCount(queryVals);
    }

    @Override
    public List<Object> getConnectedDeviceCountAfter(Timestamp date) {
        List<CloudantQueryIndexOperation> queryVals = new ArrayList<CloudantQueryIndexOperation>();
        queryVals.add(new CloudantQueryIndexOperation(IndexFields.STATUS.toString(),IndexOperator.EQUAL_NUMBER_BOOLEAN, "0"));
        // Adds an inclusive lower bound on last-accessed time in epoch milliseconds, so a date of
        // 1000 ms matches documents whose time is 1000 or later.
        queryVals.add(new CloudantQueryIndexOperation(IndexFields.LAST_ACCESSED_TIME.toString(),IndexOperator.GREATER_THAN_EQUAL, Long.toString(date.getTime())));
        return getConnectedDeviceCount(queryVals);
    }

    @Override
    public void updateAssociationStatus(String appName, String deviceId, final DeviceApplicationStatus status) {
        // A null time means only the status is changed; a conflict here propagates to the caller.
        updateAssociation (appName, deviceId, status, null);
    }

    @Override
    public void updateLastAccessTime(String appName, String deviceId, final Timestamp lastAccessTime) {
        try {
            // On a conflict the whole read-modify-write is repeated once, so the second try reads
            // a fresh revision; a second conflict is only logged and the new time is dropped.
            updateAssociation (appName, deviceId, null, lastAccessTime);
        }
        catch (DocumentConflictException ex){
            // do again
            try {
                updateAssociation (appName, deviceId, null, lastAccessTime);
            }
            catch (DocumentConflictException innerEx){
                logger.warn("updateLastAccessTime", com.ralsalor.core.Messages.logger.gadgetLastAccessedUpdateConflict);
            }
        }
    }

    private List<Object> getConnectedDeviceCount(List<CloudantQueryIndexOperation> queryVals)
    {
        // Counts matching documents grouped by app name.
        Map<String,Long> resMap = gdaCloudantDao.queryIndexGroupedCount(queryVals, IndexFields.APP_NAME.toString(), false);
        List<Object> res = new ArrayList<Object>();
        for (Map.Entry<String, Long> resEntry: resMap.entrySet())
        {
            // Each row is a two-element array of app name and count, e.g. {"appA", 3L}, in the
            // map's iteration order.
            res.add(new Object[]{resEntry.getKey(),resEntry.getValue()});
        }
        return res;
    }


    private void updateAssociation (String appName, String deviceId, final DeviceApplicationStatus status, final Timestamp lastAccessTime)
    {


        // Reading first supplies the current revision, so the update fails with a conflict only if
        // another writer changed the document in between.
        GadgetDeviceAssociation gda = gdaCloudantDao.queryId(GadgetDeviceAssociation.buildCloudantId(deviceId, appName));
        // A null argument leaves that field as stored.
        if (status != null)
        {
            gda.setStatus(status);
        }

        if (lastAccessTime != null)
        {
            gda.setLastAccessedTime(lastAccessTime);

        }
        gdaCloudantDao.update(gda);
    }

    private void updateGda(GadgetDeviceAssociation gda)
    {
        //go fetch the record
        try {
            // Looks up the stored document by the new object's device id and app name.
            GadgetDeviceAssociation existed = getGadgetAssociationByDeviceAndAppName(gda.getPk().getDeviceId(), gda.getAppName());
            if ( existed == null)
                throw new RuntimeException("Can't update, missing GadgetDeviceAssociation with deviceId " +gda.getPk().getDeviceId() + "and name "+ gda.getAppName());
            gda.setId(existed.getId());
            // The update must carry the stored revision; without the matching revision Cloudant
            // rejects the write as a conflict.
            gda.setRev(existed.getRev());
            gdaCloudantDao.update(gda);
        }
        // a conflict happened while updating
        catch (DocumentConflictException ex){
            // The conflict is logged and swallowed, so store returns normally while the new data
            // stays unsaved.
            logger.warn("updateGda", com.ralsalor.core.Messages.logger.gadgetStoreConflict);
        }
    }

}
