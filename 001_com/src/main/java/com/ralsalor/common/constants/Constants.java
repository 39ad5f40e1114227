/*
 * Collects the string, number, collection and flag values shared across the program. These cover
 * file and folder names used when packaging and serving applications, schema package names, header
 * and cookie names, and keys for system and naming-service properties. None of the fields can be
 * reassigned, and the lists and set are wrapped unmodifiable, so attempts to change them throw
 * UnsupportedOperationException. A few members are computed when the class is first initialized:
 * the UTF-8 Charset and three flags read from system properties. isRunningFromDevelopment instead
 * reads its property on each call. Several paths are built from earlier constants, so editing a
 * base value changes every path derived from it.
 */
package com.ralsalor.common.constants;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The String and int fields set from literals or from other such fields are compile-time
 * constants, so the compiler copies their values into every class that reads them. After one is
 * edited, dependent classes must be recompiled to see the new value. The collections, the Charset
 * and the boolean flags are read at run time instead.
 */
public class Constants {
	
	public static final String ANALYTICS_TRACKING_ID = "x-wl-analytics-tracking-id";
	
	public static final String PREPARED_STATEMENT = "preparedStatement";
	
	/**
	 * Has a trailing slash and no leading one, so the preview path below adds "/" in front and
	 * appends "preview/" directly, giving "/apps/services/preview/...".
	 */
	public static final String GADGET_SERVING_WEBAPP_CONTEXT = "apps/services/";
	public static final String ENVIRONMENT_PREVIEW = "preview";
	
	public static final String CVS_FOLDER="CVS";
	public static final String SVN_FOLDER=".svn";
	public static final String JAZZ_IGNORE_FILE = ".jazzignore";
	public static final String GIT_IGNORE_FILE = ".gitignore";
	public static final String GIT_ATTRIBUTE_FILE = ".gitattributes";
	
	public static final String NATIVE_FOLDER = "native";
	/**
	 * Arrays.asList gives a fixed-size list and the unmodifiable wrapper also blocks set, so
	 * neither name can be changed or removed at run time.
	 */
	public static final List<String> NATIVE_FOLDER_IGNORED_SUBDIRS = Collections.unmodifiableList(Arrays.asList("bin", "gen"));
	
	public static final String ADAPTER_PATH_HEADER_NAME = "AdapterFolderPath";
	
	/**
	 * The HashSet makes contains a constant-time lookup but keeps no order. Matching is exact and
	 * case-sensitive, so "thumbs.db" would not match "Thumbs.db".
	 */
	public static final Set<String> FILES_TO_EXCLUDE_FROM_WLAPP = Collections.unmodifiableSet(
		new HashSet<String>(Arrays.asList(".DS_Store",
										JAZZ_IGNORE_FILE,
										GIT_IGNORE_FILE,
										GIT_ATTRIBUTE_FILE,
										"Thumbs.db")));
	
	/**
	 * SKIN_LOADER_JS_FILENAME is declared further down, and an unqualified forward reference in a
	 * static initializer would not compile. Qualifying it with the class name is allowed, and
	 * because that field is a compile-time constant, its value here is already "skinLoader.js"
	 * rather than null. This list repeats the exclusion set's names instead of reusing that set,
	 * so a name added to one is not added to the other.
	 */
	public static final List<String> FILES_TO_IGNORE_DURING_CHECKSUM = Collections.unmodifiableList(
			Arrays.asList(Constants.SKIN_LOADER_JS_FILENAME, 
							"checksum.js",
							".DS_Store",
							JAZZ_IGNORE_FILE,
							GIT_IGNORE_FILE,
							GIT_ATTRIBUTE_FILE,
							"Thumbs.db"));
	
	/**
	 * Prefix + machine name + STAMP_SUFFIX forms one HTML comment on its own new line. For
	 * example, "\n<!-- Built by Ralsalor on machine " + "host1" + " -->".
	 */
	public static final String STAMP_PREFIX = "\n<!-- Built by Ralsalor on machine ";
    public static final String STAMP_SUFFIX = " -->";

