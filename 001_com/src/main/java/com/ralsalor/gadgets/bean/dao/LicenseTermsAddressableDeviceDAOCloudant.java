/*
 * Stores addressable-device counts in Cloudant as one document per report time, each holding a
 * list of per-app records. It answers per-app maximum queries over a time window by scanning the
 * documents in that window. init must run after the factory is injected: it creates the connector
 * for the entity class and a view on reportTime, and every store, query and delete uses that
 * connector. getMaxAddressableDeviceSince throws UnsupportedOperationException in this
 * implementation.
 */
package com.ralsalor.gadgets.bean.dao;

import com.ralsalor.common.constants.WlPlatformVersion;
import com.ralsalor.database.CloudantConnector;
import com.ralsalor.database.CloudantConnector.CloudantQueryIndexOperation;
import com.ralsalor.database.CloudantConnector.IndexOperator;
import com.ralsalor.database.CloudantConnectorFactory;
import com.ralsalor.database.InitializableDAO;
import com.ralsalor.gadgets.bean.LicenseTermsAddressableDevice;
import com.ralsalor.gadgets.utils.AddressableDeviceRecord;

import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;

public class LicenseTermsAddressableDeviceDAOCloudant implements ILicenseTermsAddressableDeviceDAO, InitializableDAO {

    /**
     * Used both as the view name created in init and as the field in every range filter; it
     * matches the enum constant name.
     */
    private static final String REPORT_TIME_INDEX = "reportTime";
    private CloudantConnector<LicenseTermsAddressableDeviceCloudantEntity> cloudantConnector;

    @Autowired
    private CloudantConnectorFactory factory;

    /**
     * Constant names serve as index field names; getIndexFields returns them in declaration order,
     * a single entry here.
     */
    public static enum IndexFields {
        reportTime;
        public static List<String> getIndexFields() {
            List<String> list = new ArrayList<String>();
            for (IndexFields field : IndexFields.values()) {
                list.add(field.name());
            }
            return list;
        }
    }

    public static List<String> getIndexFields() {
        return IndexFields.getIndexFields();
    }

    @Override
    public void init() {
        cloudantConnector = factory.createCloudantConnector(LicenseTermsAddressableDeviceCloudantEntity.class);
        // Creates the view that the range filters in getMaxAddressableDevicePerApp and
        // deleteOldRecords query.
        cloudantConnector.createDocOperationView(REPORT_TIME_INDEX);
    }

    @Override
    public void store(List<LicenseTermsAddressableDevice> licenseTermsAddressableDevices, Timestamp timeStamp) {
        // The empty check comes before the timestamp check, so an empty list with a null timestamp
        // returns without error.
        if (licenseTermsAddressableDevices.isEmpty())
            return;
        if (timeStamp == null)
            throw new IllegalArgumentException("Timestamp cannot be null");
        // One document holds the whole batch, so a report time maps to a single stored entity.
        LicenseTermsAddressableDeviceCloudantEntity entity = new LicenseTermsAddressableDeviceCloudantEntity(timeStamp);
        for (LicenseTermsAddressableDevice ltad : licenseTermsAddressableDevices) {
            // The report time is written onto each caller's object before validate, so validation
            // sees it; the objects passed in are changed.
            ltad.getPk().setReportTime(timeStamp);
            ltad.validate();
            // Each record keeps app name, category and count; the report time is stored once on
            // the enclosing document.
            AddressableDeviceRecord info = new AddressableDeviceRecord(ltad.getAppName(), ltad.getTargetCategory(), ltad.getDeviceCount());
            entity.getAddressableDeviceRecords().add(info);
        }
        cloudantConnector.store(entity);
    }

    @Override
    public AbstractMap.SimpleEntry<java.sql.Timestamp, java.lang.Long> getMaxAddressableDeviceSince(Timestamp startDate) {
        throw new UnsupportedOperationException();
    }

