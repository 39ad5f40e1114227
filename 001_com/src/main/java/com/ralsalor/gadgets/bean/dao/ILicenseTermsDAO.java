/*
 * Declares storage and retrieval of license-terms report entries: the latest entry, the one with
 * the highest active device count, all entries, and deletion by age.
 */
package com.ralsalor.gadgets.bean.dao;

import com.ralsalor.gadgets.bean.LicenseTerms;

import java.sql.Timestamp;
import java.util.List;

public interface ILicenseTermsDAO {
    final static String BEAN_ID = "licenseTermsDAO";

    void store(LicenseTerms licenseTerms);

    LicenseTerms getLatestReportEntry();

    LicenseTerms getHighestActiveDevicesEntry();

    List<LicenseTerms> getAllLicenseTermsEntries();

    void deleteOlderLicenseTermsEntries(Timestamp olderThan);
}