	public static final String UTF8 = "UTF-8";
	/**
	 * A single char, so this String has length 1; encoded as UTF-8 it becomes the three bytes EF
	 * BB BF.
	 */
	public static final String BOM = "\uFEFF";
	/**
	 * Entries keep their leading dot, unlike DEFAULT_IGNORE_MEDIA_EXTENSIONS, which lists bare
	 * extensions inside one string.
	 */
	public static final List<String> BOM_FILES = Collections.unmodifiableList(Arrays.asList(".js", ".html", ".css"));
	
	/**
	 * Resolved once at class initialization. The lookup cannot fail because every Java runtime
	 * must support UTF-8, and it yields the same charset as StandardCharsets.UTF_8.
	 */
	public static final Charset UTF8_CHARSET = Charset.forName(UTF8);

	/*
	 * Constants that relate to the application descriptor file format.
	 */
	public static final String APPLICATION_DESCRIPTOR_FILENAME = "application-descriptor.xml";
	public static final String BUILD_SETTINGS_FILENAME = "build-settings.xml";
	public static final String BUILD_SETTINGS_SCHEMA = "com.ralsalor.build.settings";
	public static final String AUTHENTICATION_CONFIG_FILENAME = "authenticationConfig.xml";
	public static final String SMS_CONFIG_FILENAME = "SMSConfig.xml";
	public static final String SHELL_DESCRIPTOR_FILENAME = "shell-descriptor.xml";
	public static final String APPLICATION_DESCRIPTOR_SCHEMA = "com.ralsalor.widget.descriptor.schema";
	public static final String AUTHENTICATION_CONFIG_SCHEMA = "com.ralsalor.core.auth.schema";
	
	public static final String SMS_CONFIG_SCHEMA = "com.ralsalor.server.notification.sms.jaxb";
	
	// Constants that relate to native descriptor file format
	public static final String NATIVE_ANDROID_APP_DESCRIPTOR_SCHEMA = "com.ralsalor.nativeapp.android.schema";
	public static final String NATIVE_IOS_APP_DESCRIPTOR_SCHEMA = "com.ralsalor.nativeapp.ios.schema";
	public static final String NATIVE_J2ME_APP_DESCRIPTOR_SCHEMA = "com.ralsalor.nativeapp.javame.schema";
	public static final String NATIVE_WINDOWSPHONE8_APP_DESCRIPTOR_SCHEMA = "com.ralsalor.nativeapp.windowsphone8.schema";
	public static final String NATIVE_WINDOWS8_APP_DESCRIPTOR_SCHEMA = "com.ralsalor.nativeapp.windows8.schema";
	public static final String NATIVE_WINDOWSPHONEUNIVERSAL_APP_DESCRIPTOR_SCHEMA = "com.ralsalor.nativeapp.windowsphoneuniversal.schema";

	
	/*
	 * suffix to the application
	 */
	public static final String NATIVE_APP_DESCRIPTOR_SUFFIX = "native";
	
	public static final String SHELL_DESCRIPTOR_SCHEMA = "com.ralsalor.shell.schema";

	/*
	 * Constants that relate to how applications are served
	 */
	// Web application top-level constants
	public static final String PREVIEW_APPLICATION_WEB_PATH = "/" + GADGET_SERVING_WEBAPP_CONTEXT + "preview/{0}/{1}/{2}/{3}";
	/**
	 * Like the preview path above, the {n} markers follow java.text.MessageFormat, which fills
	 * them by argument position. Formatting this pattern with "a" and "b" gives "www/a/b", and the
	 * preview pattern with "a", "b", "c", "d" gives "/apps/services/preview/a/b/c/d". A numeric
	 * argument such as 1000 would be formatted with a grouping separator, giving "1,000" in an
	 * English locale.
	 */
	public static final String WEB_APPLICATION_SERVLET_PATH = "www/{0}/{1}";
	public static final String BINARY_APPLICATION__DOWNLOAD_SERVLET_PATH = "download/{0}/{1}";
	public static final String APPLICATION_DEFAULT_VERSION = "1.0";
	
