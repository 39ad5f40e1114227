/*
 * Holds constants shared by the push server: REST path templates, header names, configuration
 * property keys, per-platform settings keys, reserved entity and tag names, and size defaults.
 * Most application paths are built by string concatenation from PATH_APPLICATION and the
 * "{applicationId}" placeholder, so changing a base segment changes every path derived from it.
 * The nested Params interface holds request parameter names. Because this is an interface, every
 * field is implicitly public, static and final, and any implementing class can use the names
 * unqualified.
 */
package com.ibm.pushworks.server.common;

public interface PushConstants {

  /** Common path parameters. */
  public static final String DEVICE_ID_PATH_PARAM = "{deviceId}";
  public static final String MESSAGE_ID_PATH_PARAM = "{messageId}";
  public static final String MESSAGE_STATUS_PATH_PARAM = "{messageStatus}";
  
  /** Common URL headers. */
  public static final String APP_ENV_HEADER = "X-Push-App-Environment";
  public static final String APPLICATION_ID_HEADER = "applicationId";
  
  /** Common URL segments. */
  public static final String APPLICATION_ID_PATH = "{applicationId}";
  public static final String PATH_DELIMITER = "/";
  public static final String PATH_APPLICATION = "apps/";
  /**
   * Evaluates to "apps/{applicationId}", with no leading slash, and serves as the prefix for the
   * application-scoped paths below.
   */
  public static final String PATH_APPID = PATH_APPLICATION + APPLICATION_ID_PATH;
  /**
   * For example, this evaluates to "apps/{applicationId}/devices".
   */
  public static final String PATH_DEVICES = PATH_APPID + "/devices";
  public static final String PATH_MESSAGES = PATH_APPID + "/messages";
  /**
   * Gives the same string as PATH_MESSAGES + PATH_BULK, "apps/{applicationId}/messages/bulk".
   */
  public static final String PATH_BULK_MESSAGES = PATH_APPID + "/messages/bulk";
  /**
   * Begins with a slash so it can be appended directly to a path that does not end in one.
   */
  public static final String PATH_BULK = "/bulk";
  public static final String PATH_SUBSCRIPTIONS = PATH_APPID + "/subscriptions";
  public static final String PATH_TAGS = PATH_APPID + "/tags";
  public static final String PATH_SETTINGS_GCM_CONF = PATH_APPID + "/settings/gcmConf";
  public static final String PATH_SETTINGS_SMS_CONF = PATH_APPID + "/settings/smsConf";
  public static final String PATH_SETTINGS_MPNS_CONF = PATH_APPID + "/settings/mpnsConf";
  public static final String PATH_SETTINGS_APNS_CONF = PATH_APPID + "/settings/apnsConf";
  /**
   * Relative to a messages path: it evaluates to "{messageId}/status", with no leading slash and
   * no application prefix.
   */
  public static final String PATH_MESSAGES_STATUS = MESSAGE_ID_PATH_PARAM + "/status";

  public static final String PATH_SETTINGS_MBASS_SETUP_CONF = "/settings";
  /**
   * Evaluates to "/settings/{applicationId}"; it starts with a slash, unlike PATH_SETTINGS, which
   * starts with "apps/".
   */
  public static final String PATH_SETTINGS_MBASS_TEARDOWN_CONF = "/settings/" + PushConstants.APPLICATION_ID_PATH;
  
  public static final String PATH_MBAAS = "/mbaas";
  
  public static final String NO_DEVICES = "No Devices";

  /** SMS configuration xsd schema file path */
  public static final String SMSCONFIGSCHEMALOCATION = "/com/ibm/pushworks/server/schema/notification/sms/SMSConfig.xsd";
  /**
   * A dotted Java package name, not a file path like the schema location above it.
   */
  public static final String SMS_CONFIG_SCHEMA = "com.ibm.pushworks.server.notification.sms.jaxb";
  
  /** Database variables */
  public static final String PW_DBTYPE   = "pw.db.type";
  /**
   * Configuration property keys, all under the "pw." prefix.
   */
  public static final String PW_DBURL    = "pw.db.url";
  public static final String PW_DBUSER   = "pw.db.username";
  public static final String PW_DBPASS   = "pw.db.password";
  public static final String PW_SERVICE_TOKEN   = "pw.service.token";

  /** MBaaS specific variables*/
  public static final String MBAAS_SERVICE_ID_HEADER = "X-Vcap-Service-Token";
  /**
   * A double-brace placeholder, distinct from the single-brace path parameters above.
   */
  public static final String BASE_URL_HOLDER = "{{base_url}}";
  
  /** APNS settings constants */
  public static final String APNS_CERTIFICATE = "certificate";
  public static final String APNS_PASSWORD = "password";
  public static final String APNS_IS_SANDBOX = "isSandBox";