    @Override
    public java.util.Vector<com.ralsalor.gadgets.utils.AddressableDeviceRecord> getMaxAddressableDevicePerApp(Timestamp startDate, Timestamp endDate) {
        List<CloudantQueryIndexOperation> query = new ArrayList<CloudantQueryIndexOperation>();
        // Both bounds are exclusive and given in epoch milliseconds: start 1000 and end 2000 match
        // report times 1001 to 1999.
        query.add(new CloudantQueryIndexOperation(REPORT_TIME_INDEX, IndexOperator.LESS_THAN, String.valueOf(endDate.getTime())));
        query.add(new CloudantQueryIndexOperation(REPORT_TIME_INDEX, IndexOperator.GREATER_THAN, String.valueOf(startDate.getTime())));
        List<LicenseTermsAddressableDeviceCloudantEntity> cloudantResult = cloudantConnector.queryIndex(query);
        Map<String, AddressableDeviceRecord> map = new HashMap<String, AddressableDeviceRecord>();
        for (LicenseTermsAddressableDeviceCloudantEntity licenseTermsAddressableDeviceCloudantEntity : cloudantResult) {
            // Null results are skipped.
            if (licenseTermsAddressableDeviceCloudantEntity == null)
                continue;
            updateMap(licenseTermsAddressableDeviceCloudantEntity, map);
        }
        Vector<AddressableDeviceRecord> vec = new Vector<AddressableDeviceRecord>();
        // The result follows HashMap iteration order and is not sorted.
        vec.addAll(map.values());
        return vec;
    }

    /**
     * Keeps, for each app name, the record with the highest count. The key is the app name alone,
     * so records of one app with different categories compete. Because the comparison is strict,
     * ties keep the first record seen: counts 5, 7, 7 keep the first 7.
     */
    private void updateMap(LicenseTermsAddressableDeviceCloudantEntity licenseTermsAddressableDeviceCloudantEntity, Map<String, AddressableDeviceRecord> map) {
        for (AddressableDeviceRecord addressableDeviceRecord : licenseTermsAddressableDeviceCloudantEntity.getAddressableDeviceRecords()) {
            if (addressableDeviceRecord == null)
                continue;
            String appName = addressableDeviceRecord.getAppName();
            AddressableDeviceRecord mapAddressableDeviceRecord = map.get(appName);
            if (mapAddressableDeviceRecord == null) {
                map.put(appName, addressableDeviceRecord);
                continue;
            }
            if (addressableDeviceRecord.getCount() > mapAddressableDeviceRecord.getCount()) {
                map.put(appName, addressableDeviceRecord);
            }
        }
    }

    @Override
    public void deleteOldRecords(Timestamp olderThan) {
        List<CloudantQueryIndexOperation> query = new ArrayList<CloudantQueryIndexOperation>();
        // Adding 1 turns the exclusive less-than into an inclusive bound: olderThan 5000 gives the
        // filter below 5001, which deletes a report at 5000.
        query.add(new CloudantQueryIndexOperation(REPORT_TIME_INDEX, IndexOperator.LESS_THAN, String.valueOf(
                olderThan.getTime() + 1)));
        cloudantConnector.deleteBulkByIndex(query);
    }

    /**
     * The serialized form of one report: _id and _rev carry the Cloudant document id and revision,
     * and the platform version and type name are stamped when an instance is created.
     */
    public class LicenseTermsAddressableDeviceCloudantEntity {

        private Timestamp reportTime;

        private List<AddressableDeviceRecord> addressableDeviceRecords;
        private String _id;
        private String _rev;
        private String wlPlatformVersion = WlPlatformVersion.getInstance().getVersion().toString();
        private String mfpEntityType = LicenseTermsAddressableDeviceCloudantEntity.class.getSimpleName();

        /**
         * Leaves the record list null until setAddressableDeviceRecords is called.
         */
        public LicenseTermsAddressableDeviceCloudantEntity() {}

        public LicenseTermsAddressableDeviceCloudantEntity(Timestamp reportTime) {
            setReportTime(reportTime);
            // Starts with an empty list that store fills before writing.
            addressableDeviceRecords = new ArrayList<AddressableDeviceRecord>();
        }

        /**
         * @param reportTime
         *            the reportTime to set
         */
        public void setReportTime(Timestamp reportTime) {
            this.reportTime = reportTime;
        }

        /**
         * @return the reportTime
         */
        public Timestamp getReportTime() {
            return reportTime;
        }

        /**
         * @param info
         *            the addressableDeviceRecords to set
         */
        public void setAddressableDeviceRecords(List<AddressableDeviceRecord> info) {
            this.addressableDeviceRecords = info;
        }

        /**
         * @return the addressableDeviceRecords
         */
        public List<AddressableDeviceRecord> getAddressableDeviceRecords() {
            return addressableDeviceRecords;
        }
    }

}