	/*
	 *  Constants that relate to the deployable format
	 */
	// package folder
	public static final String PACKAGE_FOLDER = "package";			
	
	// deployment folder names
	public static final String DEPLOYABLE_WWW_FOLDER = "www";					// the folder that contains the application itself			
	public static final String DEPLOYABLE_PREVIEW_FOLDER = "preview";			// the folder that contains preview metadata for each environment
	public static final String DEPLOYABLE_META_FOLDER = "meta";					// the folder that contains description files like thumbnail images
	public static final String DEPLOYABLE_PUBLIC_FOLDER = "public";				// the folder that contains public resources
	public static final String DEPLOYABLE_BINARY_FOLDER = "bin";				// the folder that contains binary versions of apps
	
	public static final String REQ_PATH_LOGOUT = "logout";
	public static final String NATIVE_RESOURCES_FOLDER = "nativeResources";

	public static final String APPLICATION_THUMBNAIL_FORMAT = "png";
	public static final String APPLICATION_THUMBNAIL_FILENAME = "thumbnail." + APPLICATION_THUMBNAIL_FORMAT;
	/**
	 * Resolves to "meta/thumbnail.png". The folder is written as a literal rather than taken from
	 * DEPLOYABLE_META_FOLDER, so changing that constant does not change this path.
	 */
	public static final String DEPLOYABLE_THUMBNAIL_PATH = "meta/"+APPLICATION_THUMBNAIL_FILENAME;
	public static final String DEPLOYABLE_NAME_DELIMITER = "-";
	/**
	 * Has no leading dot, unlike USER_FILES_SUFFIX and ADAPTER_FILE_SUFFIX, so a file name built
	 * from it needs the dot added separately.
	 */
	public static final String DEPLOYABLE_FILENAME_SUFFIX = "wlapp";
	
	// Push certificate file names
	public static final String PUSH_CERT_PROD = "apns-certificate-production.p12";
	public static final String PUSH_CERT_SANDBOX = "apns-certificate-sandbox.p12";
	public static final int    PUSH_CERT_PROD_WARNING_PERIOD = 30;
	public static final int    PUSH_CERT_SANDBOX_WARNING_PERIOD = 7;

	// Minimum Android API level
	public static final int REQUIRED_MIN_ANDROID_API_LEVEL = 10;
	
	// Recommended targeting Android API Level
	public static final int RECOMMENDED_TARGETING_ANDROID_API_LEVEL = 23;

	// The application version header
	public static final String APP_VERSION_HEADER = "x-wl-app-version";
	
	// Constants that are used internally
	public static final String ID_KEY = "id";
	public static final String MESSAGE_KEY = "message";
	public static final String ADDITIONAL_MESSAGE_KEY = "additionalMessage";
	public static final String PRODUCT_VERSION_FIELD_KEY = "productVersion";
	
	// Cache manifest file name
	public static final String CACHE_MANIFEST_FILE_NAME = "ralsalor.manifest";
	/**
	 * Equals CACHE_MANIFEST_FILE_NAME followed by ".bak", but is written as its own literal, so
	 * renaming the manifest does not rename its backup.
	 */
	public static final String CACHE_MANIFEST_BACKUP_FILE_NAME = "ralsalor.manifest.bak";
	
	// iOS Folder
	public static final String IOS_FOLDER_NAME = "ios";

	// User files suffix
	public static final String USER_FILES_SUFFIX = ".wluser";
	public static final String WL_DEVELOPER_FILENAME = ".wldeveloper";
	public static final String X_WL_PLATFORM_VERSION = "x-wl-platform-version";
	
	// AIR icon file names
	public static final String AIR_ICON_16x16_FILENAME = "icon16x16.png";
	public static final String AIR_ICON_32x32_FILENAME = "icon32x32.png";
	public static final String AIR_ICON_48x48_FILENAME = "icon48x48.png";
	public static final String AIR_ICON_128x128_FILENAME = "icon128x128.png";
	
