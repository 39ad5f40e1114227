/*
 * Keeps license report entries in Cloudant through a connector built in init, which also creates
 * views on the report time and active devices fields. The latest and the highest entries come from
 * the maximum of those views. Listing runs an index query with no conditions, and pruning
 * bulk-deletes on a less-than condition on report time. init must run before any other method,
 * because every method uses the connector it sets.
 */
package com.ralsalor.gadgets.bean.dao;

import com.ralsalor.database.CloudantConnector;
import com.ralsalor.database.CloudantConnector.CloudantQueryIndexOperation;
import com.ralsalor.database.CloudantConnector.DocViewOps;
import com.ralsalor.database.CloudantConnector.IndexOperator;
import com.ralsalor.database.CloudantConnectorFactory;
import com.ralsalor.database.InitializableDAO;
import com.ralsalor.gadgets.bean.LicenseTerms;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cloudant variant: one document per report entry. Documents have no generated id, so the latest
 * entry is the one with the latest report time.
 */
public class LicenseTermsDAOCloudant implements ILicenseTermsDAO, InitializableDAO {

	/**
	 * The view and index field names are taken from LicenseTerms.IndexFields, so they follow the
	 * entity's own declaration.
	 */
	private static final String REPORT_TIME_INDEX = LicenseTerms.IndexFields.reportTime.name();
	private static final String ACTIVE_DEVICES_INDEX = LicenseTerms.IndexFields.activeDevices.name();

	private CloudantConnector<LicenseTerms> cloudantConnector;

	@Autowired
	private CloudantConnectorFactory factory;

	@Override
	public void init() {
		cloudantConnector = factory.createCloudantConnector(LicenseTerms.class);
		cloudantConnector.createDocOperationView(REPORT_TIME_INDEX);
		cloudantConnector.createDocOperationView(ACTIVE_DEVICES_INDEX);
	}

	@Override
	public void store(LicenseTerms licenseTerms) {
		cloudantConnector.store(licenseTerms);
	}

	@Override
	public LicenseTerms getLatestReportEntry() {
		List<LicenseTerms> entries = cloudantConnector.queryDocOperationView(DocViewOps.MAX, REPORT_TIME_INDEX);
		// An empty store gives null here, unlike getHighestActiveDevicesEntry.
		return entries.isEmpty() ? null : entries.get(0);
	}

	@Override
	public LicenseTerms getHighestActiveDevicesEntry() {
		// As in the JPA variant, no entry at all throws IndexOutOfBoundsException.
		return cloudantConnector.queryDocOperationView(DocViewOps.MAX, ACTIVE_DEVICES_INDEX).get(0);
	}

	@Override
	public List<LicenseTerms> getAllLicenseTermsEntries() {
		// An empty condition list puts no filter on the query, so every entry of this type is
		// returned.
		return cloudantConnector.queryIndex(new ArrayList<CloudantQueryIndexOperation>());
	}

	@Override
	public void deleteOlderLicenseTermsEntries(Timestamp olderThan) {
		List<CloudantQueryIndexOperation> query = new ArrayList<CloudantQueryIndexOperation>();
		// Report time is compared as its millisecond value in string form; for example, a
		// Timestamp 1000 ms after the epoch becomes "1000".
		query.add(new CloudantQueryIndexOperation(REPORT_TIME_INDEX, IndexOperator.LESS_THAN, String.valueOf(olderThan.getTime())));
		cloudantConnector.deleteBulkByIndex(query);
	}
}
