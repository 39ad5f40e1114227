package com.ibm.license.metric;

import com.ibm.license.metric.internal.InternalDebugLogger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * This class is used to configure various properties of the new metric file repositories of a {@link com.ibm.license.metric.LicenseMetricLogger LicenseMetricLogger} class
 * through the {@link com.ibm.license.metric.LicenseMetricLogger#setLoggerConfiguration LicenseMetricLogger.setLoggerConfiguration} static method.<br><br>
 *
 * For more information about it please refer to the JavaDoc of the {@link com.ibm.license.metric.LicenseMetricLogger LicenseMetricLogger} class.
 *
 */
public class LoggerConfiguration implements Cloneable {
	static final String COPYRIGHT = "(C) Copyright Acme Software 2014. All rights reserved.";

	// Configuration file name looked up on the class path
	private static final String CONFIGURATION_FILE_NAME = "license_metric_logger.properties";
	private static final String CONFIGURATION_JVM_PROPERTY = "license_metric_logger_configuration";
	private static final String OUTPUT_DIR_PROPERTY = "license.metric.logger.output.dir";
	private static final String MAX_FILE_SIZE_PROPERTY = "license.metric.logger.file.size";
	private static final String MAX_FILE_NUMBER_PROPERTY = "license.metric.logger.file.number";
	private static final String DEFAULT_PROGRAM_FILES_DIR = "c:\\Program Files";
	private static final String DEFAULT_OUTPUT_DIR_UNIX = "/var/ibm/common/slm";
	private static final int MIN_ALLOWED_FILE_SIZE = 10 * 1024;					//min file size - 10KB
	private static final int MAX_ALLOWED_FILE_SIZE = 1024 * 1024;				//max file size - 1MB
	/**
	 * The default equals the maximum allowed size.
	 */
	private static final int DEFAULT_FILE_SIZE = 1024 * 1024;
	private static final int MIN_ALLOWED_FILE_NUMBER = 1;						//min number of files - 1
	private static final int MAX_ALLOWED_FILE_NUMBER = 100;						//max number of files - 100
	private static final int DEFAULT_FILE_NUMBER = 10;
	private final static InternalDebugLogger debugLogger = InternalDebugLogger.getInternalDebugLogger(LoggerConfiguration.class.getName());

	/**
	 * Must stay below debugLogger. Static fields initialize in textual order, and
	 * getDefaultOutputDir logs through debugLogger, which would still be null if this line moved
	 * above it.
	 */
	private static final String DEFAULT_OUTPUT_DIR = getDefaultOutputDir();

	private String outputDir;
	private int maxFileSize;
	private int maxFileNumber;

	/**
	 * Private constructor used for cloning of the LoggerConfiguration object.
	 */
	private LoggerConfiguration(boolean forCloning) {
	}

	/**
	 * Constructs a new {@code LoggerConfiguration} object with the
	 * default values or with values read from the configuration file.<br>
	 *
	 * Values from the configuration file are set only when the file is
	 * provided. In this case, please refer to {@link com.ibm.license.metric.LicenseMetricLogger LicenseMetricLogger} class
	 * JavaDoc for more information on what the file location and proper content should be.
	 */
	public LoggerConfiguration() {
		// Defaults are set first, so a missing, unreadable or partial file leaves each unset value
		// at its default.
		try {
			//set the default values
			outputDir = DEFAULT_OUTPUT_DIR;
			maxFileSize = DEFAULT_FILE_SIZE;
			maxFileNumber = DEFAULT_FILE_NUMBER;

			//check if any valid configuration should be used
			if (isConfigurationProvidedByJvmProperty()) {
				debugLogger.info("LoggerConfiguration()", "Reading configuration from a file provided through the JVM property.");
				FileInputStream fis = null;
				try {
					// A relative path resolves against the JVM's working directory.
					fis = new FileInputStream(System.getProperty(CONFIGURATION_JVM_PROPERTY));
					readConfiguration(fis);
				} catch (Exception exception) {
					debugLogger.error("LoggerConfiguration()", "An error occured when reading configuration from a configuration file provided through the JVM property.", exception);
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (Exception exception) {
							debugLogger.error("LoggerConfiguration()", "An error occured when closing input stream from a configuration file provided through the JVM property.", exception);
						}
					}
				}
			} else if (isConfigurationProvidedOnClassPath()) {
				debugLogger.info("LoggerConfiguration()", "Reading configuration from a file placed on the classpath.");
				InputStream is = null;
				try {
					is = LoggerConfiguration.class.getClassLoader().getResourceAsStream(CONFIGURATION_FILE_NAME);
					readConfiguration(is);
				} catch (Exception exception) {
					debugLogger.error("LoggerConfiguration()", "An error occured when reading configuration from a configuration file that is placed on the classpath.", exception);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception exception) {
							debugLogger.error("LoggerConfiguration()", "An error occured when closing input stream from a configuration file that is placed on the classpath.", exception);
						}
					}
				}
			}
		} catch (Exception exception) {
			debugLogger.error("LoggerConfiguration()", "An unexpected error occured during LoggerConfiguration object initialization.", exception);
		}
	}

	/**
	 * Constructs a new {@code LoggerConfiguration} object with provided values.<br>
	 *
	 * @param outputDir          output directory of the metric files
	 * @param maxFileSize        maximum size of the metric file in bytes
	 * @param maxFileNumber      maximum number of the metric files
	 */
	public LoggerConfiguration(String outputDir, int maxFileSize, int maxFileNumber) {
		//set the default values
		this.outputDir = DEFAULT_OUTPUT_DIR;
		// Defaults come first because setOutputDir keeps the current value when given an empty or
		// null directory.
		this.maxFileSize = DEFAULT_FILE_SIZE;
		this.maxFileNumber = DEFAULT_FILE_NUMBER;

		//set desired values
		setOutputDir(outputDir);
		setMaxFileSize(maxFileSize);
		setMaxFileNumber(maxFileNumber);
	}

	/**
	 * Changes the output directory of the metric files to the provided value.
	 *
	 * @param outputDir The new output directory of the metric files.
	 */
	synchronized public void setOutputDir(String outputDir) {
		debugLogger.info("setOutputDir(String)", "Setting output dir to " + outputDir);

		// A whitespace-only value counts as empty. Accepted values are stored untrimmed.
		if (!isEmpty(outputDir)) {
			this.outputDir = outputDir;
		} else {
			debugLogger.warn("setOutputDir(String)", "The output dir has not been changed because provided parameter is empty or null. outputDir=" + outputDir);
		}
	}

	/**
	 * Checks the current output directory of the metric files.
	 *
	 * @return The output directory of the metric files.
	 */
	synchronized public String getOutputDir() {
		return this.outputDir;
	}

	/**
	 * Changes the maximum size of the metric file (bytes). The default value is {@value #DEFAULT_FILE_SIZE}.
	 *
	 * @param maxFileSize The new maximum file size.
	 * <br>The minimum value is {@value #MIN_ALLOWED_FILE_SIZE}
	 * <br>The maximum value is {@value #MAX_ALLOWED_FILE_SIZE}
	 */
	synchronized public void setMaxFileSize(int maxFileSize) {
		debugLogger.info("setMaxFileSize(int)", "Trying to set the maximum file size to " + maxFileSize);
		// The allowed range is 10,240 to 1,048,576 inclusive. Out-of-range values fall back to the
		// default rather than being clamped, so 5,000 becomes 1,048,576, not 10,240.
		if (maxFileSize > MAX_ALLOWED_FILE_SIZE) {
			debugLogger.warn("setMaxFileSize(int)", "Provided maximum file size exceeds maximum allowed value which is " + MAX_ALLOWED_FILE_SIZE + ". Setting the value to default: " + DEFAULT_FILE_SIZE);
			this.maxFileSize = DEFAULT_FILE_SIZE;
		} else if (maxFileSize < MIN_ALLOWED_FILE_SIZE) {
			debugLogger.warn("setMaxFileSize(int)", "Provided maximum file size is below minimum allowed value which is " + MIN_ALLOWED_FILE_SIZE + ". Setting the value to default: " + DEFAULT_FILE_SIZE);
			this.maxFileSize = DEFAULT_FILE_SIZE;
		} else {
			this.maxFileSize = maxFileSize;
		}
	}

	/**
	 * Checks the maximum size of a metric file.
	 *
	 * @return The maximum size of a metric file.
	 */
	synchronized public int getMaxFileSize() {
		return this.maxFileSize;
	}

	/**
	 * Changes the maximum number of metric files. The default value is {@value #DEFAULT_FILE_NUMBER}.
	 *
	 * @param maxFileNumber The new maximum number of the metric files.
	 *  <br>The minimum value is {@value #MIN_ALLOWED_FILE_NUMBER}
	 *  <br>The maximum value is {@value #MAX_ALLOWED_FILE_NUMBER}
	 */
	synchronized public void setMaxFileNumber(int maxFileNumber) {
		debugLogger.info("setMaxFileNumber(int)", "Trying to set the maximum file number to " + maxFileNumber);
		// The allowed range is 1 to 100 inclusive. Out-of-range values fall back to the default,
		// so 0 or 150 become 10.
		if (maxFileNumber > MAX_ALLOWED_FILE_NUMBER) {
			debugLogger.warn("setMaxFileNumber(int)", "Provided maximum file number exceeds maximum allowed value which is " + MAX_ALLOWED_FILE_NUMBER + ". Setting the value to default: " + DEFAULT_FILE_NUMBER);
			this.maxFileNumber = DEFAULT_FILE_NUMBER;	
		} else if (maxFileNumber < MIN_ALLOWED_FILE_NUMBER) {
			debugLogger.warn("setMaxFileNumber(int)", "Provided maximum file number is below minimum allowed value which is " + MIN_ALLOWED_FILE_NUMBER + ". Setting the value to default: " + DEFAULT_FILE_NUMBER);
			this.maxFileNumber = DEFAULT_FILE_NUMBER;	
		} else {
			this.maxFileNumber = maxFileNumber;
		}
	}

	/**
	 * Checks the maximum number of metric files.
	 *
	 * @return The maximum number of metric files.
	 */
	synchronized public int getMaxFileNumber() {
		return this.maxFileNumber;
	}

	/**
	 * Respects the Java API way to clone the objects.
	 *
	 * @return Copy of the {@code LoggerConfiguration} object.
	 */
	@Override
	protected synchronized Object clone() throws CloneNotSupportedException {
		// Uses the private constructor so no defaults are set and no configuration file is read.
		// Fields are copied directly, skipping the setters' logging and checks, since every value
		// here was set through a setter or a default.
		LoggerConfiguration newConfiguration = new LoggerConfiguration(true);
		newConfiguration.outputDir = this.outputDir;
		newConfiguration.maxFileSize = this.maxFileSize;
		newConfiguration.maxFileNumber = this.maxFileNumber;
		return newConfiguration;
	}

	/**
	 * Private method that checks if the configuration is provided by the JVM property
	 * and returns true when it is and otherwise false.
	 *
	 * @return True when the configuration is provided by the JVM property and otherwise false.
	 */
	private boolean isConfigurationProvidedByJvmProperty() {
		// Only presence is checked. An empty value still selects this branch, and the failed open
		// is then logged with the defaults kept.
		final String jvmPropertyValue = System.getProperty(CONFIGURATION_JVM_PROPERTY);
		debugLogger.info("isConfigurationProvidedByJvmProperty()", "The JVM property: " + CONFIGURATION_JVM_PROPERTY + "=" + jvmPropertyValue);
		return jvmPropertyValue != null;
	}

	/**
	 * Private method that checks if the configuration is provided on the classpath of the application
	 * and returns true when it is and otherwise false.
	 *
	 * @return True when the configuration is provided on the classpath of the application and otherwise false.
	 */
	private boolean isConfigurationProvidedOnClassPath() {
		URL configurationFileUrl = LoggerConfiguration.class.getClassLoader().getResource(CONFIGURATION_FILE_NAME);
		debugLogger.info("isConfigurationProvidedOnClassPath()", "The configuration file URL: " + CONFIGURATION_FILE_NAME + "=" + configurationFileUrl);
		return configurationFileUrl != null;
	}

	/**
	 * Determines whether Java is running in Windows.
	 *
	 * @return true if the system part is Windows. Otherwise false.
	 */
	private static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/**
	 * Determines whether a String is empty.
	 *
	 * @param text a String to check whether it is empty or not.
	 * @return true if the text is null or empty. Otherwise false.
	 */
	private static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}

	/**
	 * Returns a default output dir based on if Java is running as Unix or Windows.
	 *
	 * @return The default output dir
	 */
	private static String getDefaultOutputDir() {
		String defaultDir = DEFAULT_OUTPUT_DIR_UNIX;
		if (isWindows()) {
			defaultDir = getDefaultOutputDirForWindows();
		}
		debugLogger.info("getDefaultOutputDir()", "The default output dir based on operating system is " + defaultDir);
		return defaultDir;
	}

	/**
	 * Returns the default output dir if Java is running as Windows.
	 *
	 * @return The default output dir for Windows
	 */
	private static String getDefaultOutputDirForWindows() {
		//read the %ProgramFiles% directory and fall back to c:\Program Files
		//when the variable is empty or cannot be read
		String programFilesDir = null;

		try {
			// getenv can throw a SecurityException. The error is logged and the fallback below is
			// used.
			programFilesDir = System.getenv("ProgramFiles");
		} catch (Exception exception) {
			debugLogger.error("getDefaultOutputDirForWindows()", "An error occured when trying to read the %ProgramFiles% environment variable", exception);
		}

		if (isEmpty(programFilesDir)) {
			programFilesDir = DEFAULT_PROGRAM_FILES_DIR;
		}
		// A value of c:\Program Files gives c:\Program Files\ibm\common\slm.
		return programFilesDir + "\\ibm\\common\\slm";
	}

	/**
	 * Reads the configuration parameters from the provided input stream
	 *
	 * @param inputStream The input stream that the configuration will be read from
	 */
	private void readConfiguration(InputStream inputStream) {
		try {
			Properties properties = new Properties();
			properties.load(inputStream);

			// Each property is handled on its own, so a bad or missing value does not stop the
			// ones after it from being read.
			String readPropertyValue = (String)properties.get(OUTPUT_DIR_PROPERTY);
			if (readPropertyValue != null) {
				this.setOutputDir(readPropertyValue);
			} else {
				debugLogger.info("readConfiguration(InputStream)", "The " + OUTPUT_DIR_PROPERTY + " property has not been found in the configuration file. The default value will be used: " + DEFAULT_OUTPUT_DIR + ".");
			}

			readPropertyValue = (String)properties.get(MAX_FILE_SIZE_PROPERTY);
			if (readPropertyValue != null) {
				try {
					// A value that does not parse as an int, such as 1MB, keeps the current size.
					// A parsed value out of range is reset to the default by the setter.
					this.setMaxFileSize(Integer.parseInt(readPropertyValue));
				} catch (Exception exception) {
					debugLogger.error("readConfiguration(InputStream)", "Value of the " + MAX_FILE_SIZE_PROPERTY + " property that is defined in the configuration file is invalid: " + readPropertyValue + ". The default value will be used: " + DEFAULT_FILE_SIZE + ".", exception);
				}
			} else {
				debugLogger.info("readConfiguration(InputStream)", "The " + MAX_FILE_SIZE_PROPERTY + " property has not been found in the configuration file. The default value will be used: " + DEFAULT_FILE_SIZE + ".");
			}

			readPropertyValue = (String)properties.get(MAX_FILE_NUMBER_PROPERTY);
			if (readPropertyValue != null) {
				try {
					// Parse failures keep the current count. Out-of-range numbers are reset to the
					// default by the setter.
					this.setMaxFileNumber(Integer.parseInt(readPropertyValue));
				} catch (Exception exception) {
					debugLogger.error("readConfiguration(InputStream)", "Value of the " + MAX_FILE_NUMBER_PROPERTY + " property that is defined in the configuration file is invalid: " + readPropertyValue + ". The default value will be used: " + DEFAULT_FILE_NUMBER + ".", exception);
				}
			} else {
				debugLogger.info("readConfiguration(InputStream)", "The " + MAX_FILE_NUMBER_PROPERTY + " property has not been found in the configuration file. The default value will be used: " + DEFAULT_FILE_NUMBER + ".");
			}
		} catch (Exception exception) {
			// If load itself fails, no setter has run and every value stays at its default.
			debugLogger.error("readConfiguration(InputStream)", "An unexpected error occured when reading the configuration file.", exception);
		}
	}
}