	// Dashboard and Vista package file names
	public static final String DASHBOARD_DEFAULT_IMAGE_FILENAME = "Default.png";
	public static final String DASHBOARD_DEFAULT_IMAGE_ALTERNATE_FILENAME = "splash.png";
	public static final String DASHBOARD_ICON_IMAGE_FILENAME = "Icon.png";
	public static final String VISTA_ICON_IMAGE_FILENAME = "icon.png";
	public static final String VISTA_DOCK_IMAGE_FILENAME = "dock.png";
	
	// Other constants
	// Words that cannot be used as an application name
	public static final List<String> ILLEGAL_APPLICATION_NAMES = Collections.unmodifiableList(Arrays.asList("app", "application", "auth", "messages", "reset"));
	
	/**
	 * Entries are separated by a comma and a space, so splitting on "," alone leaves a leading
	 * space on five of the six entries. Splitting on ",\\s*" yields "png", "jpg", "jpeg", "gif",
	 * "mp4" and "mp3".
	 */
	public static final String DEFAULT_IGNORE_MEDIA_EXTENSIONS = "png, jpg, jpeg, gif, mp4, mp3";
	public static final String SKIN_LOADER_JS_FILENAME = "skinLoader.js";
	public static final String SKIN_LOADER_HTML_FILENAME = "skinLoader.html";
	/**
	 * Ends with a slash, so a value appended directly completes the path: this prefix plus "x"
	 * gives "/applications/get/thumbnailUrl/x".
	 */
	public static final String DEPLOYED_APPLICATION_THUMBNAIL_PATH_PREFIX = "/applications/get/thumbnailUrl/";
	public static final String TRANSFORMATION = "transformation";
	
	public static final String WL_SERVER_SYMBOLIC_NAME = "com.ralsalor.ralsalor-server-core";
	public static final String WL_PROJECT_CUSTOMIZATION_HEADER = "X-WL-ProjectCustomization";
	public static final String CUSTOMIZATION_JAR_SUFFIX = "-customization.jar";
	
	public static final String BIN_FOLDER = "bin";
	
	public static final String XML_FILE_SUFFIX = ".xml";
	
	public static final String ADAPTER_FILE_SUFFIX = ".adapter";
	
	public static final String CERTIFICATE_FOLDER_NAME = "certificates";
	public static final String CERTIFICATE_README_FILE_NAME = "readme.txt";
	
	public static final String SERVLET_INITIALIZED_ATTRIBUTE = "com.ralsalor.server.bundle.project.initialized";
	public static final String SERVLET_PROJECT_LOCAL_ATTRIBUTE = "com.ralsalor.server.bundle.project.projectlocal";
	public static final String SERVLET_API_METHOD_HANDLER_MGR_ATTRIBUTE = "com.ralsalor.server.bundle.project.apimethodhandlermgr";
	
	/**
	 * A fixed-size, unmodifiable list of two file names; contains performs an exact,
	 * case-sensitive match against them.
	 */
	public static final List<String> OAUTH_FILTER_FILE_NAMES = Collections.unmodifiableList(
			Arrays.asList("com.ibm.ralsalor.oauth.tai_1.0.0.jar", "OAuthTai-1.0.mf"));
	
	
	// Ralsalor Home folder property and environment variable property.
	public static final String RALSALOR_HOME_PROPERTY = "ralsalor.home";
	public static final String RALSALOR_HOME_ENV_PROPERTY = "RALSALOR_HOME";
	public static final String RALSALOR_STUDIO_PLUGIN_ID = "com.ralsalor.studio.plugin";
	
	/**
	 * Held as an int, unlike DEFAULT_MAX_CONCURENT_CONNECTIONS, which is stored as text.
	 */
	public static final int DEFAULT_SERVER_PORT = 10080;
	
	public static final String SHELL_COMPONENT_SUFFFIX = ".wlshell";
	public static final String SHELL_FRAGMENT_INJECTION_FOLDER = "fragments";
	
