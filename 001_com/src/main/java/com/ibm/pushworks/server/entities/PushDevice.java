/*
 * Maps one registered push device to the PUSH_DEVICES table and declares the JPQL queries that
 * look devices up by application, device id, user, platform or token, and that count them. Every
 * public getter and setter goes through a static pcGet or pcSet helper. Once an OpenJPA
 * StateManager is attached, the helper reports each read or write to it by absolute field index,
 * so the runtime can load fields lazily and record changes. Those indices come from the static
 * initializer, which lists the fourteen local fields alphabetically and offsets them by the field
 * count inherited from PushResource; the switch methods and every helper must agree with that
 * order. The remaining pc methods let the runtime create instances, move field values in and out
 * and build LongId object ids, while writeObject and readObject adjust the detached state around
 * Java serialization.
 */
package com.ibm.pushworks.server.entities;

import com.ibm.pushworks.server.common.Platform;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Rows are unique per combination of device id, application id and environment id, so one device
 * can be stored once for each such pair. The three NotificationDevice projections page by key:
 * they return rows with id greater than :offset in ascending id order. Passing 0 starts at the
 * lowest id. Passing the last id of a page, say 120, continues from the next higher id. All three
 * keep only rows with status 0. The device-id and user-id projections also exclude Platform.S,
 * while the platform projection filters only by the :platforms list.
 */
@Entity
@Table(name = "PUSH_DEVICES", uniqueConstraints = @UniqueConstraint(columnNames = { "DEVICE_ID",
		"APPLICATION_ID", "ENVIRONMENT_ID"}))
@NamedQueries(value = {
		@NamedQuery(name = PushDevice.QUERY_GET_ALL_DEVICES, query = PushDevice.QUERY_GET_ALL_DEVICES_SQL),
		// Query to get device with an Id
		@NamedQuery(name = PushDevice.QUERY_GET_BY_DEVICEID, query = PushDevice.QUERY_GET_ALL_DEVICES_SQL
				+ " AND d.deviceId = :deviceId"), @NamedQuery(
				name = PushDevice.QUERY_GET_BY_DEVICEIDS,
				query = "SELECT NEW com.ibm.pushworks.server.beans.NotificationDevice(d.id, "
						+ "d.applicationId, "
						+ "d.environmentId, "
						+ "d.token, "
						+ "d.platform, "
						+ "d.key) FROM PushDevice d WHERE "
						+ "(d.environmentId = :applicationId OR d.applicationId = :applicationId)"
						+ " AND d.deviceId IN (:deviceIds) AND d.platform <> com.ibm.pushworks.server.common.Platform.S AND d.status = 0"
						+ " AND d.id > :offset ORDER BY d.id"),
		// Query to get devices of a user
		@NamedQuery(
				name = PushDevice.QUERY_GET_BY_CONSUMERID,
				query = PushDevice.QUERY_GET_ALL_DEVICES_SQL + " AND d.userId = :userId"),
		@NamedQuery(
				name = PushDevice.QUERY_GET_BY_CONSUMERIDS,
				query = "SELECT NEW com.ibm.pushworks.server.beans.NotificationDevice(d.id, "
						+ "d.applicationId, "
						+ "d.environmentId, "
						+ "d.token, "
						+ "d.platform, "
						+ "d.key, "
						+ "d.userId) FROM PushDevice d WHERE "
						+ "(d.environmentId = :applicationId OR d.applicationId = :applicationId)"
						+ " AND d.userId IN (:userIds) AND d.platform <> com.ibm.pushworks.server.common.Platform.S"
						+ " AND d.status = 0 AND d.id > :offset ORDER BY d.id"),
		
		@NamedQuery(
				name = PushDevice.QUERY_GET_BY_PLATFORMS,
				query = "SELECT NEW com.ibm.pushworks.server.beans.NotificationDevice(d.id, "
						+ "d.applicationId, "
						+ "d.environmentId, "
						+ "d.token, "
						+ "d.platform, "
						+ "d.key) FROM PushDevice d WHERE "
						+ "(d.environmentId = :applicationId OR d.applicationId = :applicationId)"
						+ " AND d.platform IN (:platforms) AND d.status = 0"
						+ " AND d.id > :offset ORDER BY d.id"),
		
		// Query to get device with an token
		@NamedQuery(name = PushDevice.QUERY_GET_BY_TOKEN, query = "SELECT d FROM PushDevice d WHERE d.token = :token"),

		// Query to get particular users device details
		@NamedQuery(name = PushDevice.QUERY_GET_BY_CONSUMERID_AND_DEVICEID, query = "SELECT d FROM PushDevice d"
				+ " WHERE d.userId = :userId AND d.deviceId = :deviceId"),
		// Query to get particular users device details
		@NamedQuery(name = PushDevice.QUERY_GET_BY_APPID_AND_CONSUMERID_AND_DEVICEID, query = PushDevice.QUERY_GET_ALL_DEVICES_SQL
				+ " AND d.userId = :userId AND d.deviceId = :deviceId"),
		// Query to get particular app device details
		@NamedQuery(name = PushDevice.QUERY_GET_BY_APPID_TOKEN, query = PushDevice.QUERY_GET_ALL_DEVICES_SQL
				+ " AND d.token = :token"),
		@NamedQuery(name = PushDevice.QUERY_GET_DEVICES_BY_DEVICEID, query = "SELECT d FROM PushDevice d"
				+ " WHERE d.deviceId = :deviceId"),
		@NamedQuery(name = PushDevice.QUERY_GET_DEVICES_COUNT_BY_APPIDS, query = "SELECT COUNT(d.id) FROM PushDevice d"
				+ " WHERE d.applicationId = :applicationId"),
		@NamedQuery(name = PushDevice.QUERY_GET_DEVICES_COUNT_BY_APPIDS_DEVICEID, query = "SELECT COUNT(DISTINCT d.deviceId) FROM PushDevice d"
				+ " WHERE d.applicationId = :applicationId"),
		@NamedQuery(name = PushDevice.QUERY_GET_USERS_COUNT_BY_APPIDS_AND_PLATFORM, query = "SELECT COUNT(DISTINCT d.userId) FROM PushDevice d"
				+ " WHERE d.applicationId = :applicationId AND d.platform = :platform"),
		@NamedQuery(name = PushDevice.QUERY_GET_USERS_COUNT_BY_APPIDS, query = "SELECT COUNT(DISTINCT d.userId) FROM PushDevice d"
				+ " WHERE d.applicationId = :applicationId"),
		@NamedQuery(name = PushDevice.QUERY_GET_DEVICES_COUNT_BY_APPIDS_AND_PLATFORM, query = "SELECT COUNT(DISTINCT d.deviceId) FROM PushDevice d"
				+ " WHERE d.applicationId = :applicationId AND d.platform = :platform") })