  /** GCM settings constants */
  public static final String GCM_API_KEY = "apiKey";
  public static final String GCM_SENDER_ID = "senderId";

  /** MPNS settings constants */
  public static final String MPNS_KEYSTORE = "keystore";
  public static final String MPNS_KEYSTORE_FILENAME = "keystoreFileName";
  public static final String MPNS_KEYSTORE_TYPE = "keystoreType";
  public static final String MPNS_KEYSTORE_PASSWORD = "keystorePassword";
  public static final String MPNS_KEY_ALIAS = "keyAlias";
  public static final String MPNS_KEY_ALIAS_PASSWORD = "keyAliasPassword";


  public static final String MPNS_SERVICE_NAME = "serviceName";
  
  /** WNS settings constants */
  public static final String WNS_PACKAGE_SID = "packageSID";
  public static final String WNS_CLIENT_SECRET = "clientSecret";

  /** SMS Settings constants */
  public static final String SMS_GATEWAY_CONFIG_FILENAME = "gatewayConfigFileName";
  public static final String SMS_GATEWAY = "gateway";
  
  /** Settings constants */
  public static final String KEYSTORE_TYPE_JKS = "jks";
  public static final String KEYSTORE_TYPE_PKCS12 = "pkcs12";
  

  /** Deployable name delimiter */
  public static final String UNIQUE_NAME_SEPARATOR = "-";  
  public static final String EMPTY_STRING = "";

  /** Reserved tag names */
  public static final String TAG_ALL = "Push.ALL";
  
  public static final String PUSH_APPLICATION = "PushApplication";

  public static final String PUSH_ENVIRONMENT = "PushEnvironment";
  
  public static final String PUSH_TAG = "PushTag";
  
  public static final String PUSH_DEVICE = "PushDevice";

  public static final String PUSH_SUBSCRIPTION = "PushSubscription";

  public static final String PUSH_MFP_ENTITY_TYPE = "mfpEntityType";
  
  public static final String MFP_ENVIRONMENT_NAME = "mfpEnvironmentName";
 
  /**
   * Same "-" value as UNIQUE_NAME_SEPARATOR and Utils.DEPLOYABLE_NAME_DELIMITER; the three are
   * separate constants, so changing one leaves the others unchanged.
   */
  public static final String ENV_SEPERATOR = "-";
  
  public static final String IS_BROADCAST_ENABLED = "mfpPushEnableBroadcast";
  
  public static final String MFP_ENVIRONMENT_VERSION = "mfpEnvironmentVersion";
  
  //Default Settings Value
  public static final int DEFAULT_COLUMN_SIZE = 254;
  /**
   * Defined from DEFAULT_COLUMN_SIZE, so both are 254 and change together.
   */
  public static final int DEFAULT_MAX_LENGTH = DEFAULT_COLUMN_SIZE;
  public static final int DEFAULT_START_INDEX = 0;
  
  

  /**
   * A member interface of an interface is implicitly public and static, and its fields are
   * implicitly public static final. TAG_NAME ("name") and TAGNAME ("tagName") are different keys.
   */
  interface Params {
    String APPLICATIONID = "applicationId";
    String APNS_SANDBOX_FLAG = "sandbox";
    String TARGET = "target";
    String TAGS = "tags";
    String TAG_NAME = "name";
    String TAGNAME = "tagName";
    String TAGNAMES = "tagNames";
    String MESSAGE = "message";
    String SUBSCRIPTIONS = "subscriptions";
    String SUBSCRIPTIONID = "subscriptionId";
    String OFFSET = "offset";
    String SIZE = "size";    
    String DEVICES = "devices";
    String DEVICEID = "deviceId";
    String MESSAGEID = "messageId";
    String MESSAGESTATUS = "messageStatus";
    String DEVICEIDS = "deviceIds";
    String CONSUMERIDS = "consumerIds";
    String DEVICE_TOKEN = "token";
    String PLATFORM = "platform";
    String PLATFORMS = "platforms";
    String URL = "url";
    String USERID = "userId";
  }

  /**
   * Written out literally; it equals PATH_APPID + "/settings" but does not follow changes to
   * PATH_APPID.
   */
  public static final String PATH_SETTINGS = "apps/{applicationId}/settings";
  /**
   * Declared as Object, so using it where a String is required needs a cast or toString().
   */
  public static final Object DEVICES_PATH = "/devices";
    
  public static final String PUSH_MESSAGE_STATUS = "PushMessageStatus";
  
  public static final String PUSH_MESSAGE = "PushMessage"; 
  
  public static final int MAX_ALERT_LENGTH = 256;
  
  public static final String PUSH_MSG_SEQUENCE = "PushMessageSequence";
}