	public static final String APPLICATIONS_FOLDER_NAME = "apps";
	public static final String COMPONENTS_FOLDER_NAME = "components";
	public static final String ADAPTERS_FOLDER_NAME = "adapters";
	public static final String SERVICES_FOLDER_NAME = "services";
	public static final String APPLICATIONS_BACKUP_FOLDER_NAME = "apps-backup";
	public static final String NATIVE_APP_FOLDER = "nativeApp";
	public static final String BUILD_GRADLE = "build.gradle";
	
	/**
	 * The four fragment names share the ".wlfragment" ending, but no constant holds that ending,
	 * so each name carries it as a literal.
	 */
	public static final String HTML_FRAGMENT_HEAD_TOP_FILENAME = "head-top.wlfragment";
	public static final String HTML_FRAGMENT_HEAD_BOTTOM_FILENAME = "head-bottom.wlfragment";
	public static final String HTML_FRAGMENT_BODY_TOP_FILENAME = "body-top.wlfragment";
	public static final String HTML_FRAGMENT_BODY_BOTTOM_FILENAME = "body-bottom.wlfragment";
    
	public static final String MSG_STRING_APPLICATION = "application";
	public static final String MSG_STRING_ADAPTER = "adapter";

	public static final String CONSOLE_DEFAULT_ALIAS = "/console";
	public static final String CONSOLE_DEFAULT_LOCATION = "/com/ralsalor/console/webapp";
	public static final String CONSOLE_DEFAULT_FILE = "projectNotStarted.html";
	
	public static final String ADAPTER_INTEGRATION_SCHEMA = "com.ralsalor.integration.schema";
	
	public static final String ADAPTER_NOTP_SCHEMA = "com.ralsalor.adapters.notp.schema";
	public static final String CI_ADAPTER_SCHEMA = "com.ralsalor.adapters.notp.ci.schema";
	public static final String SAP_ADAPTER_SCHEMA = "com.ralsalor.adapters.notp.sap.schema";
	public static final String LDAP_ADAPTER_SCHEMA = "com.ralsalor.adapters.notp.ldap.schema";
	public static final String JMS_ADAPTER_SCHEMA = "com.ralsalor.adapters.notp.jms.schema";
	public static final String HTTP_ADAPTER_SCHEMA = "com.ralsalor.adapters.notp.http.schema";
	public static final String SQL_ADAPTER_SCHEMA = "com.ralsalor.adapters.notp.sql.schema";

	public static final String APPLICATION_BAR_FOLDER_NAME="applicationBar";
	public static final String BASE_FOLDER = "base"; 
	public static final String CSS_FOLDER_NAME = "css"; 
	public static final String IMAGES_FOLDER_NAME = "images"; 
	public static final String JS_FOLDER_NAME = "js"; 
	public static final String PREVIEW_FOLDER_NAME = "preview";
	public static final String ENVIRONMENTS_FOLDER ="environments";
	/**
	 * Resolves to "environments/versions.properties" and is built from ENVIRONMENTS_FOLDER one
	 * line above, so renaming that folder moves this file too.
	 */
	public static final String NATIVE_VERSIONS_FILE = ENVIRONMENTS_FOLDER + "/" + "versions.properties";
	public static final String JSLIB_FOLDER = "jslib";
	public static final String JSLIB_EX_FOLDER = "jslibexpanded";
	/**
	 * Resolves to "environments/base". These joined paths always use "/", whatever the host file
	 * separator is.
	 */
	public static final String ENVIRONMENTS_BASE_FOLDER = ENVIRONMENTS_FOLDER + "/" + BASE_FOLDER; 
	/**
	 * Resolves to "/images/env/", with slashes at both ends, so joining it between a base path and
	 * a file name needs no extra separators.
	 */
	public static final String ENVIRONMENTS_IMAGES_FOLDER = "/" + IMAGES_FOLDER_NAME + "/env/";
	public static final String COMMON_FOLDER_NAME ="common";
	public static final String DEFAULT_SKIN_ID = "default";
	
	public static final int DEFAULT_AIR_WIDTH = 320;
	public static final int DEFAULT_AIR_HEIGHT = 420;
	
	/**
	 * Evaluated once when the class is initialized, so setting the property later has no effect.
	 * Only the property's presence is tested, so -DserverDevEnv=false still yields true.
	 */
	public static final boolean IS_SERVER_DEVELOPMENT = System.getProperty("serverDevEnv") != null;
	