public class PushDevice extends PushResource implements PersistenceCapable {

	/**
	 * Named query to get all devices
	 */
	public static final String QUERY_GET_ALL_DEVICES = "PushDevice.getAll";
	// Binds a single :applicationId value to both environmentId and applicationId, so an id
	// matches devices stored under it in either column. getAll uses this base unchanged, and
	// getById, getByConsumerId, getByAppIdAndConsumerIdAndDeviceId and getDeviceByAppIdAndToken
	// each append an AND clause to it. getByToken, getByConsumerIdAndDeviceId and
	// getDevicesByDeviceID do not start from it, so they match across all applications. The count
	// queries compare :applicationId with applicationId only and leave environmentId out.
	public static final String QUERY_GET_ALL_DEVICES_SQL = "SELECT d FROM PushDevice d WHERE "
			+ "(d.environmentId = :applicationId OR d.applicationId = :applicationId)";
	// Ends in a trailing AND, so a caller must append exactly one complete condition and still
	// bind :applicationId. Appending nothing leaves an incomplete JPQL string. The *_SQL_FILTER
	// count prefixes follow the same rule.
	public static final String QUERY_GET_ALL_DEVICES_SQL_FILTER = QUERY_GET_ALL_DEVICES_SQL + " AND ";

	/**
	 * Named query to get device by device id
	 */
	public static final String QUERY_GET_BY_DEVICEID = "PushDevice.getById";
	/**
	 * Named query to get devices details by device ids
	 */
	public static final String QUERY_GET_BY_DEVICEIDS = "PushDevice.getByIds";

	/**
	 * Named query to get devices by consumer id
	 */
	public static final String QUERY_GET_BY_CONSUMERID = "PushDevice.getByConsumerId";
	/**
	 * Named query to get devices by consumer ids
	 */
	public static final String QUERY_GET_BY_CONSUMERIDS = "PushDevice.getByConsumerIds";
	
	/**
	 * Named query to get devices by platforms
	 */
	public static final String QUERY_GET_BY_PLATFORMS = "PushDevice.getByPlatforms";

	/**
	 * Named query to get device by device token
	 */
	public static final String QUERY_GET_BY_TOKEN = "PushDevice.getByToken";
	/**
	 * Named query to get particular users device details
	 */
	public static final String QUERY_GET_BY_CONSUMERID_AND_DEVICEID = "PushDevice.getByConsumerIdAndDeviceId";

	/**
	 * Named query to get particular users device details
	 */
	public static final String QUERY_GET_BY_APPID_AND_CONSUMERID_AND_DEVICEID = "PushDevice.getByAppIdAndConsumerIdAndDeviceId";

	/**
	 * Named query to get particular app device details
	 */
	public static final String QUERY_GET_BY_APPID_TOKEN = "PushDevice.getDeviceByAppIdAndToken";
	/**
	 * Named query to get all details of give device Id
	 */
	public static final String QUERY_GET_DEVICES_BY_DEVICEID = "PushDevice.getDevicesByDeviceID";
	/**
	 * Named query to get number of device records of given application id
	 */
	public static final String QUERY_GET_DEVICES_COUNT_BY_APPIDS = "PushDevice.getCountOfDeviceByAppId";
	/**
	 * Named query to get unique number of users of given application id and platform
	 */
	public static final String QUERY_GET_USERS_COUNT_BY_APPIDS_AND_PLATFORM = "PushDevice.getCountOfDeviceByAppIdAndPlatform";
	/**
	 * Named query to get unique number of users of given application id
	 */
	public static final String QUERY_GET_USERS_COUNT_BY_APPIDS = "PushDevice.getCountOfUsersByAppId";
	/**
	 * Named query to get unique number of devices of given application id and platform
	 */
	public static final String QUERY_GET_DEVICES_COUNT_BY_APPIDS_AND_PLATFORM = "PushDevice.getCountOfUsersByAppIdAndPlatform";
	/**
	 * Named query to get unique number of device of app
	 */
	public static final String QUERY_GET_DEVICES_COUNT_BY_APPIDS_DEVICEID = "PushDevice.getCountOfDeviceByAppIdDeviceId";
	/**
	 * Query prefix counting device records of given application Id, followed by a filter
	 */
	public static final String QUERY_GET_DEVICES_COUNT_BY_APPIDS_SQL_FILTER = "SELECT COUNT(d.id) FROM PushDevice d"
			+ " WHERE "+"d.applicationId = :applicationId AND ";
	/**
	 * Query prefix counting unique devices of app and platform, followed by a filter
	 */
	public static final String QUERY_GET_DEVICES_COUNT_BY_APPIDS_AND_PLATFORM_SQL_FILTER = "SELECT COUNT(DISTINCT d.deviceId) FROM PushDevice d"
			+ " WHERE "+"d.applicationId = :applicationId AND d.platform = :platform AND ";
	/**
	 * Query prefix counting unique users of app and platform, followed by a filter
	 */
	public static final String QUERY_GET_USERS_COUNT_BY_APPIDS_AND_PLATFORM_SQL_FILTER = "SELECT COUNT(DISTINCT d.userId) FROM PushDevice d"
			+ " WHERE "+"d.applicationId = :applicationId AND d.platform = :platform AND ";
	/**
	 * Query prefix counting unique users of given application Id, followed by a filter
	 */
	public static final String QUERY_GET_USERS_COUNT_BY_APPIDS_SQL_FILTER = "SELECT COUNT(DISTINCT d.userId) FROM PushDevice d"
			+ " WHERE "+"d.applicationId = :applicationId AND ";
	/**
	 * Query prefix counting unique device Ids of given application Id, followed by a filter
	 */
	public static final String QUERY_GET_DEVICES_COUNT_BY_APPIDS_DEVICEID_SQL_FILTER = "SELECT COUNT(DISTINCT d.deviceId) FROM PushDevice d"
			+ " WHERE "+"d.applicationId = :applicationId AND ";

