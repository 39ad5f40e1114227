/*
 * Persists addressable-device counts over JPA as one row per app entry, stamped with the report
 * time. Each row is persisted through doInTransaction with REQUIRED propagation. Queries run named
 * queries and turn result rows into a timestamp and count pair or into sorted per-app records.
 * Age-based deletion runs a named bulk statement in the same kind of transaction.
 */
package com.ralsalor.gadgets.bean.dao;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.bean.LicenseTermsAddressableDevice;
import com.ralsalor.gadgets.utils.AddressableDeviceRecord;
import com.ralsalor.server.database.api.JpaDaoHelper;

import java.security.PrivilegedAction;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.springframework.orm.jpa.support.JpaDaoSupport;

public class LicenseTermsAddressableDeviceDAOJpa extends JpaDaoSupport implements ILicenseTermsAddressableDeviceDAO {

  @Override
  public void store(List<LicenseTermsAddressableDevice> licenseTermsAddressableDevices, Timestamp timeStamp) {
    // An empty list writes nothing; the timestamp is not checked here and is set on every row
    // before validation.
    for (LicenseTermsAddressableDevice licenseTermsAddressableDevice : licenseTermsAddressableDevices)
    {
      licenseTermsAddressableDevice.getPk().setReportTime(timeStamp);
      store(licenseTermsAddressableDevice);
    }
  }

  private void store(final LicenseTermsAddressableDevice addressableDevice) {
    addressableDevice.validate();
    // Each row is persisted in its own call to doInTransaction with REQUIRED propagation.
    RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
      @Override
      public Void run() {
        getJpaTemplate().persist(addressableDevice);
        return null;
      }
    });
  }

  @Override
  public AbstractMap.SimpleEntry<java.sql.Timestamp, java.lang.Long> getMaxAddressableDeviceSince(Timestamp startDate)
  {
    List<Object[]> found = JpaDaoHelper.executeQuery(getJpaTemplate(), "LicenseTermsAddressableDevice.deviceCountByReportTime", startDate);
    Timestamp timeOfMax = null;
    Long max = 0L;
    // Rows are read as report time and count; only a strictly greater count replaces the maximum,
    // so rows 4, 9, 9 keep the first 9's time. With no row above 0 the result is a null time and
    // 0.
    for(Object[] r : found) {
      Long count = (Long)r[1];
      if (count > max) {
        max = count;
        System.out.println(r[0]);
        System.out.println("Of class " + r[0].getClass());
        timeOfMax = (Timestamp)(r[0]);
      }
    }
        return new AbstractMap.SimpleEntry<Timestamp, Long>(timeOfMax, max);
  }
  
  @Override
  public java.util.Vector<com.ralsalor.gadgets.utils.AddressableDeviceRecord> getMaxAddressableDevicePerApp(Timestamp startDate, Timestamp endDate)
  {
    List<Object[]> found = JpaDaoHelper.executeQuery(getJpaTemplate(), "LicenseTermsAddressableDevice.deviceMaxCountInPeriod", startDate, endDate);
    Vector<AddressableDeviceRecord> result = new Vector<AddressableDeviceRecord>();
    for(Object[] o : found) {
      // Each row holds app name, count and a numeric category code, which getTargetCategory
      // converts.
      AddressableDeviceRecord item = new AddressableDeviceRecord((String) o[0], LicenseTermsAddressableDevice.getTargetCategory((Integer) o[2]) , (Long)o[1]);
      result.add(item);
    }
    // Sorted by the record type's natural order.
    Collections.sort(result);
    return result;
  }

  @Override
  public void deleteOldRecords(final Timestamp olderThan) {
    RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Void>() {
      @Override
      public Void run() {
        // Bulk delete by named query with olderThan as its only argument, run inside a
        // REQUIRED-propagation transaction.
        JpaDaoHelper.bulkUpdate(getJpaTemplate(), "LicenseTermsAddressableDevice.deleteOldDevice", olderThan);
        return null;
      }
    });
  }

}
