/*
 * Maps one row of the APP_ACTIVITY_REPORT table to a JPA entity and implements OpenJPA's
 * PersistenceCapable contract by hand, so the OpenJPA runtime can track and load its fields. The
 * public getters and setters go through static pcGet/pcSet accessors. These read or write the
 * field directly while no StateManager is attached, and otherwise tell the manager first. The
 * runtime refers to the 23 persistent fields by index, which is each field's position in the
 * alphabetical pcFieldNames array; pcFieldTypes, pcFieldFlags, the switches in pcReplaceField,
 * pcProvideField and pcCopyField, and every accessor offset must keep that same order. A static
 * block registers the class metadata with PCRegistry at class load, and the Long id key is
 * exchanged with the runtime as a LongId.
 */
package com.ralsalor.report.impl;

import java.sql.Timestamp;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

//this is the entity (table) that reports record is persisted onto
//many of the reports fields are empty for non render activities.


@Entity
@TableGenerator(name = "bigAllocationGenerator",table = "OPENJPA_SEQUENCE_TABLE", pkColumnName = "ID",  pkColumnValue = "0", allocationSize = 500)
@Table(name = "APP_ACTIVITY_REPORT")

public class ReportsEntity implements PersistenceCapable {
	
	/**
	 * Stored in a column declared 4000 characters long, the same limit used for WIFI_APS and
	 * APP_CONTEXT; columns without a length use the provider's default string length.
	 */
	@Column(name="ACTIVITY", length=4000)
	protected String activity ;
	/**
	 * TemporalType.TIMESTAMP makes the column keep the time of day as well as the date.
	 */
	@Column(name="ACTIVITY_TIMESTAMP")
	@Temporal(TemporalType.TIMESTAMP)
	protected Date activityTimestamp ;
	@Column(name="ADAPTER")
	protected String adapter ;
 
