/*
 * Writes license-usage metric records through the LicenseMetricLogger library on a timer. startUp
 * fetches the DAOs and services and sets up the metric logger's output directory, falling back to
 * an application-server log directory when the library default is unusable. It then schedules
 * dumpLicense on a single-thread executor, and shutDown stops that schedule and writes one last
 * record. Each dumpLicense call covers the span from the previous successful write to now. It uses
 * the latest license-terms entry when device tracking is enabled, and otherwise a plain
 * application count; development mode changes the record subtypes and downgrades error logs to
 * info.
 */
package com.ralsalor.core.ilmt;

import com.ibm.license.metric.InstanceDetails;
import com.ibm.license.metric.LicenseMetricLogger;
import com.ibm.license.metric.LoggerConfiguration;
import com.ibm.license.metric.Metric;
import com.ibm.license.metric.MetricPersistenceException;
import com.ibm.license.metric.SoftwareIdentity;
import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.applications.bean.RalsalorApplicationRuntime;
import com.ralsalor.common.i18n.MessageId;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.TargetCategory;
import com.ralsalor.common.util.server.runtime.RuntimeDetector;
import com.ralsalor.core.Messages;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.bean.LicenseTerms;
import com.ralsalor.gadgets.bean.dao.IGadgetDAO;
import com.ralsalor.gadgets.bean.dao.ILicenseTermsDAO;
import com.ralsalor.integration.services.api.PlatformUsageService;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.util.ProjectLocal;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

/**
 * Fields are filled once by startUp and then read both by the executor thread and by the thread
 * calling shutDown; dumpLicense is the only synchronized method.
 */
public class RalsalorILMTLogger {
    private final static RalsalorServerLogger logger = new RalsalorServerLogger(RalsalorILMTLogger.class, RalsalorLogger.MessagesBundles.CORE);

    /**
     * When this environment variable is present with any value, the scheduled task runs every
     * minute instead of every 720 minutes.
     */
    private static final String ILMT_ENVVAR_DEBUG = "MFP_ILMT_VERBOSE_DEBUG";

    private static final String ACTIVE_DEVICE_SUBTYPE = "Active Devices";

    private static final String INACTIVE_DEVICE_SUBTYPE = "Inactive Devices";

    /**
     * Takes the place of ACTIVE_DEVICE_SUBTYPE when _shortDecomissioningPeriod is true.
     */
    private static final String ACTIVE_DEVICE_SUBTYPE_WARNING = "Active Devices ";

    /**
     * Takes the place of INACTIVE_DEVICE_SUBTYPE when _shortDecomissioningPeriod is true.
     */
    private static final String INACTIVE_DEVICE_SUBTYPE_WARNING = "Active or Inactive Devices";

    /**
     * Passed to dumpAddressableDevices in the short-period case, so each ADDRESSABLE_DEVICE name
     * ends with this text in parentheses.
     */
    private static final String SHORT_DECOMMISSIONING_PERIOD = "WARNING - Short decommissioning period";

    /**
     * Subtype given to CLIENT_DEVICE, APPLICATION and ADDRESSABLE_DEVICE records while the
     * configuration is in development mode.
     */
    private static final String DEVELOPMENT_SUBTYPE = "Development Server";

    /**
     * Subtype of the zero-count CLIENT_DEVICE record that writeILMTRecordFromAppCount writes in
     * both modes.
     */
    private static final String TRACKING_DISABLED_SUBTYPE = "Device Tracking Disabled";

    private static final String ADDRESSABLE_DEVICE = "ADDRESSABLE_DEVICE";

    /**
     * Makes repeat startUp calls do nothing; it is set only after every startup step has run.
     */
    private boolean _initialized = false;

    private boolean _stopped = false;

    /**
     * Computed once in startUp from getDecommissionWhen(); a change in that value later is not
     * seen until a new instance starts.
     */
    private boolean _shortDecomissioningPeriod = false;

    private RalsalorConfiguration _config;

    private ServletContext _servletContext;

    /**
     * Also serves as a running flag: dumpLicense returns at once while this is null, that is,
     * before startUp and after shutDown.
     */
    private ScheduledExecutorService _scheduledExecutorService = null;