	/**
	 * Uses the same once-only, presence-only test as IS_SERVER_DEVELOPMENT.
	 */
	public static final boolean IS_DEBUGGING_SERVER = System.getProperty("wlDebugJeeJar") != null;
	
	/**
	 * Uses the same once-only, presence-only test as IS_SERVER_DEVELOPMENT.
	 */
	public static final boolean IS_DEBUGGING_ANDROID = System.getProperty("wlDebugAndroid") != null;

	public static final String SYNC_START = "wlSyncStart";
	
	public static final String MANAGEMENT_WAIT_TIMEOUT = "wlMgmtWaitTimeout";
	
	/**
	 * Reads the property on every call, so unlike the three flags above it reflects
	 * System.setProperty or clearProperty calls made after class initialization. As with those
	 * flags, any value, including "false", counts as set.
	 */
	public static boolean isRunningFromDevelopment() {
		return System.getProperty("wlDevEnv") != null;
	}
	
	/**
	 * Each placeholder is its property name wrapped in "${" and "}": "project.build.version"
	 * becomes "${project.build.version}". The two forms are separate literals, so a renamed
	 * property must be renamed in both.
	 */
	public static final String PROJECT_BUILD_VERSION_PLACEHOLDER = "${project.build.version}";
	public static final String PROJECT_MIGRATION_VERSION_PLACEHOLDER = "${migration.version}";
	
	public static final String PROJECT_BUILD_VERSION_PROPERTY = "project.build.version";
	public static final String PROJECT_MIGRATION_VERSION_PROPERTY = "migration.version";
	
	public static final String WL_VERSION = "wl_version";
	public static final String WL_COMPATIBLE_VERSION = "wl_compatible_version";
	
	/**
	 * Starts with a slash, so appending it to a folder path without a trailing slash gives a path
	 * such as "proj/.settings/...".
	 */
	public static final String WL_PROJECT_PREF_FILE = "/.settings/org.eclipse.core.resources.prefs"; 
	
	/**
	 * Versions are stored as dotted strings, so ordering them needs a numeric comparison of each
	 * part; String.compareTo would place "10.0.0" before "5.0.5".
	 */
	public static final String VERSION_505 = "5.0.5";
	public static final String VERSION_506 = "5.0.6";
	public static final String VERSION_600 = "6.0.0";
	public static final String VERSION_620 = "6.2.0";
	public static final String VERSION_ALTAIR = "6.3.0";
	public static final String VERSION_BAHAM = "7.0.0";
	public static final String VERSION_CAPELLA = "7.1.0";
	
	public static final String NATIVE_VERSION_WARNING_POSTFIX = "warnversion";
	public static final String NATIVE_VERSION_POSTFIX = "native";
	public static final String NATIVE_CODE_ID_SEPARATOR = "-";
	
	public static final String HEADER_APP_DETAILS = "x-wl-app-details";
	public static final String APP_DETAILS = "applicationDetails";
	public static final String PLATFORM_VERSION = "platformVersion";

	public static final String SERVER_TYPE = "ibm.ralsalor.topology.platform";
	
	public static final String SERVER_CLUSTER_MODE = "ibm.ralsalor.topology.clustermode";
	
	/**
	 * Like the other dotted names in this block, this holds only a lookup key; the class stores no
	 * value for the setting it names.
	 */
	public static final String JMX_CONNECTION_TYPE = "ibm.ralsalor.admin.jmx.connector";
	public static final String JMX_DMGR_HOST = "ibm.ralsalor.admin.jmx.dmgr.host";
	public static final String JMX_DMGR_PORT = "ibm.ralsalor.admin.jmx.dmgr.port";
	