	@Column(name ="ENVIRONMENT")
	protected String environment ;
	@Column(name="GADGET_NAME")
	protected String gadgetName ;
	@Column(name="GADGET_VERSION")
	protected String gadgetVersion ;
	/**
	 * Primary key drawn from OPENJPA_SEQUENCE_TABLE through the bigAllocationGenerator declared on
	 * the class, which reserves ids in blocks of 500 so most inserts skip the sequence table. It
	 * is field index 10, and pcCopyKeyFieldsFromObjectId, pcGetid and pcNewObjectIdInstance all
	 * depend on that slot.
	 */
	@Id
	@Column(name = "ID")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "bigAllocationGenerator")
	protected Long id ;
	@Column(name = "IP_ADDRESS")
	protected String ipAddress ;
	@Column(name="PROC")
	protected String proc ;
	@Column(name="SESSION_ID")
	protected String sessionId ;
	@Column(name = "SOURCE")
	protected String source ;
	
	@Column(name = "USER_AGENT")
	protected String userAgent ;
	@Column(name = "DEVICE_ID")
	protected String deviceId ;
	 
	//GeoPosition
	@Column(name = "LONGITUDE")
	protected Double longitude ;
	/**
	 * Longitude and latitude are boxed Doubles so a missing position stays null in the database;
	 * the public getters turn that null into Double.NaN.
	 */
	@Column(name = "LATITUDE")
	protected Double latitude ;
	@Column(name = "POS_USER_TIME")
	protected Timestamp positionUserTime;
	
	//Wifi Connection
	
	@Column(name = "WIFI_APS",length=4000)
	protected String wifiAccessPoints;
	
	/**
	 * Capped at 32 characters, which matches the 32-byte maximum length of an 802.11 SSID.
	 */
	@Column(name = "WIFI_CONNECTED_SSID", length = 32)
	protected String wifiConnectedSSID;
	
	/**
	 * Twenty characters leave room for the 17-character six-octet form written with separators.
	 */
	@Column(name = "WIFI_CONNECTED_MAC", length = 20)
	protected String wifiConnectedMAC;
	
	@Column(name = "WIFI_USER_TIME")
	protected Timestamp wifiUserTime;

	/**
	 * Shares the 4000-character cap of ACTIVITY and WIFI_APS.
	 */
	@Column(name = "APP_CONTEXT", length=4000)
	protected String applicationContext;
	
	@Column(name = "DEVICE_OS")
	protected String deviceOs;
	
	@Column(name = "DEVICE_MODEL")
	protected String deviceModel;
	
	/**
	 * Every public accessor delegates to its static pcGet/pcSet counterpart instead of touching
	 * the field, so a managed instance can load lazily and record changes; a direct field access
	 * here would bypass the StateManager.
	 */
	public String getDeviceId() {
		return pcGetdeviceId(this);
	}

	public void setDeviceId(String deviceId) {
		// While managed, the new value reaches deviceId only by way of the StateManager, not by a
		// direct assignment.
		pcSetdeviceId(this, deviceId);
	}

	
	public String getDeviceOs() {
		return pcGetdeviceOs(this);
	}

	public void setDeviceOs(String deviceOs) {
		pcSetdeviceOs(this, deviceOs);
	}

	public String getDeviceModel() {
		return pcGetdeviceModel(this);
	}

	public void setDeviceModel(String deviceModel) {
		pcSetdeviceModel(this, deviceModel);
	}


	public String getIpAddress() {
		return pcGetipAddress(this);
	}

	public void setIpAddress(String ip_address) {
		pcSetipAddress(this, ip_address);
	}

	public String getSessionId() {
		return pcGetsessionId(this);
	}

	public void setSessionId(String session_id) {
		pcSetsessionId(this, session_id);
	}

	public String getUserAgent() {
		return pcGetuserAgent(this);
	}

	public void setUserAgent(String useragent) {
		pcSetuserAgent(this, useragent);
	}

 
	public String getProc() {
		return pcGetproc(this);
	}

	public void setProc(String proc) {
		pcSetproc(this, proc);
	}

	public String getAdapter() {
		return pcGetadapter(this);
	}

	public void setAdapter(String adapter) {
		pcSetadapter(this, adapter);
	}

	public String getSource() {
		return pcGetsource(this);
	}

	public void setSource(String source) {
		pcSetsource(this, source);
	}
 
	public String getEnvironment() {
		return pcGetenvironment(this);
	}

	public void setEnvironment(String environment) {
		pcSetenvironment(this, environment);
	}

	public String getActivity() {
		return pcGetactivity(this);
	}

	public void setActivity(String activity) {
		pcSetactivity(this, activity);
	}

	public String getGadgetVersion() {
		return pcGetgadgetVersion(this);
	}

	public void setGadgetVersion(String gadget_version) {
		pcSetgadgetVersion(this, gadget_version);
	}

	public String getGadgetName() {
		return pcGetgadgetName(this);
	}

	public void setGadgetName(String gadget_name) {
		pcSetgadgetName(this, gadget_name);
		
	}

	public Date getActivityTimestamp() {
		return pcGetactivityTimestamp(this);
	}
	
	/**
	 * Needs activityTimestamp to be set; with a null timestamp, toString is called on null and a
	 * NullPointerException is thrown. The text is whatever the stored Date object's toString
	 * yields.
	 */
	public String getActivityTimestampStr() {
		return pcGetactivityTimestamp(this).toString();
	}

	public void setActivityTimestamp(Date activity_timestamp) {
		pcSetactivityTimestamp(this, activity_timestamp);
	}

	/**
	 * Returns a primitive, so an absent value cannot come back as null. A null longitude becomes
	 * Double.NaN, while a stored 12.5 comes back as 12.5. Test with Double.isNaN, because NaN ==
	 * NaN is false.
	 */
	public double getLongitude() {
		Double value = pcGetlongitude(this);
		return value == null ? Double.NaN : value.doubleValue();
	}

	/**
	 * Accepts a boxed Double, so null can be stored; getLongitude then reports it as NaN.
	 */
	public void setLongitude(Double longitude) {
		pcSetlongitude(this, longitude);
	}

	/**
	 * Same null-to-NaN rule as getLongitude: a null latitude yields Double.NaN.
	 */
	public double getLatitude() {
		Double value = pcGetlatitude(this);
		return value == null ? Double.NaN : value.doubleValue();
	}

	public void setLatitude(Double latitude) {
		pcSetlatitude(this, latitude);
	}

	public Timestamp getPositionUserTime() {
		return pcGetpositionUserTime(this);
	}

	public void setPositionUserTime(Timestamp positionUserTime) {
		pcSetpositionUserTime(this, positionUserTime);
	}
	
	
	public String getWifiAccessPoints() {
		return pcGetwifiAccessPoints(this);
	}

	public void setWifiAccessPoints(String wifiAccessPoints) {
		pcSetwifiAccessPoints(this, wifiAccessPoints);
	}

	public String getWifiConnectedSSID() {
		return pcGetwifiConnectedSSID(this);
	}

	public void setWifiConnectedSSID(String wifiConnectedSSID) {
		pcSetwifiConnectedSSID(this, wifiConnectedSSID);
	}

	public String getWifiConnectedMAC() {
		return pcGetwifiConnectedMAC(this);
	}

	public void setWifiConnectedMAC(String wifiConnectedMAC) {
		pcSetwifiConnectedMAC(this, wifiConnectedMAC);
	}

	public Timestamp getWifiUserTime() {
		return pcGetwifiUserTime(this);
	}
	

	public void setWifiUserTime(Timestamp wifiUserTime) {
		pcSetwifiUserTime(this, wifiUserTime);
	}

	public String getApplicationContext() {
		return pcGetapplicationContext(this);
	}

	public void setApplicationContext(String applicationContext) {
		pcSetapplicationContext(this, applicationContext);
	}

	
	@Override
	public String toString() {
		// Reads every field through the pc accessors, so on a managed instance each read notifies
		// the StateManager and may load fields not yet fetched. Longitude and latitude print as
		// null here rather than NaN, because the boxed values are concatenated.
		return "ReportsEntity [activity=" + pcGetactivity(this) + ", activityTimestamp="
				+ pcGetactivityTimestamp(this) + ", adapter=" + pcGetadapter(this)
				+ ", environment=" + pcGetenvironment(this) + ", gadgetName=" + pcGetgadgetName(this)
				+ ", gadgetVersion=" + pcGetgadgetVersion(this) + ", id=" + pcGetid(this)
				+ ", ipAddress=" + pcGetipAddress(this) + ", proc=" + pcGetproc(this)
				+ ", sessionId=" + pcGetsessionId(this) + ", source=" + pcGetsource(this)
				+ ", userAgent=" + pcGetuserAgent(this) + ", deviceId=" + pcGetdeviceId(this)
				+ ", deviceOs=" + pcGetdeviceOs(this) + ", deviceModel=" + pcGetdeviceModel(this)
				+ ", longitude="
				+ pcGetlongitude(this) + ", latitude=" + pcGetlatitude(this)
				+ ", positionUserTime=" + pcGetpositionUserTime(this)
				+ ", wifiAccessPoints=" + pcGetwifiAccessPoints(this)
				+ ", wifiConnectedSSID=" + pcGetwifiConnectedSSID(this)
				+ ", wifiConnectedMAC=" + pcGetwifiConnectedMAC(this) + ", wifiUserTime="
				+ pcGetwifiUserTime(this) + ", applicationContext=" + pcGetapplicationContext(this)
				+ "]";
	}

	// OpenJPA-implemented
    public int pcGetEnhancementContractVersion() {
        // Reports to the OpenJPA runtime which contract version this class follows.
        return 2;
    }

    // OpenJPA-implemented
    static Class classForName(String s) {
        // A class that cannot be found is rethrown as NoClassDefFoundError, an Error. The static
        // initializer therefore fails the class load instead of going on with a null class.
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    // OpenJPA-implemented
    private static int pcInheritedFieldCount = 0;

    // OpenJPA-implemented
    private static String[] pcFieldNames = new String[]{
    		"activity"
			,"activityTimestamp"
			,"adapter"
			,"applicationContext",
    		"deviceId"
			,"deviceModel"
			,"deviceOs"
			,"environment" 
			,"gadgetName"
			,"gadgetVersion"
			,"id"
			,"ipAddress"
			,"latitude"
			,"longitude"
			,"positionUserTime"
			,"proc"
			,"sessionId"
			,"source"
			,"userAgent"
			,"wifiAccessPoints"
			,"wifiConnectedMAC"
			,"wifiConnectedSSID"
			,"wifiUserTime"
			};

    // OpenJPA-implemented
    private static Class[] pcFieldTypes = new Class[]{
            java.lang.String.class,java.util.Date.class,java.lang.String.class,java.lang.String.class, 
            java.lang.String.class,java.lang.String.class,java.lang.String.class, java.lang.String.class, java.lang.String.class, 
            java.lang.String.class, java.lang.Long.class, java.lang.String.class, java.lang.Double.class, java.lang.Double.class, java.sql.Timestamp.class,
            java.lang.String.class, java.lang.String.class, java.lang.String.class,java.lang.String.class ,java.lang.String.class, 
            java.lang.String.class,java.lang.String.class ,java.sql.Timestamp.class
     };

    // OpenJPA-implemented
    private static byte[] pcFieldFlags = new byte[]{
			26,     26 ,      		26 ,      26 ,     26,
			26,     26 ,      	26 , 	26 ,  	26,     26 ,      	26 , 	26 , 	 
			26,         26,     	26, 		26, 	26,  		26,   	26,      	26,    26, 	 
			26
	};

    // OpenJPA-implemented
    private static Class pcPCSuperclass = null;

    // OpenJPA-implemented
    protected transient StateManager pcStateManager;

    /**
     * Cached Class object, filled lazily by the static initializer and by both
     * pcNewObjectIdInstance overloads, so Class.forName runs only while it is still null.
     */
    static Class reportsEntityClass;

    // OpenJPA-modified
    static {
    	// Registers names, types, flags, the null persistent superclass, the alias ReportsEntity
    	// and a prototype instance with PCRegistry, which uses the prototype to make new instances
    	// through pcNewInstance. This block must stay below the static array declarations, because
    	// Java runs static initializers in text order and would otherwise register null arrays.
    	// Building a ReportsEntity here works because class initialization is already under way on
    	// this thread.
    	PCRegistry.register(reportsEntityClass != null?reportsEntityClass:(reportsEntityClass = classForName("com.ralsalor.report.impl.ReportsEntity")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ReportsEntity", new ReportsEntity());
    }

    // OpenJPA-implemented
    protected void pcClearFields() {
        // Resets every persistent field, id included, to null; pcNewInstance calls this when asked
        // for a cleared instance. Any new persistent field must be added here too.
        activity = null;
        activityTimestamp = null;
        adapter = null;
        applicationContext = null;
        deviceId = null;
        deviceModel = null;
        deviceOs = null;
        environment = null;
        gadgetName = null;
        gadgetVersion = null;
        id = null;
        ipAddress = null;
        latitude = null;
        longitude = null;
        positionUserTime = null;
        proc = null;
        sessionId = null;
        source = null;
        userAgent = null;
        wifiAccessPoints = null;
        wifiConnectedMAC = null;
        wifiConnectedSSID = null;
        wifiUserTime = null;
        
    }

    // OpenJPA-implemented
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // Builds a fresh instance, attaches the given StateManager and fills the key from oid,
        // which must be a LongId or the cast in pcCopyKeyFieldsFromObjectId throws
        // ClassCastException.
        ReportsEntity result = new ReportsEntity();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        // Runs after the optional clear, so clear=true never wipes the key; for a LongId of 42 the
        // new instance ends with id 42 and every other field null.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    // OpenJPA-implemented
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        // Same as the overload above but sets no key, so id stays null whether or not the fields
        // were cleared.
        ReportsEntity result = new ReportsEntity();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    // OpenJPA-implemented
    protected static int pcGetManagedFieldCount() {
        // Must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags (23 each) and the
        // number of switch cases below, 0 through 22.
        return 23;
    }

    // OpenJPA-implemented
    public void pcReplaceField(int index) {
        // Converts the absolute index the runtime uses into this class's local index. With
        // pcInheritedFieldCount at 0 both are the same, so index 10 selects id. A negative result
        // or anything above 22 throws IllegalArgumentException.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i) {
        case 0:
            // The StateManager supplies the value, which is assigned straight to the field without
            // going through pcSet; loaded values and values passed to pcSet reach the field this
            // way while managed.
            this.activity = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 1:
            // Non-String fields use replaceObjectField and a cast. The cast must match the type at
            // the same index in pcFieldTypes, Date here, or a ClassCastException follows.
            this.activityTimestamp = (Date) pcStateManager.replaceObjectField(this, index);
            break;
        case 2:
            this.adapter = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 3:
        	this.applicationContext = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 4:
        	this.deviceId = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 5:
        	this.deviceModel = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 6:
        	this.deviceOs = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 7:
            this.environment = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 8:
            this.gadgetName = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 9:
            this.gadgetVersion = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 10:
            this.id = (Long) pcStateManager.replaceObjectField(this, index);
            break;
        case 11:
            this.ipAddress = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 12:
            this.latitude = (Double) pcStateManager.replaceObjectField(this, index);
            break;
        case 13:
            this.longitude = (Double) pcStateManager.replaceObjectField(this, index);
            break;
        case 14:
            this.positionUserTime = (Timestamp)pcStateManager.replaceObjectField(this, index);
            break;
        case 15:
            this.proc = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 16:
            this.sessionId = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 17:
            this.source = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 18:
            this.userAgent = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 19:
        	wifiAccessPoints = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 20:
        	wifiConnectedMAC = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 21:
        	wifiConnectedSSID = (String) pcStateManager.replaceStringField(this, index);
            break;
        case 22:
        	wifiUserTime = (Timestamp) pcStateManager.replaceObjectField(this, index);
            break;     
        default:
            throw new IllegalArgumentException();
        }
    }

    // OpenJPA-implemented
    public void pcReplaceFields(int[] indices) {
        // Replaces the listed indices in array order. An invalid index throws partway, after the
        // earlier fields have already been replaced.
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    // OpenJPA-implemented
    public void pcProvideField(int index) {
        // Mirror of pcReplaceField: hands the current raw field value to the StateManager, using
        // the same index checks and the same order.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i) {
        case 0:
            pcStateManager.providedStringField(this, index, activity);
            break;
        case 1:
            // Date, Long, Double and Timestamp fields use providedObjectField; only Strings have
            // their own typed call.
            pcStateManager.providedObjectField(this, index, activityTimestamp);
            break;
        case 2:
            pcStateManager.providedStringField(this, index, adapter);
            break;
        case 3:
        	pcStateManager.providedStringField(this, index, applicationContext);
            break;
        case 4:
        	pcStateManager.providedStringField(this, index, deviceId);
            break;
        case 5:
        	pcStateManager.providedStringField(this, index, deviceModel);
            break;
        case 6:
        	pcStateManager.providedStringField(this, index, deviceOs);
            break;
        case 7:
            pcStateManager.providedStringField(this, index, environment);
            break;
        case 8:
            pcStateManager.providedStringField(this, index, gadgetName);
            break;
        case 9:
            pcStateManager.providedStringField(this, index, gadgetVersion);
            break;
        case 10:
            // Hands over the raw id without any access notification, so no load is triggered for
            // the key itself.
            pcStateManager.providedObjectField(this, index, id);
            break;
        case 11:
            pcStateManager.providedStringField(this, index, ipAddress);
            break;
        case 12:
            pcStateManager.providedObjectField(this, index, latitude);
            break;
        case 13:
            pcStateManager.providedObjectField(this, index, longitude);
            break;
        case 14:
            pcStateManager.providedObjectField(this, index, positionUserTime);
            break;
        case 15:
            pcStateManager.providedStringField(this, index, proc);
            break;
        case 16:
            pcStateManager.providedStringField(this, index, sessionId);
            break;
        case 17:
            pcStateManager.providedStringField(this, index, source);
            break;
        case 18:
            pcStateManager.providedStringField(this, index, userAgent);
            break;
        case 19:
        	pcStateManager.providedStringField(this, index, wifiAccessPoints);
            break;
        case 20:
        	pcStateManager.providedStringField(this, index, wifiConnectedMAC);
            break;
        case 21:
        	pcStateManager.providedStringField(this, index, wifiConnectedSSID);
            break;
        case 22:
        	pcStateManager.providedObjectField(this, index, wifiUserTime);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    // OpenJPA-implemented
    public void pcProvideFields(int[] indices) {
        // Provides the listed indices in order; an invalid index stops the loop with
        // IllegalArgumentException after the earlier ones were provided.
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    // OpenJPA-implemented
    protected void pcCopyField(ReportsEntity fromObject, int index) {
        // Copies one raw field from another instance without notifying any StateManager. In this
        // class only pcCopyFields calls it, after checking that both instances share a manager.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i) {
        case 0:
            this.activity = fromObject.activity;
            break;
        case 1:
            this.activityTimestamp = fromObject.activityTimestamp;
            break;
        case 2:
            this.adapter = fromObject.adapter;
            break;
        case 3:
        	this.applicationContext = fromObject.applicationContext;
            break;
        case 4:
            this.deviceId = fromObject.deviceId;
            break;
        case 5:
	        	this.deviceModel = fromObject.deviceModel;
	            break;
        case 6:
	            this.deviceOs = fromObject.deviceOs;
	            break;  
        case 7:
        	this.environment = fromObject.environment;
        	break;
        case 8:
            this.gadgetName = fromObject.gadgetName;          
            break;
        case 9:
        	this.gadgetVersion = fromObject.gadgetVersion;
        	break;
        case 10:
            // Copies the Long key reference itself, so afterwards both instances carry the same
            // id.
            this.id = fromObject.id;
            break;
        case 11:
            this.ipAddress = fromObject.ipAddress;
            break;
        case 12:
            this.latitude = fromObject.latitude;
            break;
        case 13:
            this.longitude = fromObject.longitude;
            break;
        case 14:
            this.positionUserTime = fromObject.positionUserTime;
            break;
        case 15:
            this.proc = fromObject.proc;
            break;
        case 16:
            this.sessionId = fromObject.sessionId;
            break;
        case 17:
            this.source = fromObject.source;
            break;
        case 18:
            this.userAgent = fromObject.userAgent;
            break;
        case 19:
	            this.wifiAccessPoints = fromObject.wifiAccessPoints;
	            break;
        case 20:
	            this.wifiConnectedMAC = fromObject.wifiConnectedMAC;
	            break;
        case 21:
	            this.wifiConnectedSSID = fromObject.wifiConnectedSSID;
	            break;	          
        case 22:
	            this.wifiUserTime = fromObject.wifiUserTime;
	            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    // OpenJPA-implemented
    public void pcCopyFields(Object fromObject, int[] indices) {
        // fromObject must be a ReportsEntity (else ClassCastException) and must share this
        // instance's StateManager (else IllegalArgumentException), and that manager must be
        // non-null (else IllegalStateException). Because of this order, two unmanaged instances
        // pass the first check and fail with IllegalStateException.
        ReportsEntity other = (ReportsEntity) fromObject;
        if (other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        // check for state manager
        if (pcStateManager == null)
            throw new IllegalStateException();
        // Copies each listed index through pcCopyField; an index outside 0 to 22 aborts with the
        // earlier fields already copied.
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(other, indices[i]);
        }
    }

    // OpenJPA-implemented
    public Object pcGetGenericContext() {
        // Make sure this instance is managed.
        if (pcStateManager == null)
            return null;
        // Returns the manager's context, for example the persistence context that owns the
        // instance; it is null when unmanaged.
        return pcStateManager.getGenericContext();
    }

    // OpenJPA-implemented
    public Object pcFetchObjectId() {
        // The state queries from here through pcGetVersion answer for an unmanaged instance
        // without a StateManager: null for ids, contexts and versions, and false for every boolean
        // check.
        return (pcStateManager == null) ? null : pcStateManager.fetchObjectId();
    }

    // OpenJPA-implemented
    public boolean pcIsDeleted() {
        return (pcStateManager == null) ? false : pcStateManager.isDeleted();
    }

    // OpenJPA-implemented
    public boolean pcIsDirty() {
        if (pcStateManager == null)
            return false;
        StateManager sm = pcStateManager;
        // dirtyCheck gives the manager a chance to detect changed values before isDirty answers,
        // so the result reflects the current field contents.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    // OpenJPA-implemented
    public boolean pcIsNew() {
        return (pcStateManager == null) ? false : pcStateManager.isNew();
    }

    // OpenJPA-implemented
    public boolean pcIsPersistent() {
        return (pcStateManager == null) ? false : pcStateManager.isPersistent();
    }

    // OpenJPA-implemented
    public boolean pcIsTransactional() {
        return (pcStateManager == null) ? false : pcStateManager.isTransactional();
    }

    // OpenJPA-implemented
    public boolean pcSerializing() {
        return (pcStateManager == null) ? false : pcStateManager.serializing();
    }

    // OpenJPA-implemented
    public void pcDirty(String fieldName) {
        if (pcStateManager == null)
            return;
        // Marks the named field dirty on the manager; on an unmanaged instance the call does
        // nothing.
        pcStateManager.dirty(fieldName);
    }

    // OpenJPA-implemented
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    // OpenJPA-implemented
    public Object pcGetVersion() {
        return (pcStateManager == null) ? null : pcStateManager.getVersion();
    }

    // OpenJPA-implemented
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException {
        // Synchronized so two threads cannot swap managers at once. An attached manager decides
        // what replaces it through replaceStateManager, and its result is stored; only an
        // unattached instance takes sm directly.
        if (pcStateManager != null) {
        	 this.pcStateManager = this.pcStateManager.replaceStateManager(sm);       	 
        } else {
            pcStateManager = sm;
        }
    }

    // OpenJPA-implemented
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        // Both overloads throw InternalException on every call, so key values are never copied
        // into an existing object id; pcNewObjectIdInstance builds a new LongId from id instead.
        throw new InternalException();
    }

    // OpenJPA-implemented
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    // OpenJPA-implemented
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        // Passes the key to the FieldConsumer at absolute index 10 plus the inherited count, the
        // id slot, instead of writing the field. oid must be a LongId; for example, LongId 42
        // stores Long 42.
        LongId o = (LongId) oid;
        fc.storeObjectField(10 + pcInheritedFieldCount, new Long(o.getId()));
    }

    // OpenJPA-implemented
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId o = (LongId) oid;
        // Writes the key straight into id without notifying any StateManager; pcNewInstance relies
        // on this to key a fresh instance before it is used.
        id = new Long(o.getId());
    }

    // OpenJPA-implemented
    public Object pcNewObjectIdInstance(Object oid) {
        // Builds a LongId from the string form of an id; passing anything but a String throws
        // ClassCastException.
        return new LongId(reportsEntityClass != null?reportsEntityClass:(reportsEntityClass = classForName("com.ralsalor.report.impl.ReportsEntity")), (String) oid);
    }

    // OpenJPA-implemented
    public Object pcNewObjectIdInstance() {
        // Builds the object id from the raw id field rather than through pcGetid, so no access is
        // reported to a StateManager.
        return new LongId(reportsEntityClass != null?reportsEntityClass:(reportsEntityClass = classForName("com.ralsalor.report.impl.ReportsEntity")), this.id);
    }

    // OpenJPA-generated field accessor
    protected static final String pcGetactivity(ReportsEntity o) {
        // When unmanaged this is a plain field read. When managed, accessingField is called first
        // with absolute index 0 so the manager can load the value before it is read; every pc
        // getter below follows the same pattern with offsets 1 to 22.
        if (o.pcStateManager == null) {
            return o.activity;
        } else {
            int i = pcInheritedFieldCount + 0;
            o.pcStateManager.accessingField(i);
            return o.activity;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetactivity(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.activity = newValue;
        } else {
            // Managed setters do not assign the field. They pass the old and new values to
            // settingStringField, and the manager writes the value back through pcReplaceField,
            // which lets it record the change. The index must match the getter and the switch
            // cases.
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 0, o.activity, newValue, 0);
        }
    }

    // OpenJPA-generated field accessor
    protected static final Date pcGetactivityTimestamp(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.activityTimestamp;
        } else {
            int i = pcInheritedFieldCount + 1;
            o.pcStateManager.accessingField(i);
            return o.activityTimestamp;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetactivityTimestamp(ReportsEntity o, Date newValue) {
        if (o.pcStateManager == null) {
            o.activityTimestamp = newValue;
        } else {
            // Non-String fields such as this Date go through settingObjectField rather than the
            // typed String variant.
            o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 1, o.activityTimestamp, newValue, 0);
        }
    }

    // OpenJPA-generated field accessor
    protected static final String pcGetadapter(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.adapter;
        } else {
            int i = pcInheritedFieldCount + 2;
            o.pcStateManager.accessingField(i);
            return o.adapter;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetadapter(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.adapter = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 2, o.adapter, newValue, 0);
        }
    }


    // OpenJPA-generated field accessor
    protected static final String pcGetapplicationContext(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.applicationContext;
        } else {
            int i = pcInheritedFieldCount + 3;
            o.pcStateManager.accessingField(i);
            return o.applicationContext;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetapplicationContext(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.applicationContext = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 3, o.applicationContext, newValue, 0);
        }
    }
 
    //deviceId
    // OpenJPA-generated field accessor
    protected static final String pcGetdeviceId(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.deviceId;
        } else {
            // Offset 4 is deviceId's place in pcFieldNames. These offsets are fixed numbers, so
            // renaming or adding a field that changes the alphabetical order means renumbering
            // every later accessor, switch case and array entry.
            int i = pcInheritedFieldCount + 4;
            o.pcStateManager.accessingField(i);
            return o.deviceId;
        }
    }
         
    // OpenJPA-generated field accessor
    protected static final void pcSetdeviceId(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.deviceId = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 4, o.deviceId, newValue, 0);
        }
    } 
 
    // OpenJPA-generated field accessor
    protected static final String pcGetdeviceModel(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.deviceModel;
        } else {
            int i = pcInheritedFieldCount + 5;
            o.pcStateManager.accessingField(i);
            return o.deviceModel;
        }
    }
         
    // OpenJPA-generated field accessor
    protected static final void pcSetdeviceModel(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.deviceModel = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 5, o.deviceModel, newValue, 0);
        }
    }
    
    // OpenJPA-generated field accessor
    protected static final String pcGetdeviceOs(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.deviceOs;
        } else {
            int i = pcInheritedFieldCount + 6;
            o.pcStateManager.accessingField(i);
            return o.deviceOs;
        }
    }
      
    // OpenJPA-generated field accessor
    protected static final void pcSetdeviceOs(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.deviceOs = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 6, o.deviceOs, newValue, 0);
        }
    }

    // OpenJPA-generated field accessor
    protected static final String pcGetenvironment(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.environment;
        } else {
            int i = pcInheritedFieldCount + 7;
            o.pcStateManager.accessingField(i);
            return o.environment;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetenvironment(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.environment = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 7, o.environment, newValue, 0);
        }
    }
    
    // OpenJPA-generated field accessor
    protected static final String pcGetgadgetName(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.gadgetName;
        } else {
            int i = pcInheritedFieldCount + 8;
            o.pcStateManager.accessingField(i);
            return o.gadgetName;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetgadgetName(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.gadgetName = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 8, o.gadgetName, newValue, 0);
        }
    }

    // OpenJPA-generated field accessor
    protected static final String pcGetgadgetVersion(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.gadgetVersion;
        } else {
            int i = pcInheritedFieldCount + 9;
            o.pcStateManager.accessingField(i);
            return o.gadgetVersion;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetgadgetVersion(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.gadgetVersion = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 9, o.gadgetVersion, newValue, 0);
        }
    }

    // OpenJPA-generated field accessor
    protected static final Long pcGetid(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.id;
        } else {
            // Index 10 is the same key slot that pcCopyKeyFieldsFromObjectId fills through a
            // FieldConsumer.
            int i = pcInheritedFieldCount + 10;
            o.pcStateManager.accessingField(i);
            return o.id;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetid(ReportsEntity o, Long newValue) {
        if (o.pcStateManager == null) {
            o.id = newValue;
        } else {
            // Reached only from inside the class: no public setter for id exists, and the key is
            // normally set by the generator or copied from an object id.
            o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 10, o.id, newValue, 0);
        }
    }

    // OpenJPA-generated field accessor
    protected static final String pcGetipAddress(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.ipAddress;
        } else {
            int i = pcInheritedFieldCount + 11;
            o.pcStateManager.accessingField(i);
            return o.ipAddress;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetipAddress(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.ipAddress = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 11, o.ipAddress, newValue, 0);
        }
    }

    // OpenJPA-generated field accessor
    protected static final Double pcGetlatitude(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.latitude;
        } else {
            int i = pcInheritedFieldCount + 12;
            // Latitude is 12 and longitude 13 because the indices follow alphabetical order, not
            // the order the fields are declared in.
            o.pcStateManager.accessingField(i);
            return o.latitude;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetlatitude(ReportsEntity o, Double newValue) {
        if (o.pcStateManager == null) {
            o.latitude = newValue;
        } else {
            o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 12, o.latitude, newValue, 0);
        }
    }

    // OpenJPA-generated field accessor
    protected static final Double pcGetlongitude(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.longitude;
        } else {
            int i = pcInheritedFieldCount + 13;
            o.pcStateManager.accessingField(i);
            return o.longitude;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetlongitude(ReportsEntity o, Double newValue) {
        if (o.pcStateManager == null) {
            o.longitude = newValue;
        } else {
            o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 13, o.longitude, newValue, 0);
        }
    }

    // OpenJPA-generated field accessor
    protected static final Timestamp pcGetpositionUserTime(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.positionUserTime;
        } else {
            int i = pcInheritedFieldCount + 14;
            o.pcStateManager.accessingField(i);
            return o.positionUserTime;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetpositionUserTime(ReportsEntity o, Timestamp newValue) {
        if (o.pcStateManager == null) {
            o.positionUserTime = newValue;
        } else {
            o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 14, o.positionUserTime, newValue, 0);
        }
    }

    // OpenJPA-generated field accessor
    protected static final String pcGetproc(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.proc;
        } else {
            int i = pcInheritedFieldCount + 15;
            o.pcStateManager.accessingField(i);
            return o.proc;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetproc(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.proc = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 15, o.proc, newValue, 0);
        }
    }

    // OpenJPA-generated field accessor
    protected static final String pcGetsessionId(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.sessionId;
        } else {
            int i = pcInheritedFieldCount + 16;
            o.pcStateManager.accessingField(i);
            return o.sessionId;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetsessionId(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.sessionId = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 16, o.sessionId, newValue, 0);
        }
    }

    // OpenJPA-generated field accessor
    protected static final String pcGetsource(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.source;
        } else {
            int i = pcInheritedFieldCount + 17;
            o.pcStateManager.accessingField(i);
            return o.source;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetsource(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.source = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 17, o.source, newValue, 0);
        }
    }

    // OpenJPA-generated field accessor
    protected static final String pcGetuserAgent(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.userAgent;
        } else {
            int i = pcInheritedFieldCount + 18;
            o.pcStateManager.accessingField(i);
            return o.userAgent;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetuserAgent(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.userAgent = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 18, o.userAgent, newValue, 0);
        }
    }
    
    // OpenJPA-generated field accessor
    protected static final String pcGetwifiAccessPoints(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.wifiAccessPoints;
        } else {
            // wifiAccessPoints is index 19. The three wifi fields that follow sort as
            // AccessPoints, ConnectedMAC, ConnectedSSID and UserTime, not in declaration order.
            int i = pcInheritedFieldCount + 19;
            o.pcStateManager.accessingField(i);
            return o.wifiAccessPoints;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetwifiAccessPoints(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.wifiAccessPoints = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 19, o.wifiAccessPoints, newValue, 0);
        }
    }

    // OpenJPA-generated field accessor
    protected static final String pcGetwifiConnectedMAC(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.wifiConnectedMAC;
        } else {
            int i = pcInheritedFieldCount + 20;
            o.pcStateManager.accessingField(i);
            return o.wifiConnectedMAC;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetwifiConnectedMAC(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.wifiConnectedMAC = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 20, o.wifiConnectedMAC, newValue, 0);
        }
    }

    // OpenJPA-generated field accessor
    protected static final String pcGetwifiConnectedSSID(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.wifiConnectedSSID;
        } else {
            // SSID is 21, after MAC at 20, because uppercase M sorts before S in the names.
            int i = pcInheritedFieldCount + 21;
            o.pcStateManager.accessingField(i);
            return o.wifiConnectedSSID;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetwifiConnectedSSID(ReportsEntity o, String newValue) {
        if (o.pcStateManager == null) {
            o.wifiConnectedSSID = newValue;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 21, o.wifiConnectedSSID, newValue, 0);
        }
    }
    
    // OpenJPA-generated field accessor
    protected static final Timestamp pcGetwifiUserTime(ReportsEntity o) {
        if (o.pcStateManager == null) {
            return o.wifiUserTime;
        } else {
            // Index 22 is the last slot, one below the managed field count of 23.
            int i = pcInheritedFieldCount + 22;
            o.pcStateManager.accessingField(i);
            return o.wifiUserTime;
        }
    }

    // OpenJPA-generated field accessor
    protected static final void pcSetwifiUserTime(ReportsEntity o, Timestamp newValue) {
        if (o.pcStateManager == null) {
            o.wifiUserTime = newValue;
        } else {
            o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 22, o.wifiUserTime, newValue, 0);
        }
    }
	    
    // OpenJPA-implemented
    public Boolean pcIsDetached() {
        // Decides in order. An attached manager answers outright. Otherwise, a detached state
        // other than the DESERIALIZED marker means detached. Otherwise, a non-null id counts as
        // detached. Otherwise the answer depends on pcisDetachedStateDefinitive. For example, a
        // new ReportsEntity with no manager, no detached state and null id gets null, meaning
        // unknown, rather than FALSE.
        if (pcStateManager != null) if (pcStateManager.isDetached()) return Boolean.TRUE; else return Boolean.FALSE;
        if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) return Boolean.TRUE;
        if (id != null) return Boolean.TRUE;
        if (!pcisDetachedStateDefinitive()) return null;
        return Boolean.FALSE;
    }

    // OpenJPA-implemented
    private boolean pcisDetachedStateDefinitive() {
        // Returning false is what makes pcIsDetached answer null, not FALSE, when none of its
        // earlier checks decide.
        return false;
    }

    // OpenJPA-implemented
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    // OpenJPA-implemented
    public void pcSetDetachedState(Object pcDetachedState) {
        // Stores whatever object the runtime passes. The backing field is transient, so Java
        // serialization does not carry it. pcIsDetached treats any non-null value other than
        // PersistenceCapable.DESERIALIZED as a sign of detachment.
        this.pcDetachedState = pcDetachedState;
    }

    // OpenJPA-implemented
    private transient Object pcDetachedState;
}