	/**
	 * Entity primary key
	 */
	@Id
	@GeneratedValue
	@Column(name = "ID", nullable = false)
	private Long id;

	/**
	 * Uniqueue (along with application id) ID of the device
	 */
	@Column(name = "DEVICE_ID", length = 254, nullable = false)
	private String deviceId;

	/**
	 * Application ID
	 */
	@Column(name = "APPLICATION_ID", length = 254, nullable = false)
	private String applicationId;

	/**
	 * Environment ID
	 */
	@Column(name = "ENVIRONMENT_ID", length = 254, nullable = false)
	private String environmentId;

	/**
	 * User ID
	 */
	@Column(name = "USER_ID", length = 254, nullable = false)
	private String userId;

	/**
	 * Token to be used when sending push notification
	 */
	@Column(name = "TOKEN", length = 254, nullable = false)
	private String token;

	/**
	 * Platform type
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "PLATFORM", length = 15, nullable = false)
	private Platform platform;

	/**
	 * Device locale
	 */
	@Column(name = "LOCALE", length = 15)
	private String locale;

	/**
	 * device location
	 */
	@Column(name = "LATITUDE", length = 254)
	private String latitude;

	/**
	 * device location
	 */
	@Column(name = "LONGITUDE", length = 254)
	private String longitude;

	/**
	 * User agent of device
	 */
	@Column(name = "USER_AGENT", length = 254)
	private String userAgent;

	/**
	 * Device status; notification queries select only status 0
	 */
	@Column(name = "STATUS", nullable = false)
	private int status = 0;


	/**
	 * Push key of the device
	 */
	@Column(name = "PUSH_KEY", length = 254)
	private String key;
	

	// Inverse side of the relation owned by the device field of PushSubscription. With
	// CascadeType.ALL, each entity operation applied to a device is passed on to its
	// subscriptions. The list is fetched lazily rather than with the device row.
	@OneToMany(mappedBy = "device", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private List<PushSubscription> subscriptions;
	
	// Absent from the pcFieldNames list built in the static initializer, so none of the pc methods
	// read, write, clear or copy it, and it is not part of the state the runtime manages.
	private final String mfpEntityType = "PushDevice";

	/**
	 * @return the status
	 */
	public int getStatus() {
		// Accessors call their pc helper instead of touching the field because, on a managed
		// instance, the helper tells the state manager first. Reading status directly there could
		// return a value that has not been loaded yet.
		return pcGetstatus(this);
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		// A nonzero value keeps the device out of the three NotificationDevice projections, which
		// all require status 0; the plain entity lookups such as getAll still return it.
		pcSetstatus(this, status);
	}

	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return pcGetdeviceId(this);
	}

	/**
	 * @param deviceId
	 *            the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		// deviceId belongs to the unique key with applicationId and environmentId. Changing it on
		// a stored device can clash with another row that already holds the new combination.
		pcSetdeviceId(this, deviceId);
	}

	/**
	 * @return the platform
	 */
	public Platform getPlatform() {
		return pcGetplatform(this);
	}

	/**
	 * @param platform
	 *            the platform to set
	 */
	public void setPlatform(Platform platform) {
		// The enum is stored by constant name in a 15-character column, so renaming a Platform
		// constant stops existing rows from mapping back to it.
		pcSetplatform(this, platform);
	}

	/**
	 * @return the latitude
	 */
	public String getLatitude() {
		return pcGetlatitude(this);
	}

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitude(String latitude) {
		pcSetlatitude(this, latitude);
	}

	/**
	 * @return the locale
	 */
	public String getLocale() {
		return pcGetlocale(this);
	}

	/**
	 * @param locale
	 *            the locale to set
	 */
	public void setLocale(String locale) {
		pcSetlocale(this, locale);
	}

	/**
	 * @return the longitude
	 */
	public String getLongitude() {
		return pcGetlongitude(this);
	}

	/**
	 * @param longitude
	 *            the longitude to set
	 */
	public void setLongitude(String longitude) {
		pcSetlongitude(this, longitude);
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return pcGettoken(this);
	}

	/**
	 * @param token
	 *            the token to set
	 */
	public void setToken(String token) {
		// getByToken and getDeviceByAppIdAndToken compare this value exactly. The column is
		// non-null and limited to 254 characters.
		pcSettoken(this, token);
	}