	public static final String MGMT_SERVICE_ENV_ID = "ibm.ralsalor.admin.environmentid";
	public static final String MGMT_SERVICE_LOCK_MASTER = "ibm.ralsalor.admin.lock.master";
	public static final String MGMT_SERVICE_LOCK_MASTER_DETECT_TIMEOUT = "ibm.ralsalor.admin.lock.master.detection.timeout";
	public static final String MGMT_SERVICE_LOCK_MASTER_CONNECT_TIMEOUT = "ibm.ralsalor.admin.lock.master.connect.timeout";
	
	public static final String MGMT_SERVICE_LOCK_MASTER_AUTODETECT_DELAY = "ibm.ralsalor.admin.lock.master.detection.delay";
	
	public static final String COMMIT_TIMEOUT = "commitTimeout";
	public static final String AUTHENTICATE_HEADER = "WWW-Authenticate"; 
	
	public static final String WL_DEFAULT_ACCESS_TOKEN_SCOPE = "wl-default-scope"; 

	public static final String FILES_LIST_FILE_NAME = "filelist";
	
	public static final String DEBUG_TWO_PHASE_COMMIT = "ibm.ralsalor.admin.debug2pc";
	public static final String RHINO_DEBUGGER = "ibm.ralsalor.rhino.debug";
	
	public static final String JNDI_CONFIGURATION = "ibm.ralsalor.jndi.configuration";
	public static final String JNDI_CONFIGURATION_PATH = "ibm.ralsalor.jndi.file";
	public static final String DEBUG_JNDI_FROM_PROPERTIES = "ibm.ralsalor.admin.debugJNDIFromProperties";	
	
	public static final String DEBUG_FORCE_MASTER_SLAVE_LOCK_HANDLER = "wlDevEnv.forceMasterSlaveLockHandler";
	
	/**
	 * Stored as text rather than an int, so numeric use needs parsing; Integer.parseInt on it
	 * gives 50.
	 */
	public static final String DEFAULT_MAX_CONCURENT_CONNECTIONS = "50";
	
	/**
	 * HTTP header names are case-insensitive, so these mixed-case names and lower-case ones such
	 * as APP_VERSION_HEADER match headers on the wire regardless of case. A plain String.equals
	 * comparison against them would still be case-sensitive.
	 */
	public static final String SESSION_ID_HEADER = "X-WL-Session";
	public static final String AUTHORIZATION_ID_HEADER = "X-WL-Auth";
	public static final String CLIENT_ID_HEADER = "X-WL-ClientID";
	public static final String SIGNED_CLIENT_ID_HEADER = "X-WL-S-ClientID";
	
	public static final String BUILD_RESOURCES_FOLDER_NAME="wlBuildResources";
	
	public static final String ENABLE_STANDALONE_RUNTIME = "STANDALONE_RUNTIME";
	
	// Key Stores properties names
	public static final String CA_KEYSTORE_PATH_PROPERTY = "wl.ca.keystore.path";
	/**
	 * These fields hold property names only; no keystore path, type, alias or password value is
	 * stored in this class.
	 */
	public static final String CA_KEYSTORE_TYPE_PROPERTY = "wl.ca.keystore.type";
	public static final String CA_KEYSTORE_PASSWORD_PROPERTY = "wl.ca.keystore.password";
	public static final String CA_KEY_ALIAS_PROPERTY = "wl.ca.key.alias";
	public static final String CA_KEY_ALIAS_PASSWORD_PROPERTY = "wl.ca.key.alias.password";
	
	// Analytics Session Cookie names
	public static final String ANALYTICS_SESSION_COOKIE_APP_NAME = "ANALYTICS_APP_NAME";
	public static final String ANALYTICS_SESSION_COOKIE_ENVIRONMENT = "ANALYTICS_ENVIRONMENT";
	public static final String ANALYTICS_SESSION_COOKIE_DEVICE_MODEL = "ANALYTICS_DEVICE_MODEL";
	public static final String ANALYTICS_SESSION_COOKIE_OS_VERSION = "ANALYTICS_OS_VERSION";
	public static final String ANALYTICS_SESSION_COOKIE_APP_VERSION = "ANALYTICS_APP_VERSION";
	public static final String ANALYTICS_SESSION_COOKIE_SESSION_ID = "ANALYTICS_SESSION_ID";
	
	
	public static final String HEARTBEAT_RATE = "ibm.ralsalor.admin.farm.heartbeat";
	public static final String HEARTBEAT_RATE_DEV = "ibm.ralsalor.admin.farm.heartbeat.dev";
	public static final String MISSED_HEARTBEATS_TIMEOUT_JNDI = "ibm.ralsalor.admin.farm.missed.heartbeats.timeout";
	