    private ILicenseTermsDAO _licenseTermsDAO = null;

    private IGadgetDAO _gadgetDAO = null;

    private PlatformUsageService _platformUsageService = null;

    private ApplicationManagementService _applicationManagentService = null;

    /**
     * Start of the next record's period. It stays -1 until the first dump, which then writes a
     * zero-length period whose start equals its end.
     */
    private long _lastLogTime = -1L;

    /**
     * Stays null when no usable output directory was found or creation failed; dumpLicense then
     * logs an error and writes nothing.
     */
    private LicenseMetricLogger _ilmtLogger = null;

    private LoggerConfiguration _ilmtLoggerConfig = null;

    /**
     * Captured on the constructing thread so that the executor thread can install the same value
     * in setProjectLocal.
     */
    private final ProjectLocal /* read only */projectLocal;

    /**
     * Per-thread slot holding the context class loader that setProjectLocal replaced, for
     * unsetProjectLocal to restore.
     */
    private static final ThreadLocal<ClassLoader> previousClassLoader = new ThreadLocal<ClassLoader>();

    /**
     * Holds the boolean returned by ProjectLocal.set; unsetProjectLocal calls ProjectLocal.unset
     * only when it is true.
     */
    private static final ThreadLocal<Boolean> projectLocalIsSetByMe = new ThreadLocal<Boolean>();

    public RalsalorILMTLogger() {
        projectLocal = ProjectLocal.get();
    }

    /**
     * The order matters. _platformUsageService must be fetched before the decommission check, and
     * initILMTLogger runs before the task is scheduled; its first run comes one minute later. If a
     * bean lookup throws, _initialized stays false and a later call starts over.
     */
    public void startUp(final RalsalorConfiguration ralsalorConfig, final ServletContext servletContext) {
        if (_initialized) {
            return;
        }
        final String methodName = "startUp"; //$NON-NLS-1$
        logger.entering(methodName);
        _config = ralsalorConfig;
        _servletContext = servletContext;
        _licenseTermsDAO = (ILicenseTermsDAO) RssBrokerUtils.getBeanFactory().getBean("licenseTermsDAO");
        _gadgetDAO = (IGadgetDAO) RssBrokerUtils.getBeanFactory().getBean("gadgetDAO");
        _platformUsageService = (PlatformUsageService) RssBrokerUtils.getBeanFactory().getBean("platformUsageService");
        _applicationManagentService = Services.getApplicationManagementService();
        // Example: a getDecommissionWhen() of 14 marks the period as short, while 30 does not.
        _shortDecomissioningPeriod = (_platformUsageService.getDecommissionWhen() < 30);
        initILMTLogger(servletContext);
        initScheduledTask();
        _initialized = true;
        logger.exiting(methodName);
    }

    /**
     * Gives true only for an existing, writable directory; null, a missing path or a regular file
     * give false. A SecurityException from the checks reaches the caller.
     */
    private boolean isUsableAsLogDir(String candidate) throws SecurityException {
        if (candidate == null) {
            return false;
        }
        File dir = new File(candidate);
        if (!dir.isDirectory()) {
            return false;
        }
        if (!dir.canWrite()) {
            return false;
        }
        return true;
    }

    /**
     * Liberty lookup: the X_LOG_DIR environment variable is tried first, then the logs folder
     * under the server.output.dir property; null if neither is usable.
     */
    private File findLibertyLogDir(final ServletContext servletContext) {
        // If there is an environment variable ${X_LOG_DIR} set, use it
        String candidate = System.getenv("X_LOG_DIR");
        if (isUsableAsLogDir(candidate)) {
            return new File(candidate);
        }

        // otherwise use the logs folder below the server.output.dir property
        candidate = System.getProperty("server.output.dir");
        if (candidate != null) {
            candidate = candidate + "/logs";
        }
        if (isUsableAsLogDir(candidate)) {
            return new File(candidate);
        }
        return null;
    }

