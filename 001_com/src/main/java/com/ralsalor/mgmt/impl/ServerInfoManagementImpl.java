/*
 * Builds the server information and license tracking reports from configuration and from platform
 * usage data. getServerInfo computes the configuration-derived fields once per instance and caches
 * them. It rebuilds the license terms summary on every call. getLicenseTrackerAsCSV puts together
 * a multi-section CSV text: per-application device counts, decommission settings, the peak device
 * count, the history of license entries, and the monthly maximum of addressable devices per
 * application for the current month and the twelve before it. Both reports share
 * getLicenseTermsSummary, which in turn uses getAddressableDeviceMetrics to total this month's
 * devices by target category.
 */
package com.ralsalor.mgmt.impl;

import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.applications.bean.RalsalorApplicationRuntime;
import com.ralsalor.common.constants.WlPlatformVersion;
import com.ralsalor.common.server.jmx.api.ServerInfoManagement;
import com.ralsalor.common.type.LicenseTermsModel;
import com.ralsalor.common.type.ServerRuntimeInfo;
import com.ralsalor.common.type.TargetCategory;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.bean.LicenseTerms;
import com.ralsalor.gadgets.utils.AddressableDeviceRecord;
import com.ralsalor.integration.services.api.PlatformUsageService;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ServerInfoManagementImpl implements ServerInfoManagement {

    /**
     * Built lazily by the first getServerInfo call and reused afterwards; only its license summary
     * is replaced on later calls.
     */
    private ServerRuntimeInfo cachedInfo = null;
    /**
     * Set from outside through setRuntimeName. Only the value set before the first getServerInfo
     * call ends up in the cached info.
     */
    private String runtimeName = null;
    
    /**
     * Configuration key for the analytics console URL; getAnalyticsConsolePath falls back to
     * "undefined" when it is missing.
     */
    protected final static String ANALYTICS_CONSOLE_URL = "wl.analytics.console.url";
    
    /**
     * Collects the latest license report, the addressable device counts by category and the
     * decommissioning settings into one model.
     */
    private LicenseTermsModel getLicenseTermsSummary() {
        PlatformUsageService service = Services.getPlatformUsageService();

        LicenseTerms lastReport = service.getLatestReportEntry();

        EnumMap<TargetCategory, Long> addressableDeviceCounts = getAddressableDeviceMetrics(service);

        long decommissionInterval = service.getDecommissioningTaskInterval();

        long decommissionWhen = service.getDecommissionWhen();

        long archiveDecommissionWhen = service.getArchiveDecommissionedWhen();

        LicenseTermsModel model = null;

        // With no report stored yet, the model holds only the three decommission settings.
        if (lastReport == null) {// no entry was create yet. Just provide
                                 // decommission settings.
            model = new LicenseTermsModel(decommissionInterval, decommissionWhen, archiveDecommissionWhen);

        } else {
            // The entry with the highest active device count gives the peak value and the time it
            // was recorded.
            LicenseTerms maxActiveDevicesItem = service.getHighestActiveDevicesEntry();

            long maxDevicesRecorded = maxActiveDevicesItem.getActiveDevices();
            long maxDevicesRecorded_time = maxActiveDevicesItem.getReportTime().getTime();

            model =
                    new LicenseTermsModel(lastReport.getId(), lastReport.getReportTime().getTime(),
                            lastReport.getServers(), lastReport.getApplications(), lastReport.getActiveDevices(),
                            lastReport.getInactiveDevices(), maxDevicesRecorded, maxDevicesRecorded_time,
                            addressableDeviceCounts.get(TargetCategory.UNDEFINED),
                            addressableDeviceCounts.get(TargetCategory.B2E), addressableDeviceCounts.get(TargetCategory.B2C),
                            decommissionInterval, decommissionWhen, archiveDecommissionWhen);
        }
        return model;
    }
    
    /**
     * Returns a count for every TargetCategory. Categories with no devices this month stay at
     * zero, so the get calls in the caller always find a key.
     */
    private EnumMap<TargetCategory, Long> getAddressableDeviceMetrics(PlatformUsageService service)
    {
        ApplicationManagementService appService = Services.getApplicationManagementService();

        EnumMap<TargetCategory, Long> result = new EnumMap<TargetCategory, Long>(TargetCategory.class);

        // Initialize all target categories to zero
        for (TargetCategory tc : TargetCategory.values()) {
            result.put(tc, 0L);
        }

        // Keys are application identifiers; values count that application's devices since the
        // start of the current month.
        Map<String, Long> appDevicesInMonth = service.getDeviceCountByGadgetIdAfterDate(service.getStartOfMonth());

        for (Map.Entry<String, Long> appDevicesEntry : appDevicesInMonth.entrySet()) {

            RalsalorApplicationRuntime applicationRT = appService.getApplication(appDevicesEntry.getKey());

            // An application the service cannot find, or one with no category, is counted as
            // UNDEFINED.
            TargetCategory targetCategory = TargetCategory.UNDEFINED;
            
            if(applicationRT != null) {
                targetCategory = applicationRT.getTargetCategory();
            }
            if (targetCategory == null) {
                targetCategory = TargetCategory.UNDEFINED;
            }
            //Aggregate - put with the same targetCategory will override existing value that was incremented.
            result.put(targetCategory, result.get(targetCategory) + appDevicesEntry.getValue());
        }

        return result;
    }
    
    private boolean getDeviceTracking()
    {
        PlatformUsageService service = Services.getPlatformUsageService();

       return service.deviceTrackingEnabled(); 
    }
    
    /**
     * A null or empty configured URL becomes the literal "undefined".
     */
    private String getAnalyticsConsolePath(){
        String url = RalsalorConfiguration.getInstance().getString(ANALYTICS_CONSOLE_URL);
        if (url==null || url.isEmpty()){
            url = "undefined";
        }
        return url;
    }
    
    @Override
    public ServerRuntimeInfo getServerInfo() throws IOException{
        if (cachedInfo == null){
            RalsalorConfiguration config = RalsalorConfiguration.getInstance();
        
            // Two string properties read from configuration and copied into the result unchanged.
            String bitlyusername = config.getStringProperty("bitly.username");
            String bitlyapikey = config.getStringProperty("bitly.apikey");
            String analticsConsolePath = getAnalyticsConsolePath();
            String projectRuntimeVersion = RalsalorConfiguration.getInstance().getProjectVersion();
            String serverRuntimeVersion = WlPlatformVersion.getInstance().getVersion().toString();
            String runtimeName = getRuntimeName();
            boolean isDevlopmentMode = RalsalorConfiguration.getInstance().isDevelopementMode();
            boolean deviceTracking = getDeviceTracking(); 
            
            ServerRuntimeInfo result = new ServerRuntimeInfo();
            result.setAnalyticsConsolePath(analticsConsolePath);
            result.setBitlyapikey(bitlyapikey);
            result.setBitlyUsername(bitlyusername);
            result.setDevelopmentMode(isDevlopmentMode);
            result.setDeviceTrackingEnabled(deviceTracking);
            result.setProjectRuntimeVersion(projectRuntimeVersion);
            result.setServerRuntimeVersion(serverRuntimeVersion);
            result.setRuntimeName(runtimeName);
			
            cachedInfo = result;
        }
        
        // Runs even when the cache was already filled, so the license figures stay current while
        // the rest of the cached object does not change.
        LicenseTermsModel licenseTerms = getLicenseTermsSummary();
        cachedInfo.setLicenseTermsSummary(licenseTerms);
        
        return cachedInfo;
    }
    
    public String getRuntimeName() {
        return runtimeName;
    }

    public void setRuntimeName(String runtimeName) {
        this.runtimeName = runtimeName;
    }

    @Override
    public String getLicenseTrackerAsCSV() {

        StringBuilder archiveBuilder = new StringBuilder();

        PlatformUsageService service = Services.getPlatformUsageService();
        ApplicationManagementService appService = Services.getApplicationManagementService();

        LicenseTermsModel licenseTerms = getLicenseTermsSummary();

        archiveBuilder.append("Application,TargetCategory,ActiveClientDevices,ActiveAddressableDevices\n");

        // Lists every application with its total device count; the month-only counts below are
        // matched to it by application key.
        Map<String, Long> appDevices = service.getDeviceCountByGadgetId();

        Map<String, Long> appDevicesInMonth = service.getDeviceCountByGadgetIdAfterDate(service.getStartOfMonth());

        for (Map.Entry<String, Long> appDevicesEntry : appDevices.entrySet()) {
            archiveBuilder.append(appDevicesEntry.getKey());
            archiveBuilder.append(", ");

            RalsalorApplicationRuntime applicationRT = appService.getApplication(appDevicesEntry.getKey());

            if (applicationRT != null && applicationRT.getTargetCategory() != null) {
                archiveBuilder.append(applicationRT.getTargetCategory().toString());
            } else {
                archiveBuilder.append(TargetCategory.UNDEFINED.toString());
            }

            archiveBuilder.append(", ");
            archiveBuilder.append(appDevicesEntry.getValue());

            archiveBuilder.append(", ");
            Long thisMonth = appDevicesInMonth.get(appDevicesEntry.getKey());
            // An application with devices overall but none this month reports 0.
            if (thisMonth == null) {
                thisMonth = new Long(0);
            }
            archiveBuilder.append(thisMonth);

            archiveBuilder.append("\n");
        }

        archiveBuilder.append("\n");

        archiveBuilder.append("DecommissionWhen,DecommissionInterval,ArchiveDecommissionedInterval\n");
        archiveBuilder.append(licenseTerms.getDecommissionWhen());
        archiveBuilder.append(", ");
        archiveBuilder.append(licenseTerms.getDecommissionTaskInterval());
        archiveBuilder.append(", ");
        archiveBuilder.append(licenseTerms.getArchiveDecommissionWhen());

        archiveBuilder.append("\n");

        archiveBuilder.append("MaximumClientDevices,ReportedOn\n");
        archiveBuilder.append(licenseTerms.getMaxDevicesRecorded());
        archiveBuilder.append(", ");
        
        Date maxDevicesRecordedOn = new Date(licenseTerms.getMaxDevicesRecordedOnDate());
        // %1$TD %1$TT formats one date as month/day/two-digit year followed by
        // hours:minutes:seconds, in uppercase conversion.
        String maxDevicesRecordedOnDate = String.format("%1$TD %1$TT", maxDevicesRecordedOn);
        
        archiveBuilder.append(maxDevicesRecordedOnDate);
        
        archiveBuilder.append("\n");

        archiveBuilder.append("\n");
        archiveBuilder.append("Historical log for Client Devices\n");
        List<LicenseTerms> licenseTermsEntries = service.getAllLicenseTermsEntries();

        archiveBuilder.append("ReportGeneratedTime,Applications,ActiveClientDevices,DecommissionedClientDevices\n");

        Date latestReportTimeStamp = null;
        // Besides writing each entry, the loop tracks the latest report time. That time is printed
        // as a header line of the addressable section, which is left out when there are no
        // entries.
        for (LicenseTerms licenseTermsEntry : licenseTermsEntries) {
            long actDevices = licenseTermsEntry.getActiveDevices();
            long appCount = licenseTermsEntry.getApplications();
            long inactDevices = licenseTermsEntry.getInactiveDevices();

            Date reportTimeStamp = licenseTermsEntry.getReportTime();
            String reportTime = String.format("%1$TD %1$TT", reportTimeStamp);

            if (latestReportTimeStamp == null) {
                latestReportTimeStamp = reportTimeStamp;
            } else {
                if (reportTimeStamp.after(latestReportTimeStamp)) {
                    latestReportTimeStamp = reportTimeStamp;
                }
            }

            archiveBuilder.append(reportTime);
            archiveBuilder.append(", ");
            archiveBuilder.append(appCount);
            archiveBuilder.append(", ");
            archiveBuilder.append(actDevices);
            archiveBuilder.append(", ");
            archiveBuilder.append(inactDevices);
            archiveBuilder.append("\n");

        }

        archiveBuilder.append("\n");

        archiveBuilder.append("\n");
        archiveBuilder.append("Historical log for Addressable Devices\n");

        if (latestReportTimeStamp != null) {
            archiveBuilder.append("ReportGeneratedTime: " + String.format("%1$TD %1$TT", latestReportTimeStamp) + "\n");
        }
        archiveBuilder.append("Month,Application Name,Target Category (Type),Active Addressable Devices\n");

        // Holds the current moment. The month window below starts on the first of the current
        // month and ends now.
        GregorianCalendar calendar = new GregorianCalendar();

        // Each addressable row is labeled with the year and month of its window end.
        DateFormat format = new SimpleDateFormat("yyyy-MM");

        // First add entries going off the current calendar (mid month)
        addAddressableDeviceInMonth(archiveBuilder,
                new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0), calendar,
                format, service);
        // Now add entries for the previous 12 months going off ranges
        for (int month = 0; month < 12; ++month) {
            // The calendar is lenient, so minute -1 rolls back to 23:59 on the last day of the
            // previous month, and negative months roll into earlier years. If the current month is
            // M, iteration 0 spans all of M-1 and iteration 11 spans M-12.
            GregorianCalendar monthEnd =
                    new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) - month, 1, 0, -1);
            GregorianCalendar monthStart =
                    new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) - month - 1, 1, 0, 0);
            addAddressableDeviceInMonth(archiveBuilder, monthStart, monthEnd, format, service);
        }
        return archiveBuilder.toString();
    }
    
    /**
     * Asks the service for each application's maximum addressable device count between the two
     * timestamps, and appends one CSV row per record.
     */
    private void addAddressableDeviceInMonth(StringBuilder archiveBuilder, Calendar monthStart,
            Calendar monthEnd, DateFormat format, PlatformUsageService service) {

        Vector<AddressableDeviceRecord> recordsInMonth =
                service.getMaxAddressableDevicePerApp(new Timestamp(monthStart.getTimeInMillis()), new Timestamp(
                    monthEnd.getTimeInMillis()));
        for (AddressableDeviceRecord r : recordsInMonth) {
            // The label comes from monthEnd, so a window ending at 23:59 on a month's last day is
            // labeled with that month.
            archiveBuilder.append(format.format(monthEnd.getTime()));
            archiveBuilder.append(", ");
            archiveBuilder.append(r.appName);
            archiveBuilder.append(", ");
            archiveBuilder.append(r.targetCategory);
            archiveBuilder.append(", ");
            archiveBuilder.append(r.count);
            archiveBuilder.append("\n");
        }
    }
}
