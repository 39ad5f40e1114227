package com.ibm.license.metric;

import com.ibm.license.metric.internal.InternalDebugLogger;
import com.ibm.license.metric.internal.persistence.RollingSlmTagWriter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is an entry point of the License Metric Logger library. Its instances can be used to log new
 * {@link com.ibm.license.metric.Metric Metric} records into a repository consisting of one or more files with maximum files number and size limits.<br><br>
 * <p>
 * One logger instance is created and cached per {@link com.ibm.license.metric.SoftwareIdentity SoftwareIdentity}; the persistent identifier
 * is compared in lower case.
 * <pre>
 *
 * {@code LicenseMetricLogger loggerX = LicenseMetricLogger.getLogger(softwareIdentityX);
 *
 * LicenseMetricLogger loggerY = LicenseMetricLogger.getLogger(softwareIdentityY);}</pre>
 *
 * By default, newly created repositories are located within the following paths:
 * <ul><li>(UNIX) /var/ibm/common/slm</li>
 *     <li>(Windows) <i>%ProgramFiles%</i>\ibm\common\slm, where <i>%ProgramFiles%</i> represents the Windows Program Files variable,
 *     or c:\Program Files when the variable is not set.</li></ul>
 *
 * You can configure various properties of the new metric file repositories using {@link com.ibm.license.metric.LoggerConfiguration LoggerConfiguration} class. The configuration can be done
 * through either the {@link #setLoggerConfiguration LicenseMetricLogger.setLoggerConfiguration} static method or
 * by using the <b>license_metric_logger.properties</b> file.<p>
 *
 * The configuration file is optional. If present, it must be placed on the Java classpath or at the location specified by the <b>license_metric_logger_configuration</b> JVM property.
 *
 * This is an example of the <b>license_metric_logger.properties</b> file's content:
 * <pre>
 *
 * license.metric.logger.output.dir=/var/ibm/common/slm
 * license.metric.logger.file.size=1048576
 * license.metric.logger.file.number=10</pre>
 *
 * All entries in the above configuration file are optional and have fixed default values. The property {@code license.metric.logger.output.dir}
 * is used to specify the output directory of new metric file repositories. The property {@code license.metric.logger.file.size} is used to specify the maximum size of a
 * metric file in a repository. Finally, the property {@code license.metric.logger.file.number} can be used to set the maximum number of metric files
 * per repository.
 *
 * For more information about possible values of the above properties please refer to the JavaDoc of the {@link com.ibm.license.metric.LoggerConfiguration LoggerConfiguration} class.
 *
 * A custom implementation of the {@link com.ibm.license.metric.DebugLogger DebugLogger} interface can be provided through the
 * {@link #setDebugLogger LicenseMetricLogger.setDebugLogger} static method.<p>
 *
 * The whole library can be disabled by setting the {@code DISABLE_LICENSE_METRIC_LOGGER} environment variable to {@code true}.<p>
 *
 * The {@link #setLoggerConfiguration LicenseMetricLogger.setLoggerConfiguration} static method
 * allows changing the configuration at any time; the new configuration is applied
 * to all already created and to-be-created metric file repositories.
 *
 */
public class LicenseMetricLogger {
	static final String COPYRIGHT = "(C) Copyright Acme Software 2014. All rights reserved.";
	private static final String VERSION = "2.1.1.201407171538";
	private static final String DISABLE_LOGGER_ENV_PROPERTY = "DISABLE_LICENSE_METRIC_LOGGER";

	// lock for synchronization of logging operations
	private static final Object lock = LicenseMetricLogger.class;

	// map used as a cache of LicenseMetricLogger objects per software identity
	private static Map<SoftwareIdentity, LicenseMetricLogger> loggers = new HashMap<SoftwareIdentity, LicenseMetricLogger>();
	private static LoggerConfiguration loggerConfiguration = new LoggerConfiguration();
	/**
	 * Read once during class initialization, so changing the environment variable afterwards has
	 * no effect. loggerConfiguration above is still built, and a configuration file read, even
	 * when disabled.
	 */
	private static boolean disabled = isDisabled();

	/**
	 * Stays null in NullLicenseMetricLogger, whose log never touches it.
	 */
	private RollingSlmTagWriter finalMetricsWriter;

	/**
	 * Private constructor for a NullLicenseMetricLogger class.
	 */
	private LicenseMetricLogger() {
	}

	/**
	 * Private constructor for this class.
	 *
	 * @param softwareIdentity identifying information for the application
	 * @throws MetricPersistenceException if the metric writer cannot be created
	 * @throws UnsupportedEncodingException if the metric writer cannot be created
	 * @see #getLogger
	 */
	private LicenseMetricLogger(SoftwareIdentity softwareIdentity) throws MetricPersistenceException, UnsupportedEncodingException {
		// Writer limits come from the configuration current at creation. setLoggerConfiguration
		// later pushes changes to every cached writer.
		this.finalMetricsWriter = new RollingSlmTagWriter(softwareIdentity, loggerConfiguration.getOutputDir(), loggerConfiguration.getMaxFileSize(), loggerConfiguration.getMaxFileNumber());
	}

	/**
	 * The method uses the parameter to create a logger object for a specific {@code SoftwareIdentity}
	 * or to return an existing one.
	 *
	 * @param softwareIdentity identifying information for the application
	 * @return instance of class {@code LicenseMetricLogger} associated with a provided {@code SoftwareIdentity} object
	 * @throws MetricPersistenceException
	 */
	public static synchronized LicenseMetricLogger getLogger(SoftwareIdentity softwareIdentity) throws MetricPersistenceException {
		if (disabled) {
			// A new no-op logger is returned on each call, and these are never cached.
			return new NullLicenseMetricLogger();
		}
		try {
			SoftwareIdentity newSoftwareIdentity = (SoftwareIdentity)softwareIdentity.clone();
			// Lowercasing lets persistent ids that differ only in case reach the same cached
			// logger, given that the key's equals and hashCode compare that id.
			if (newSoftwareIdentity.getPersistentId() != null) {
				newSoftwareIdentity.setPersistentId(newSoftwareIdentity.getPersistentId().toLowerCase());
			}
			if (loggers.containsKey(newSoftwareIdentity)) {
				return loggers.get(newSoftwareIdentity);
			} else {
				LicenseMetricLogger newLogger = new LicenseMetricLogger(newSoftwareIdentity);
				loggers.put(newSoftwareIdentity, newLogger);
				return newLogger;
			}
		} catch (MetricPersistenceException exception) {
			// Rethrown unchanged so it is not wrapped twice.
			throw exception;
		} catch (Exception exception) {
			// Other failures, such as UnsupportedEncodingException from the constructor, are
			// wrapped. Nothing is cached when construction fails.
			throw new MetricPersistenceException(exception);
		}
	}

	/**
	 * This method sets a new configuration for the {@code LicenseMetricLogger} class but only if the provided {@code LoggerConfiguration} is not null.
	 *
	 * @param configuration An object representing a new configuration for the {@code LicenseMetricLogger} class.
	 * @throws MetricPersistenceException if the provided configuration is null or an unexpected error occurs.
	 */
	public static synchronized void setLoggerConfiguration(LoggerConfiguration configuration) throws MetricPersistenceException {
		// When disabled, even a null configuration is silently ignored.
		if (disabled) {
			return;
		}
		if (configuration == null) {
			throw new MetricPersistenceException(new NullPointerException("A null value has been been provided instead of LoggerConfiguration object."));
		}

		try {
			// A copy is stored, so later changes to the caller's object do not reach the loggers.
			loggerConfiguration = (LoggerConfiguration) configuration.clone();
			// Every cached writer gets the new limits. If one throws, the stored configuration and
			// the writers already visited keep the new values.
			for (SoftwareIdentity softwareIdentity : loggers.keySet()) {
				LicenseMetricLogger logger = loggers.get(softwareIdentity);
				logger.finalMetricsWriter.setParentDir(new File(loggerConfiguration.getOutputDir()));
				logger.finalMetricsWriter.setMaxFileSize(loggerConfiguration.getMaxFileSize());
				logger.finalMetricsWriter.setMaxFileNumber(loggerConfiguration.getMaxFileNumber());
			}
		} catch (Exception exception) {
			throw new MetricPersistenceException(exception);
		}
	}

	/**
	 * This method sets a new {@link com.ibm.license.metric.DebugLogger DebugLogger} instance, that is used for logging of the library debug messages.
	 *
	 * @param logger a new {@code DebugLogger} implementation
	 */
	public static synchronized void setDebugLogger(DebugLogger logger) {
		if (disabled) {
			return;
		}
		InternalDebugLogger.setDebugLogger(logger);
	}

	/**
	 * The method used to log the metric
	 *
	 * @param metric
	 * @throws MetricPersistenceException
	 */
	public void log(Metric metric) throws MetricPersistenceException {
		if (metric == null) {
			throw new MetricPersistenceException(new NullPointerException("A null value has been been provided instead of Metric object."));
		}
		try {
			// lock is the class object, the same monitor the static synchronized methods hold.
			// Writes from all loggers are therefore serialized with each other and with getLogger
			// and setLoggerConfiguration.
			synchronized (lock) {
				finalMetricsWriter.logMetric(metric);
			}
		} catch (Exception exception) {
			throw new MetricPersistenceException(exception);
		}
	}

	/**
	 * Returns false when there is no DISABLE_LICENSE_METRIC_LOGGER environment property or if the property is set to something different than "true".
	 * Otherwise returns true.
	 *
	 * @return false when there is no DISABLE_LICENSE_METRIC_LOGGER environment property or if the property is set to something different than "true"
	 */
	private static boolean isDisabled() {
		try {
			final String disableLoggerValue = System.getenv(DISABLE_LOGGER_ENV_PROPERTY);
			// The comparison ignores case, so TRUE or True also disable the library. Any other
			// value, or none, leaves it enabled.
			return disableLoggerValue != null && disableLoggerValue.equalsIgnoreCase("true");
		} catch (Exception exception) {
			// If the variable cannot be read, for example because of a SecurityException, the
			// library stays enabled.
			return false;
		}
	}

	/**
	 * Returns the library version.
	 *
	 * @return the library version
	 */
	public static String getVersion() {
		return VERSION;
	}

	/**
	 * This class is a no-operational version of a normal {@code LicenseMetricLogger}.
	 */
	private static class NullLicenseMetricLogger extends LicenseMetricLogger {

		/**
		 * Private constructor to prevent this class to be instantiated directly.
		 */
		private NullLicenseMetricLogger() {
		}

		/**
		 * This method is overwritten in order to prevent logging of metrics.
		 *
		 * @param metric {@link com.ibm.license.metric.Metric Metric} object that represents single metric
		 */
		@Override
		public void log(Metric metric) throws MetricPersistenceException {
		}
	}
}