    /**
     * Tomcat lookup. The environment variables are tried only when the catalina.base property is
     * absent, and CATALINA_HOME only when CATALINA_BASE is also absent. A set catalina.base whose
     * logs folder is unusable gives null at once.
     */
    private File findTomcatLogDir(final ServletContext servletContext) {
        String candidate = null;
        // if there is a definition for an installation path as property catalina.base use it
        candidate = System.getProperty("catalina.base");
        if (candidate != null) {
            candidate = candidate + "/logs";
        }
        if (isUsableAsLogDir(candidate)) {
            return new File(candidate);
        }

        if (candidate == null) {
            // try environment variables if catalina.base is not set
            candidate = System.getenv("CATALINA_BASE");
            if (candidate != null) {
                candidate = candidate + "/logs";
                if (isUsableAsLogDir(candidate)) {
                    return new File(candidate);
                }
            } else {
                // try CATALINA_HOME as last resort
                candidate = System.getenv("CATALINA_HOME");
                if (candidate != null) {
                    candidate = candidate + "/logs";
                    if (isUsableAsLogDir(candidate)) {
                        return new File(candidate);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Example: user.install.root "/opt/was" with host attribute "server1" gives
     * "/opt/was/logs/server1"; without the attribute it gives "/opt/was/logs".
     */
    private File findWASLogDir(final ServletContext servletContext) {
        String candidate = null;
        // if there is a definition for an installation path as property user.install.root use it
        candidate = System.getProperty("user.install.root");
        if (candidate != null) {
            candidate = candidate + "/logs";
            Object serverName = servletContext.getAttribute("com.ibm.websphere.servlet.application.host");
            if (serverName != null) {
                candidate = candidate + "/".concat(serverName.toString());
            }
        }
        if (isUsableAsLogDir(candidate)) {
            return new File(candidate);
        }
        return null;
    }

    /**
     * The runtime checks run in sequence with no else, so a later match replaces an earlier
     * candidate. Any Throwable is logged at debug level and turned into null.
     */
    private String getApplicationServerLogDirAsString(final ServletContext servletContext) {
        final String methodName = "getApplicationServerLogDirAsString";
        try {
            File candidate = null;
            if (RuntimeDetector.isLiberty()) {
                candidate = findLibertyLogDir(servletContext);
            }
            if (RuntimeDetector.isTomcat(servletContext.getContextPath())) {
                candidate = findTomcatLogDir(servletContext);
            }
            if (RuntimeDetector.isWAS(servletContext.getContextPath())) {
                candidate = findWASLogDir(servletContext);
            }
            if (candidate == null) {
                return null;
            } else {
                String candidateString = candidate.getAbsolutePath();
                // The absolute path is checked again before it is returned.
                if (!isUsableAsLogDir(candidateString)) {
                    return null;
                } else {
                    return candidateString;
                }
            }
        } catch (Throwable ex) {
            logger.debugWithI18N(ex, methodName, Messages.logger.ilmtDebugStackTrace);
            return null;
        }
    }

    /**
     * Uses the same runtime precedence as getApplicationServerLogDirAsString. When no runtime
     * matches, the property name in the message stays empty. The exception passes up through
     * getSoftwareIdentity to the catch blocks in initILMTLogger and dumpLicense.
     */
    private String getInstalledPath() {
        final String methodName = "getInstalledPath"; //$NON-NLS-1$
        String path = null;
        String installDirectoryProperty = ""; //$NON-NLS-1$
        if (RuntimeDetector.isLiberty()) {
            installDirectoryProperty = "server.output.dir"; //$NON-NLS-1$
            path = System.getProperty(installDirectoryProperty);
        }
        if (RuntimeDetector.isTomcat(_servletContext.getContextPath())) {
            installDirectoryProperty = "catalina.base"; //$NON-NLS-1$
            path = System.getProperty(installDirectoryProperty);
        }
        if (RuntimeDetector.isWAS(_servletContext.getContextPath())) {
            installDirectoryProperty = "user.install.root"; //$NON-NLS-1$
            path = System.getProperty(installDirectoryProperty);
        }
        if (path == null) {
            logerror(null, methodName, Messages.logger.ilmtFailedRetrievingInstancePath, "MobileFirst");
            throw new UnsupportedOperationException(String.format("Application Server installation directory not found with property '%s'", installDirectoryProperty)); //$NON-NLS-1$
        }
        return path;
    }

    /**
     * Example: context path "/shop" on WAS with host attribute "server1" gives "server1_shop"; on
     * other runtimes it gives "shop".
     */
    private String getInstanceId() {
        String qualifier = null;
        if (RuntimeDetector.isWAS(_servletContext.getContextPath())) {
            Object host = _servletContext.getAttribute("com.ibm.websphere.servlet.application.host");
            if (host != null) {
                qualifier = host.toString();
            }
        }
        String instanceId = _servletContext.getContextPath();
        if (instanceId != null && instanceId.startsWith("/")) { //$NON-NLS-1$
            instanceId = instanceId.substring(1);
        }
        if (qualifier != null) {
            instanceId = qualifier + "_" + instanceId;
        }
        return instanceId;
    }

    /**
     * Constant identifier fed into the SoftwareIdentity.
     */
    private String getPersistentId() {
        return "fc867a66d6c94261a4771de8baf585bd";
    }

    private String getSoftwareIdentityName() {
        return "IBM MobileFirst Platform Foundation";
    }

    /**
     * A new identity is built on each call, from initILMTLogger and from every dumpLicense. It can
     * throw through getInstalledPath.
     */
    private SoftwareIdentity getSoftwareIdentity() throws Exception {
        SoftwareIdentity softwareIdentity = new SoftwareIdentity(getPersistentId(), getSoftwareIdentityName(), new InstanceDetails("", getInstalledPath(), getInstanceId())); //$NON-NLS-1$
        return softwareIdentity;
    }

    /**
     * Starts from the library's default LoggerConfiguration, tries to create its directory, and
     * keeps it only if isUsableAsLogDir accepts it. Otherwise it switches to the
     * application-server log directory and registers the configuration again with the new path
     * before getLogger is called.
     */
    private void initILMTLogger(final ServletContext servletContext) {
        String methodName = "initILMTLogger"; //$NON-NLS-1$
        logger.entering(methodName);
        try {
            _ilmtLoggerConfig = new LoggerConfiguration();
            LicenseMetricLogger.setLoggerConfiguration(_ilmtLoggerConfig);
            String ilmtOutputDir = _ilmtLoggerConfig.getOutputDir();
            try {
                // The mkdirs result is ignored; whether the directory can be used is decided by
                // the check that follows.
                new File(ilmtOutputDir).mkdirs();
            } catch (SecurityException ex) {
                // Don't take this problem more seriously than we already do.
                // We will use the output directory only if it is modifiable enough.
                logger.debugWithI18N(ex, "initILMTLogger", Messages.logger.ilmtDebugStackTrace);
            }
            if (!isUsableAsLogDir(ilmtOutputDir)) {
                logger.info(methodName, Messages.logger.ilmtUnusableDefaultOutputDir, ilmtOutputDir);
                String appServerLogDir = getApplicationServerLogDirAsString(servletContext);
                if (appServerLogDir != null) {
                    _ilmtLoggerConfig.setOutputDir(appServerLogDir);
                    LicenseMetricLogger.setLoggerConfiguration(_ilmtLoggerConfig);
                    logger.info(methodName, Messages.logger.ilmtOutputDir, appServerLogDir);
                } else {
                    logerror(null, methodName, Messages.logger.ilmtOutputDirNotCompliant);
                    // Clearing the configuration makes the branch below leave _ilmtLogger null.
                    _ilmtLoggerConfig = null;
                }
            } else {
                _ilmtLoggerConfig.setOutputDir(ilmtOutputDir);
                logger.info(methodName, Messages.logger.ilmtOutputDir, ilmtOutputDir);
            }
            if (_ilmtLoggerConfig != null) {
                _ilmtLogger = LicenseMetricLogger.getLogger(getSoftwareIdentity());
            } else {
                _ilmtLogger = null;
            }
        } catch (Throwable ex) {
            // A failure here, for example from getInstalledPath, leaves _ilmtLogger null, so every
            // later dumpLicense only reports the misconfiguration.
            logerror(ex, methodName, Messages.logger.ilmtFailedCreateLogger);
        }
        logger.exiting(methodName);
    }

    /**
     * Writes two records, both spanning periodStart to currentDate as java.sql.Date. The first is
     * a CLIENT_DEVICE record with count 0 and the tracking-disabled subtype, written in both
     * modes. The second is an APPLICATION record whose subtype is DEVELOPMENT_SUBTYPE in
     * development mode and empty otherwise.
     */
    private void writeILMTRecordFromAppCount(long currentDate, long periodStart, long applicationCount) throws MetricPersistenceException {

        if (_config.isDevelopementMode()) {
            // write CLIENT_DEVICE record
            Metric developmentClientDeviceMetric = new Metric("CLIENT_DEVICE", TRACKING_DISABLED_SUBTYPE, (Long) 0L, new java.sql.Date(periodStart), new java.sql.Date(currentDate));
            _ilmtLogger.log(developmentClientDeviceMetric);

            // write APPLICATION record
            Metric applicationMetric = new Metric("APPLICATION", DEVELOPMENT_SUBTYPE, (Long) applicationCount, new java.sql.Date(periodStart), new java.sql.Date(currentDate));
            _ilmtLogger.log(applicationMetric);
        } else {
            // write CLIENT_DEVICE record
            Metric activeClientDeviceMetric = new Metric("CLIENT_DEVICE", TRACKING_DISABLED_SUBTYPE, (Long) 0L, new java.sql.Date(periodStart), new java.sql.Date(currentDate));
            _ilmtLogger.log(activeClientDeviceMetric);

            // write APPLICATION record
            Metric applicationMetric = new Metric("APPLICATION", "", (Long) applicationCount, new java.sql.Date(periodStart), new java.sql.Date(currentDate));
            _ilmtLogger.log(applicationMetric);
        }
    }

    /**
     * Example: appName "shop" with subtype "Development Server" gives "Application: shop Category:
     * <category> (Development Server)"; with a null or empty subtype the parenthesized part is
     * left out.
     */
    private String makeTypedAddressableAppName(String appName, String subtype, TargetCategory targetCategory) {
        if (subtype == null || "".equals(subtype)) {
            return MessageFormat.format("Application: {0} Category: {1}", appName, targetCategory.toString());
        } else {
            return MessageFormat.format("Application: {0} Category: {1} ({2})", appName, targetCategory.toString(), subtype);
        }
    }

    /**
     * Each row of the DAO result is read as an Object[] holding the application name and a Long
     * device count since the start of the month. The record itself still carries periodStart to
     * currentDate. Names unknown to the application service get TargetCategory.UNDEFINED, and an
     * empty result writes nothing. A cast failure reaches dumpLicense's catch-all.
     */
    private void dumpAddressableDevices(String subtype, long currentDate, long periodStart) throws MetricPersistenceException {
        // write ADDRESSABLE_DEVICE records

        // STEP 1: get the number of devices since the beginning of month
        @SuppressWarnings("rawtypes")
        List result = _gadgetDAO.getConnectedDeviceCountAfter(_platformUsageService.getStartOfMonth());

        // STEP2: for each app with devices get the target category
        for (Object object : result) {
            Object[] entry = (Object[]) object;
            String appName = (String) entry[0]; // Application name
            RalsalorApplicationRuntime appRT = _applicationManagentService.getApplication(appName);
            TargetCategory targetCategory = TargetCategory.UNDEFINED;
            if (appRT != null) {
                targetCategory = appRT.getTargetCategory();
            }
            String typedAppName = makeTypedAddressableAppName(appName, subtype, targetCategory);

            // STEP3: write the adressable client device record
            Metric adressableMetric = new Metric(ADDRESSABLE_DEVICE, typedAppName, (Long) entry[1] /* count of devices since beginning of month */, new java.sql.Date(periodStart),
                    new java.sql.Date(currentDate));
            _ilmtLogger.log(adressableMetric);
        }
    }

    /**
     * In development mode, active and inactive counts are merged into one CLIENT_DEVICE record;
     * for example 12 active and 3 inactive give 15. Otherwise they go into two separate records.
     * Both branches then write an APPLICATION record and the per-application ADDRESSABLE_DEVICE
     * records.
     */
    private void writeILMTRecordFromLicenseTerms(long currentDate, long periodStart, long activeClientDeviceCount, long inactiveClientDeviceCount, long applicationCount)
            throws MetricPersistenceException {
        if (_config.isDevelopementMode()) {
            // write CLIENT_DEVICE record
            Metric developmentClientDeviceMetric = new Metric("CLIENT_DEVICE", DEVELOPMENT_SUBTYPE, (Long) (activeClientDeviceCount + inactiveClientDeviceCount), new java.sql.Date(periodStart),
                    new java.sql.Date(currentDate));
            _ilmtLogger.log(developmentClientDeviceMetric);

            // write APPLICATION record
            Metric applicationMetric = new Metric("APPLICATION", DEVELOPMENT_SUBTYPE, (Long) applicationCount, new java.sql.Date(periodStart), new java.sql.Date(currentDate));
            _ilmtLogger.log(applicationMetric);

            // write ADDRESSABLE_DEVICE records
            dumpAddressableDevices(DEVELOPMENT_SUBTYPE, currentDate, periodStart);

        } else {
            // a short decommissioning period marks the subtypes with a warning
            String activeSubtype = ACTIVE_DEVICE_SUBTYPE;
            String inactiveSubtype = INACTIVE_DEVICE_SUBTYPE;
            String addressableSubtype = "";
            // All three subtypes switch together, so a short period marks the active, inactive and
            // addressable records alike.
            if (_shortDecomissioningPeriod) {
                activeSubtype = ACTIVE_DEVICE_SUBTYPE_WARNING;
                inactiveSubtype = INACTIVE_DEVICE_SUBTYPE_WARNING;
                addressableSubtype = SHORT_DECOMMISSIONING_PERIOD;
            }
            // write CLIENT_DEVICE record: ACTIVE
            Metric activeClientDeviceMetric = new Metric("CLIENT_DEVICE", activeSubtype, (Long) activeClientDeviceCount, new java.sql.Date(periodStart), new java.sql.Date(currentDate));
            _ilmtLogger.log(activeClientDeviceMetric);

            // write CLIENT_DEVICE record: INACTIVE
            Metric inactiveClientDeviceMetric = new Metric("CLIENT_DEVICE", inactiveSubtype, (Long) inactiveClientDeviceCount, new java.sql.Date(periodStart), new java.sql.Date(currentDate));
            _ilmtLogger.log(inactiveClientDeviceMetric);

            // write APPLICATION record
            Metric applicationMetric = new Metric("APPLICATION", "", (Long) applicationCount, new java.sql.Date(periodStart), new java.sql.Date(currentDate));
            _ilmtLogger.log(applicationMetric);

            // write ADDRESSABLE_DEVICE records
            dumpAddressableDevices(addressableSubtype, currentDate, periodStart);
        }
    }

    /**
     * The null check makes this idempotent. The single thread means runs never overlap each other.
     * The first run comes after one minute, then every 720 minutes, which is 12 hours, or every
     * minute in debug mode.
     */
    private void initScheduledTask() {
        if (_scheduledExecutorService != null) {
            return;
        }
        _scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // The captured ProjectLocal and the project class loader are bound to the
                    // executor thread before dumpLicense runs.
                    setProjectLocal();
                    dumpLicense();
                } catch (Throwable th) {
                    unsetProjectLocal();
                }
            }
        };
        if (System.getenv(ILMT_ENVVAR_DEBUG) != null) {
            logger.info("initScheduledTask", Messages.logger.ilmtDebug, ILMT_ENVVAR_DEBUG);
            _scheduledExecutorService.scheduleAtFixedRate(timerTask, 1L, 1L, TimeUnit.MINUTES);
        } else {
            _scheduledExecutorService.scheduleAtFixedRate(timerTask, 1L, 720L, TimeUnit.MINUTES);
        }
    }

    /**
     * shutdown() stops further scheduled runs. dumpLicense must run before the field is nulled,
     * because it returns at once when _scheduledExecutorService is null. Being synchronized, it
     * waits for any run in progress. Repeat calls do nothing once _stopped is set.
     */
    public void shutDown() {
        if (_stopped) {
            return;
        }
        String methodName = "shutDown"; //$NON-NLS-1$
        logger.entering(methodName);
        _scheduledExecutorService.shutdown();
        // write last log record
        dumpLicense();
        _scheduledExecutorService = null;
        _stopped = true;
        logger.exiting(methodName);
    }

    /**
     * Synchronized so the final write from shutDown cannot interleave with a scheduled run.
     */
    private synchronized void dumpLicense() {
        String methodName = "dumpLicense"; //$NON-NLS-1$
        if (_scheduledExecutorService == null) {
            return;
        }
        try {
            if (_ilmtLogger == null) {
                logerror(null, methodName, Messages.logger.ilmtLoggerNotProperlyConfigured);
                return;
            }
            final long currentDate = System.currentTimeMillis();
            // Example: a first run at time T writes the period T to T, and the run 12 hours later
            // writes T to T+12h.
            if (_lastLogTime == -1L) { // First log record
                _lastLogTime = currentDate;
            }
            // The full path of the output file is only logged; the library does the writing.
            String ilmtOutputDir = new File(_ilmtLoggerConfig.getOutputDir(), getSoftwareIdentity().getSlmtagFileBaseName() + ".slmtag").getAbsolutePath(); //$NON-NLS-1$
            logger.info(methodName, Messages.logger.ilmtFile, ilmtOutputDir);

            // device tracking enabled: use the latest license terms record
            if (_platformUsageService.deviceTrackingEnabled()) {
                LicenseTerms licenseTerms = _licenseTermsDAO.getLatestReportEntry();
                // Returning here leaves _lastLogTime unchanged, so the next successful record's
                // period also covers this missed run.
                if (licenseTerms == null) {
                    logerror(null, methodName, Messages.logger.ilmtMissingLicenseRecord);
                    return;
                }
                writeILMTRecordFromLicenseTerms(currentDate, _lastLogTime, licenseTerms.getActiveDevices(), licenseTerms.getInactiveDevices(), licenseTerms.getApplications());
            } else { // device tracking disabled: use the application count
                final long appCount = _applicationManagentService.getApplications().size();
                writeILMTRecordFromAppCount(currentDate, _lastLogTime, appCount);
            }
            // Advanced only after every record was written; an exception skips this, and the next
            // period starts from the older time.
            _lastLogTime = currentDate;
        } catch (Throwable t) {
            logerror(t, methodName, Messages.logger.ilmtFailedCreatingRecord);
        }
    }

    /**
     * Development mode downgrades errors to info and drops the Throwable. This reads _config, so
     * it relies on startUp having set it first, which holds for every caller here.
     */
    private void logerror(final Throwable t, final String sourceMethod, final MessageId messageId, final Object... param) {
        if (logger == null) {
            return;
        }
        if (_config.isDevelopementMode()) {
            logger.info(sourceMethod, messageId, param);
        } else {
            if (t != null) {
                logger.error(t, sourceMethod, messageId, param);
            } else {
                logger.error(sourceMethod, messageId, param);
            }
        }
    }

    /**
     * Order: the result of ProjectLocal.set is saved, the current context class loader is saved,
     * and then the project class loader is installed.
     */
    private void setProjectLocal() {
        projectLocalIsSetByMe.set(ProjectLocal.set(projectLocal));
        previousClassLoader.set(Thread.currentThread().getContextClassLoader());
        Thread.currentThread().setContextClassLoader(ProjectLocal.getRalsalorBundlesS().getProjectClassLoader());
    }

    /**
     * Restores the saved class loader and clears its slot, and undoes ProjectLocal only when
     * setProjectLocal's ProjectLocal.set returned true.
     */
    private void unsetProjectLocal() {
        Thread.currentThread().setContextClassLoader(previousClassLoader.get());
        previousClassLoader.remove();
        if (projectLocalIsSetByMe.get()) {
            ProjectLocal.unset();
            projectLocalIsSetByMe.set(false);
        }
    }
}