	/**
	 * @return the userAgent
	 */
	public String getUserAgent() {
		return pcGetuserAgent(this);
	}

	/**
	 * @param userAgent
	 *            the userAgent to set
	 */
	public void setUserAgent(String userAgent) {
		pcSetuserAgent(this, userAgent);
	}

	/**
	 * @return the environmentId
	 */
	public String getEnvironmentId() {
		return pcGetenvironmentId(this);
	}

	/**
	 * @param environmentId
	 *            the environmentId to set
	 */
	public void setEnvironmentId(String environmentId) {
		pcSetenvironmentId(this, environmentId);
	}

	/**
	 * @return the applicationId
	 */
	public String getApplicationId() {
		return pcGetapplicationId(this);
	}

	/**
	 * @param applicationId
	 *            the applicationId to set
	 */
	public void setApplicationId(String applicationId) {
		pcSetapplicationId(this, applicationId);
	}

	/**
	 * @return the userId, or an empty string when not set
	 */
	public String getUserId() {
		// The helper is called twice, once for the test and once for the result, so a managed
		// instance reports two accesses to its state manager. A missing user id comes back as an
		// empty string, never null.
		if(pcGetuserId(this) == null)
		{
			return "";
		}
		return pcGetuserId(this);
	}

	/**
	 * @param userId
	 *            the userId to set; null is stored as an empty string
	 */
	public void setUserId(String userId) {
		// USER_ID is declared non-null, so a null argument is stored as an empty string. Callers
		// therefore cannot tell a device saved without a user apart from one saved with an empty
		// user id.
		if(userId == null)
		{
			pcSetuserId(this, "");
		}
		else
		{
			pcSetuserId(this, userId);
		}
	}
	
	/**
	 * @return the Key
	 */
	public String getKey() {
		return pcGetkey(this);
	}
	
	/**
	 * 
	 * @param key , Device Key
	 */
	public void setKey(String key) {
		// The key travels with the token into every NotificationDevice projection.
		pcSetkey(this, key);
	}

	/**
	 * @return the id
	 */
	@Override
	public Long getId() {
		// @GeneratedValue lets the provider assign the id. A device that has not been persisted
		// holds whatever was set through setId, which is null by default.
		return pcGetid(this);
	}

	/**
	 * @param id
	 *            the id to set
	 */
	@Override
	public void setId(Long id) {
		pcSetid(this, id);
	}

	/**
	 * to string method for pushDevice
	 */
	@Override
	public String toString() {
		// Each value is read through its pc helper, so on a managed instance building this string
		// can trigger field loading. The output includes token and key but omits id,
		// applicationId, environmentId and userAgent. It prints userId raw, so it can show null
		// where getUserId would return an empty string.
		return String
				.format("PushDevice [status=%s, deviceId=%s, platform=%s, "
						+ "latitude=%s, locale=%s, longitude=%s, "
						+ " token=%s, userId = %s, key=%s]",
						pcGetstatus(this), getDeviceId(),
						pcGetplatform(this), pcGetlatitude(this),
						 pcGetlocale(this), pcGetlongitude(this),
						pcGettoken(this), pcGetuserId(this), pcGetkey(this));
	}



/* (non-Javadoc)
 * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
 */
@Override
public int pcGetEnhancementContractVersion()
{
    // Reported to OpenJPA as the version of the PersistenceCapable contract that the pc methods in
    // this class follow.
    return 2;
}
	  