	// Cloudant JNDI properties names
	public static final String CLOUDANT_URL_PROPERTY = "mfp.db.cloudant.url";
	/**
	 * These are key names for database connection settings; the URL, user name and password
	 * themselves are not held in this class.
	 */
	public static final String CLOUDANT_USERNAME_PROPERTY = "mfp.db.cloudant.username";
	public static final String CLOUDANT_PASSWORD_PROPERTY = "mfp.db.cloudant.password";
	public static final String CLOUDANT_NAME_PREFIX_PROPERTY = "mfp.db.cloudant.dbNamePrefix";
	public static final String CLOUDANT_CONNECT_TIMEOUT_PROPERTY = "mfp.db.cloudant.connectTimeout";
	public static final String CLOUDANT_SOCKET_TIMEOUT_PROPERTY = "mfp.db.cloudant.socketTimeout";
	public static final String CLOUDANT_CONNECTION_REQUEST_TIMEOUT_PROPERTY = "mfp.db.cloudant.connectionRequestTimeout";
	public static final String CLOUDANT_MAX_CONNECTIONS_PROPERTY = "mfp.db.cloudant.maxConnections";
	public static final String CLOUDANT_SSL_AUTHENTICATION_PROPERTY = "mfp.db.cloudant.ssl.authentication";
	public static final String CLOUDANT_SSL_CONFIGURATION_PROPERTY = "mfp.db.cloudant.ssl.configuration";
	public static final String CLOUDANT_PROXY_HOST_PROPERTY = "mfp.db.cloudant.proxyHost";
	public static final String CLOUDANT_PROXY_PORT_PROPERTY = "mfp.db.cloudant.proxyPort";
	public static final String CLOUDANT_ADMIN_DB_NAME_PROPERTY = "mfp.db.cloudant.adminDbName";
	
	// Cloudant DB user properties names
	public static final String CLOUDANT_AFTER_WRITE_FULL_COMMIT_PROPERTY = "mfp.db.cloudant.afterWrite.fullCommit";
	public static final String CLOUDANT_AFTER_WRITE_DELAY_PROPERTY = "mfp.db.cloudant.afterWrite.delay";
	public static final String CLOUDANT_RETRY_COUNT_PROPERTY = "mfp.db.cloudant.retry.count";
	public static final String CLOUDANT_RETRY_DELAY_PROPERTY = "mfp.db.cloudant.retry.delay";
	public static final String CLOUDANT_DOCUMENT_OPERATION_TIMEOUT_PROPERTY = "mfp.db.cloudant.documentOperation.timeout";
	public static final String CLOUDANT_ATTACHMENT_OPERATION_TIMEOUT_PROPERTY = "mfp.db.cloudant.attachmentOperation.timeout";
	
	// WebSphere SSL alias property name
	public static final String WAS_SSL_ALIAS = "ssl.websphere.alias";
	// WebSphere SSL configuration property name
	public static final String WAS_SSL_CONFIG = "ssl.websphere.config";
	
	public static final String LICENSE_SERVER_HOST = "ibm.ralsalor.admin.license.key.server.host";
	public static final String LICENSE_SERVER_PORT = "ibm.ralsalor.admin.license.key.server.port";
	
	public static final String FARM_REINITIALIZE = "ibm.ralsalor.admin.farm.reinitialize";
	
	/**
	 * The charset parameter names the same encoding as UTF8 and UTF8_CHARSET, so a body encoded
	 * with UTF8_CHARSET agrees with this header.
	 */
	public static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain; charset=UTF-8";
	
	public static final String CLOUDANT_DASHBOARD_URL_PROPERTY = "ibm.ralsalor.admin.cloudant.dashboard.url";
}