	static Class classForName(String name)
	{
		try
	    {
			// ClassNotFoundException is rethrown as the unchecked NoClassDefFoundError, so lookups
			// can sit inside the expressions of the static block. A missing class then fails class
			// initialization instead of yielding null.
			return Class.forName(name);
		}
	    catch (ClassNotFoundException e)
	    {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	
    // Number of managed fields declared by PushResource and its ancestors. Every absolute index
    // used by the pc methods is this count plus a local position from 0 to 13.
    private static int pcInheritedFieldCount;
	  // Parallel arrays handed to PCRegistry. Position i in each array describes the field whose
	  // local index is i.
	  private static String [] pcFieldNames;
	  private static Class [] pcFieldTypes;
	  private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;
    // Each Class is cached on first lookup through the x != null ? x : (x = classForName(...))
    // pattern, so a name is resolved once and the result reused.
    static Class pushResourceClass;
	  
	    static Class stringClass;
	  
	    static Class longClass;
	  
	    static Class platformClass;
	  
	    static Class listClass;
	  
	    static Class pushDeviceClass;
	
	  static 
	 {
		// Runs first because PushResource's count fixes the offset of every local field, and all
		// later index arithmetic, here and in the instance methods, reads this value.
		pcInheritedFieldCount = com.ibm.pushworks.server.entities.PushResource.pcGetManagedFieldCount();
	    pcPCSuperclass = pushResourceClass != null ? pushResourceClass :
	    (pushResourceClass = classForName("com.ibm.pushworks.server.entities.PushResource"));
	    // The list is alphabetical, not in declaration order, and this order defines the local
	    // indices: id is 3, platform 8, status 9, subscriptions 10 and userId 13. The switch
	    // statements and pcGet/pcSet helpers hard-code the same numbers. Adding or reordering a
	    // field means updating all of them and the 14 in pcGetManagedFieldCount.
	    pcFieldNames = new String [] { "applicationId",
	     "deviceId",
	     "environmentId",
	     "id",
	     "key",
	     "latitude",
	     "locale",
	     "longitude",
	     "platform",
	     "status",
	     "subscriptions",
	     "token",
	     "userAgent",
	     "userId"
	      };
	    // Types line up with pcFieldNames by position: String for most entries, Long at 3,
	    // Platform at 8, int at 9 and List at 10.
	    pcFieldTypes = new Class [] { stringClass != null ?
	        stringClass : (stringClass = classForName("java.lang.String")),
	        stringClass != null ?
	        stringClass : (stringClass = classForName("java.lang.String")),
	        stringClass != null ?
	        stringClass : (stringClass = classForName("java.lang.String")),
	        longClass != null ?
	        longClass : (longClass = classForName("java.lang.Long")),
	        stringClass != null ?
	        stringClass : (stringClass = classForName("java.lang.String")),
	        stringClass != null ?
	        stringClass : (stringClass = classForName("java.lang.String")),
	        stringClass != null ?
	        stringClass : (stringClass = classForName("java.lang.String")),
	        stringClass != null ?
	        stringClass : (stringClass = classForName("java.lang.String")),
	        platformClass != null ?
	        platformClass : (platformClass = classForName("com.ibm.pushworks.server.common.Platform")),
	        int.class,
	        listClass != null ?
	        listClass : (listClass = classForName("java.util.List")),
	        stringClass != null ?
	        stringClass : (stringClass = classForName("java.lang.String")),
	        stringClass != null ?
	        stringClass : (stringClass = classForName("java.lang.String")),
	        stringClass != null ?
	        stringClass : (stringClass = classForName("java.lang.String"))
	         };
	    // Must keep fourteen entries aligned with pcFieldNames. Position 10, subscriptions,
	    // carries a different flag from the rest.
	    pcFieldFlags = new byte [] { 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 5, 26, 26, 26 };
	    
	    // Registers the metadata together with a prototype built by the no-argument constructor,
	    // whose pcNewInstance methods give the registry a way to create further instances. This
	    // happens once, when the class is initialized.
	    PCRegistry.register(pushDeviceClass != null ? pushDeviceClass : (pushDeviceClass = classForName("com.ibm.pushworks.server.entities.PushDevice")),
	    		pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PushDevice", new PushDevice());
	  }
	  
	  protected void pcClearFields()
	{
	    // The superclass clears its fields first. Each local field then returns to its Java
	    // default: status becomes 0 and the reference fields null, including userId, which
	    // getUserId still reports as an empty string.
	    super.pcClearFields();
	    this.applicationId = null;
	    this.deviceId = null;
	    this.environmentId = null;
	    this.id = null;
	    this.key = null;
	    this.latitude = null;
	    this.locale = null;
	    this.longitude = null;
	    this.platform = null;
	    this.status = 0;
	    this.subscriptions = null;
	    this.token = null;
	    this.userAgent = null;
	    this.userId = null;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, java.lang.Object oid, boolean clear)
	{
	    PushDevice result = new PushDevice();
	    // With clear set, every managed field, inherited ones included, is reset. The state
	    // manager is assigned before the key copy, but pcCopyKeyFieldsFromObjectId writes id
	    // directly, so no state manager callback runs. oid must be a LongId.
	    if (clear) result.pcClearFields();
	    result.pcStateManager = sm;
	    result.pcCopyKeyFieldsFromObjectId(oid);
	    return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
	{
	    PushDevice result = new PushDevice();
	    // Same as the form above but leaves id at its default, which is null after clearing.
	    if (clear) result.pcClearFields();
	    result.pcStateManager = sm;
	    return result;
	}

	  protected static int pcGetManagedFieldCount()
	{
	    // 14 is the length of pcFieldNames. If PushResource reported 2, for example, this would
	    // return 16, and a subclass following this pattern would start its own indices at 16.
	    return 14 + com.ibm.pushworks.server.entities.PushResource.pcGetManagedFieldCount();
	}
	  

	public void pcReplaceField(int index)
	{
	    // Turns the absolute index into a local one; a negative result means the field belongs to
	    // PushResource and is handed to super. For example, with 2 inherited fields, index 5 gives
	    // i = 3 and loads id, while index 1 goes to the superclass.
	    int i = index - this.pcInheritedFieldCount;
	    if (i < 0) {
	      super.pcReplaceField(index);
	      return;
	    }

	    switch (i)
	    {
	    case 0:
	// The state manager supplies the value it holds for this index, and the field is overwritten
	// without calling back into it.
	this.applicationId = (java.lang.String) pcStateManager.replaceStringField(this, index);
	return;

	    case 1:
	this.deviceId = (java.lang.String) pcStateManager.replaceStringField(this, index);
	return;

	    case 2:
	this.environmentId = (java.lang.String) pcStateManager.replaceStringField(this, index);
	return;

	    case 3:
	this.id = (java.lang.Long) pcStateManager.replaceObjectField(this, index);
	return;

	    case 4:
	this.key = (java.lang.String) pcStateManager.replaceStringField(this, index);
	return;

	    case 5:
	this.latitude = (java.lang.String) pcStateManager.replaceStringField(this, index);
	return;

	    case 6:
	this.locale = (java.lang.String) pcStateManager.replaceStringField(this, index);
	return;

	    case 7:
	this.longitude = (java.lang.String) pcStateManager.replaceStringField(this, index);
	return;

	    case 8:
	this.platform = (Platform) pcStateManager.replaceObjectField(this, index);
	return;

	    case 9:
	this.status = pcStateManager.replaceIntField(this, index);
	return;

	    case 10:
	this.subscriptions = (java.util.List) pcStateManager.replaceObjectField(this, index);
	return;

	    case 11:
	this.token = (java.lang.String) pcStateManager.replaceStringField(this, index);
	return;

	    case 12:
	this.userAgent = (java.lang.String) pcStateManager.replaceStringField(this, index);
	return;

	    case 13:
	this.userId = (java.lang.String) pcStateManager.replaceStringField(this, index);
	return;

	    default:
	// Rejects any index past the last local field, that is, greater than 13 plus the inherited
	// count.
	throw new java.lang.IllegalArgumentException();
	    }

	}

	  public void pcReplaceFields(int[] indices)
	{
	    // Applies pcReplaceField in array order. An invalid index throws partway through, leaving
	    // the earlier fields already replaced.
	    for (int i = 0; i < indices.length; i++)
	      pcReplaceField(indices[i]);
	}

	public void pcProvideField(int index)
	{
	    // Opposite direction of pcReplaceField: the current value is handed to the state manager,
	    // using the same offset rule and local numbering.
	    int i = index - this.pcInheritedFieldCount;
	    if (i < 0) {
	      super.pcProvideField(index);
	      return;
	    }

	    switch (i)
	    {
	    case 0:
	pcStateManager.providedStringField(this, index, this.applicationId);
	return;

	    case 1:
	pcStateManager.providedStringField(this, index, this.deviceId);
	return;

	    case 2:
	pcStateManager.providedStringField(this, index, this.environmentId);
	return;

	    case 3:
	// id and platform use the object variant because they are neither strings nor primitives;
	// status at case 9 uses the int variant.
	pcStateManager.providedObjectField(this, index, this.id);
	return;

	    case 4:
	pcStateManager.providedStringField(this, index, this.key);
	return;

	    case 5:
	pcStateManager.providedStringField(this, index, this.latitude);
	return;

	    case 6:
	pcStateManager.providedStringField(this, index, this.locale);
	return;

	    case 7:
	pcStateManager.providedStringField(this, index, this.longitude);
	return;

	    case 8:
	pcStateManager.providedObjectField(this, index, this.platform);
	return;

	    case 9:
	pcStateManager.providedIntField(this, index, this.status);
	return;

	    case 10:
	pcStateManager.providedObjectField(this, index, this.subscriptions);
	return;

	    case 11:
	pcStateManager.providedStringField(this, index, this.token);
	return;

	    case 12:
	pcStateManager.providedStringField(this, index, this.userAgent);
	return;

	    case 13:
	pcStateManager.providedStringField(this, index, this.userId);
	return;

	    default:
	// Same bound as pcReplaceField: local indices above 13 throw.
	throw new java.lang.IllegalArgumentException();
	    }

	}

	public void pcProvideFields(int[] indices)
	{
	    // Provides each index in order and stops with an exception at the first invalid one.
	    for (int i = 0; i < indices.length; i++)
	      pcProvideField(indices[i]);
	}

	protected void pcCopyField(PushDevice o, int index)
	{
	    // Copies the raw field from another PushDevice and notifies neither instance's state
	    // manager. For subscriptions, the same List reference ends up in both objects.
	    int i = index - pcInheritedFieldCount;
	    if (i < 0) {
	      super.pcCopyField(o, index);
	      return;
	    }

	    switch (i)
	    {
	    case 0:
	this.applicationId = o.applicationId;
	return;

	    case 1:
	this.deviceId = o.deviceId;
	return;

	    case 2:
	this.environmentId = o.environmentId;
	return;

	    case 3:
	this.id = o.id;
	return;

	    case 4:
	this.key = o.key;
	return;

	    case 5:
	this.latitude = o.latitude;
	return;

	    case 6:
	this.locale = o.locale;
	return;

	    case 7:
	this.longitude = o.longitude;
	return;

	    case 8:
	this.platform = o.platform;
	return;

	    case 9:
	this.status = o.status;
	return;

	    case 10:
	this.subscriptions = o.subscriptions;
	return;

	    case 11:
	this.token = o.token;
	return;

	    case 12:
	this.userAgent = o.userAgent;
	return;

	    case 13:
	this.userId = o.userId;
	return;

	    default:
	throw new java.lang.IllegalArgumentException();
	    }

	}

	public void pcCopyFields(java.lang.Object fromObject, int[] indices)
	{
	    PushDevice o;
	    int i = 0;
	    o = (PushDevice) fromObject;
	    // Both instances must share one state manager, and that manager must not be null; either
	    // violation throws before any field is copied. A fromObject that is not a PushDevice fails
	    // earlier, at the cast.
	    if (o.pcStateManager != this.pcStateManager)
	      throw new java.lang.IllegalArgumentException();

	    // Cannot modify the persistent state of a PC in a state manager ref'ed copy instance operation
	    if (this.pcStateManager == null)
	      throw new  java.lang.IllegalStateException();

	    // Copies fields one by one, so an invalid index leaves the fields before it already
	    // copied.
	    for (i = 0; i < indices.length; i++)
	      pcCopyField(o, indices[i]);
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, java.lang.Object oid)
	{
	    // Any call throws InternalException; object ids for this class come from
	    // pcNewObjectIdInstance instead.
	    throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(java.lang.Object oid)
	{
	    throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, java.lang.Object oid)
	{
	    // The superclass key fields go first. The LongId's value is then boxed and stored at the
	    // absolute index of id, 3 plus the inherited count, for example 5 when PushResource has 2
	    // fields. An oid of another type throws ClassCastException.
	    super.pcCopyKeyFieldsFromObjectId(fc, oid);
	    LongId o = (LongId) oid;
	    fc.storeObjectField(3 + pcInheritedFieldCount, new java.lang.Long(o.getId()));
	}

	public void pcCopyKeyFieldsFromObjectId(java.lang.Object oid)
	{
	    // Same as the FieldConsumer form, but assigns this.id directly.
	    super.pcCopyKeyFieldsFromObjectId(oid);
	    LongId o = (LongId) oid;
	    this.id = new java.lang.Long(o.getId());
	}

	public java.lang.Object pcNewObjectIdInstance(java.lang.Object o)
	{
		// The argument must be a String and is passed to the LongId String constructor; any other
		// type throws ClassCastException at the cast.
		return new LongId(pushDeviceClass != null ? pushDeviceClass : (pushDeviceClass = classForName("com.ibm.pushworks.server.entities.PushDevice")), (java.lang.String) o);
	}

	public java.lang.Object pcNewObjectIdInstance()
	{
		// Reads this.id without pcGetid, so building the id reports no field access to the state
		// manager.
		return new LongId(pushDeviceClass != null ? pushDeviceClass : (pushDeviceClass = classForName("com.ibm.pushworks.server.entities.PushDevice")), this.id);
	}


	private static final java.lang.String pcGetapplicationId(PushDevice inst)
	{
	    // Without a state manager, as on a new instance, the field is read directly. Otherwise
	    // accessingField lets the manager load the value before it is returned; with 2 inherited
	    // fields the index reported here is 2.
	    if (inst.pcStateManager == null)
	        return inst.applicationId;
	    int field = pcInheritedFieldCount + 0; 
	    inst.pcStateManager.accessingField(field);
	    return inst.applicationId;
	}

	private static final void pcSetapplicationId(PushDevice inst, java.lang.String id)
	{
	    if (inst.pcStateManager == null)
	    {
	        inst.applicationId = id;
	        return;
	    }
	    // With a state manager the field is not assigned in this method. settingStringField
	    // receives the field's absolute index and the old and new values, and the state manager
	    // decides how the new value reaches the field.
	    inst.pcStateManager.settingStringField(inst,
	    		pcInheritedFieldCount + 0, inst.applicationId,
	    		id, 0);
	}

	private static final java.lang.String pcGetdeviceId(PushDevice inst)
	{
	    if (inst.pcStateManager == null)
	        return inst.deviceId;
	    int field = pcInheritedFieldCount + 1; 
	    inst.pcStateManager.accessingField(field);
	    return inst.deviceId;
	}

	private static final void pcSetdeviceId(PushDevice inst, java.lang.String id)
	{
	    if (inst.pcStateManager == null)
	    {
	        inst.deviceId = id;
	        return;
	    }
	    inst.pcStateManager.settingStringField(inst,
	    		pcInheritedFieldCount + 1, inst.deviceId,
	    		id, 0);
	}

	private static final java.lang.String pcGetenvironmentId(PushDevice inst)
	{
	    if (inst.pcStateManager == null)
	        return inst.environmentId;
	    int field = pcInheritedFieldCount + 2; 
	    inst.pcStateManager.accessingField(field);
	    return inst.environmentId;
	}

	private static final void pcSetenvironmentId(PushDevice inst, java.lang.String id)
	{
	    if (inst.pcStateManager == null)
	    {
	        inst.environmentId = id;
	        return;
	    }
	    inst.pcStateManager.settingStringField(inst,
	    		pcInheritedFieldCount + 2, inst.environmentId,
	    		id, 0);
	}

	private static final java.lang.Long pcGetid(PushDevice inst)
	{
	    if (inst.pcStateManager == null)
	        return inst.id;
	    int field = pcInheritedFieldCount + 3; 
	    inst.pcStateManager.accessingField(field);
	    return inst.id;
	}

	// Setting the primary key on a managed instance also goes through the state manager, using the
	// object variant because id is a Long.
	private static final void pcSetid(PushDevice inst, java.lang.Long id)
	{
	    if (inst.pcStateManager == null)
	    {
	        inst.id = id;
	        return;
	    }
	    inst.pcStateManager.settingObjectField(inst,
	    		pcInheritedFieldCount + 3, inst.id,
	    		id, 0);
	}

	private static final java.lang.String pcGetkey(PushDevice inst)
	{
	    if (inst.pcStateManager == null)
	        return inst.key;
	    int field = pcInheritedFieldCount + 4; 
	    inst.pcStateManager.accessingField(field);
	    return inst.key;
	}

	private static final void pcSetkey(PushDevice inst, java.lang.String id)
	{
	    if (inst.pcStateManager == null)
	    {
	        inst.key = id;
	        return;
	    }
	    inst.pcStateManager.settingStringField(inst,
	    		pcInheritedFieldCount + 4, inst.key,
	    		id, 0);
	}

	private static final java.lang.String pcGetlatitude(PushDevice inst)
	{
	    if (inst.pcStateManager == null)
	        return inst.latitude;
	    int field = pcInheritedFieldCount + 5; 
	    inst.pcStateManager.accessingField(field);
	    return inst.latitude;
	}

	private static final void pcSetlatitude(PushDevice inst, java.lang.String id)
	{
	    if (inst.pcStateManager == null)
	    {
	        inst.latitude = id;
	        return;
	    }
	    inst.pcStateManager.settingStringField(inst,
	    		pcInheritedFieldCount + 5, inst.latitude,
	    		id, 0);
	}

	private static final java.lang.String pcGetlocale(PushDevice inst)
	{
	    if (inst.pcStateManager == null)
	        return inst.locale;
	    int field = pcInheritedFieldCount + 6; 
	    inst.pcStateManager.accessingField(field);
	    return inst.locale;
	}

	private static final void pcSetlocale(PushDevice inst, java.lang.String id)
	{
	    if (inst.pcStateManager == null)
	    {
	        inst.locale = id;
	        return;
	    }
	    inst.pcStateManager.settingStringField(inst,
	    		pcInheritedFieldCount + 6, inst.locale,
	    		id, 0);
	}

	private static final java.lang.String pcGetlongitude(PushDevice inst)
	{
	    if (inst.pcStateManager == null)
	        return inst.longitude;
	    int field = pcInheritedFieldCount + 7; 
	    inst.pcStateManager.accessingField(field);
	    return inst.longitude;
	}

	private static final void pcSetlongitude(PushDevice inst, java.lang.String id)
	{
	    if (inst.pcStateManager == null)
	    {
	        inst.longitude = id;
	        return;
	    }
	    inst.pcStateManager.settingStringField(inst,
	    		pcInheritedFieldCount + 7, inst.longitude,
	    		id, 0);
	}

	private static final Platform pcGetplatform(PushDevice inst)
	{
	    if (inst.pcStateManager == null)
	        return inst.platform;
	    int field = pcInheritedFieldCount + 8; 
	    inst.pcStateManager.accessingField(field);
	    return inst.platform;
	}

	private static final void pcSetplatform(PushDevice inst, Platform id)
	{
	    if (inst.pcStateManager == null)
	    {
	        inst.platform = id;
	        return;
	    }
	    inst.pcStateManager.settingObjectField(inst,
	    		pcInheritedFieldCount + 8, inst.platform,
	    		id, 0);
	}

	private static final int pcGetstatus(PushDevice inst)
	{
	    if (inst.pcStateManager == null)
	        return inst.status;
	    // The index reported here, 9 plus the inherited count, matches case 9 in the switch
	    // methods.
	    int field = pcInheritedFieldCount + 9; 
	    inst.pcStateManager.accessingField(field);
	    return inst.status;
	}

	private static final void pcSetstatus(PushDevice inst, int id)
	{
	    if (inst.pcStateManager == null)
	    {
	        inst.status = id;
	        return;
	    }
	    // status is a primitive, so the int variants of the callbacks carry old and new values
	    // without boxing.
	    inst.pcStateManager.settingIntField(inst,
	    		pcInheritedFieldCount + 9, inst.status,
	    		id, 0);
	}

	private static final java.util.List pcGetsubscriptions(PushDevice inst)
	{
	    if (inst.pcStateManager == null)
	        return inst.subscriptions;
	    // Calling accessingField for index 10 gives the state manager the chance to fetch the lazy
	    // subscriptions collection before it is returned.
	    int field = pcInheritedFieldCount + 10; 
	    inst.pcStateManager.accessingField(field);
	    return inst.subscriptions;
	}

	private static final void pcSetsubscriptions(PushDevice inst, java.util.List id)
	{
	    if (inst.pcStateManager == null)
	    {
	        inst.subscriptions = id;
	        return;
	    }
	    inst.pcStateManager.settingObjectField(inst,
	    		pcInheritedFieldCount + 10, inst.subscriptions,
	    		id, 0);
	}

	private static final java.lang.String pcGettoken(PushDevice inst)
	{
	    if (inst.pcStateManager == null)
	        return inst.token;
	    int field = pcInheritedFieldCount + 11; 
	    inst.pcStateManager.accessingField(field);
	    return inst.token;
	}

	private static final void pcSettoken(PushDevice inst, java.lang.String id)
	{
	    if (inst.pcStateManager == null)
	    {
	        inst.token = id;
	        return;
	    }
	    inst.pcStateManager.settingStringField(inst,
	    		pcInheritedFieldCount + 11, inst.token,
	    		id, 0);
	}

	private static final java.lang.String pcGetuserAgent(PushDevice inst)
	{
	    if (inst.pcStateManager == null)
	        return inst.userAgent;
	    int field = pcInheritedFieldCount + 12; 
	    inst.pcStateManager.accessingField(field);
	    return inst.userAgent;
	}

	private static final void pcSetuserAgent(PushDevice inst, java.lang.String id)
	{
	    if (inst.pcStateManager == null)
	    {
	        inst.userAgent = id;
	        return;
	    }
	    inst.pcStateManager.settingStringField(inst,
	    		pcInheritedFieldCount + 12, inst.userAgent,
	    		id, 0);
	}

	private static final java.lang.String pcGetuserId(PushDevice inst)
	{
	    // Returns the raw value, which can be null on an instance never given a user id. getUserId
	    // turns that into an empty string; toString does not.
	    if (inst.pcStateManager == null)
	        return inst.userId;
	    int field = pcInheritedFieldCount + 13; 
	    inst.pcStateManager.accessingField(field);
	    return inst.userId;
	}

	private static final void pcSetuserId(PushDevice inst, java.lang.String id)
	{
	    if (inst.pcStateManager == null)
	    {
	        inst.userId = id;
	        return;
	    }
	    inst.pcStateManager.settingStringField(inst,
	    		pcInheritedFieldCount + 13, inst.userId,
	    		id, 0);
	}

	  
	    private void writeObject(ObjectOutputStream oos) 
	      throws IOException
	    {
	      // pcSerializing is asked before defaultWriteObject writes the fields, so its answer
	      // reflects the state at the start of serialization. The detached state is reset only
	      // when it returned true.
	      boolean ser = pcSerializing();
	      oos.defaultWriteObject();
	      if(ser)
	      {// clear the detached state after serializing
	        pcSetDetachedState(null);
	      }
	    }
	    
	    private void readObject(ObjectInputStream ois) 
	    throws IOException, ClassNotFoundException
	    {
	      // The DESERIALIZED marker is set before defaultReadObject restores the fields, so the
	      // instance is already flagged while they are read.
	      pcSetDetachedState(PersistenceCapable.DESERIALIZED);
	      ois.defaultReadObject();
	    }
	    
	// Changing this value makes streams written under the old value fail to deserialize with
	// InvalidClassException.
	private static final long serialVersionUID = 2867375049562688748L;
}
