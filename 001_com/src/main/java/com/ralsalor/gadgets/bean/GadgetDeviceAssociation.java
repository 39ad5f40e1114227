package com.ralsalor.gadgets.bean;

import com.ralsalor.common.constants.WlPlatformVersion;
import com.ralsalor.common.type.DeviceApplicationStatus;
import com.ralsalor.database.CloudantExclude;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.ObjectId;

/**
 * 
 * GadgetDeviceAssociation class represents device-applications association in WL server.
 *
 */
@Entity
@Table(name = "GADGET_DEVICE_ASSOC")
@NamedQueries ({
	@NamedQuery(name=GadgetDeviceAssociation.QUERY_GET_BY_DEVICE_AND_APP_NAME,	
			query="SELECT g FROM GadgetDeviceAssociation g WHERE g.pk.deviceId = ?1 AND g.pk.appName = ?2"),
	@NamedQuery(name=GadgetDeviceAssociation.QUERY_GET_BY_DEVICE_ID,	
			query="SELECT g FROM GadgetDeviceAssociation g WHERE g.pk.deviceId = ?1"),
	@NamedQuery(name=GadgetDeviceAssociation.QUERY_GET_DEVICE_COUNT_BY_APP_NAME,
			query="SELECT gd.pk.appName, COUNT(gd.pk.deviceId) from GadgetDeviceAssociation gd where gd.status=0 group by gd.pk.appName"),		
	@NamedQuery(name=GadgetDeviceAssociation.QUERY_GET_DEVICE_COUNT_BY_APP_NAME_AFTER_DATE,
			query="SELECT gd.pk.appName, COUNT(gd.pk.deviceId) from GadgetDeviceAssociation gd where gd.status=0 " + 
			" AND gd.lastAccessedTime >= ?1 group by gd.pk.appName")			
})
@NamedNativeQueries ({
		@NamedNativeQuery(name=GadgetDeviceAssociation.UPDATE_ASSOCIATION_STATUS,
				query="UPDATE GADGET_DEVICE_ASSOC SET STATUS = ? WHERE DEVICE_ID = ? AND APP_NAME = ?"),
		@NamedNativeQuery(name=GadgetDeviceAssociation.UPDATE_LAST_ACCESS_TIME,
				query="UPDATE GADGET_DEVICE_ASSOC SET LAST_ACCESSED_TIME = ? WHERE DEVICE_ID = ? AND APP_NAME = ?")
})
public class GadgetDeviceAssociation implements ValidatableEntity, PersistenceCapable {
    public static final String UPDATE_ASSOCIATION_STATUS = "GadgetDeviceAssociation.updateAssociationStatus";
    public static final String UPDATE_LAST_ACCESS_TIME = "GadgetDeviceAssociation.updateLastAccessTime";
    
	public static final String QUERY_GET_BY_DEVICE_AND_APP_NAME = "GadgetDeviceAssociation.getByDeviceIdAndAppName";
	public static final String QUERY_GET_DEVICE_COUNT_BY_APP_NAME_AFTER_DATE = "GadgetDeviceAssociation.getByDeviceIdAndAppNameAfterDate";
	public static final String QUERY_GET_BY_DEVICE_ID = "GadgetDeviceAssociation.getByDeviceId";
	public static final String QUERY_GET_DEVICE_COUNT_BY_APP_NAME = "GadgetDeviceAssociation.getDeviceCountByAppName";
	public enum IndexFields  {
			DEVICE_ID("deviceId"),
			APP_NAME("appName"),
			STATUS("status"),
			LAST_ACCESSED_TIME("lastAccessedTime");
		
		private String str;
		
		@Override
		public String toString() {
			return str;
		}
		
		IndexFields(String str) {
			this.str = str;
		}
		
	}
	
	@EmbeddedId
	private GadgetDevicePK pk;
	
	@JoinColumn(name="DEVICE_ID", referencedColumnName="DEVICE_ID", nullable = false)
	@ManyToOne (optional = true)
	@CloudantExclude
	private Device device;
	
	@Column(name = "APP_NAME", nullable = false)
	private String appName;
	
	@Basic(optional = true)
	@Column(name = "CERT_SERIAL_NUM", nullable = true)
	private String certificateSerialNumber;

	@Column(name = "STATUS", nullable = false)
	private int status = DeviceApplicationStatus.ENABLED.value;
	
	@Basic(optional = true)
	@Column (name = "LAST_ACCESSED_TIME", nullable = true)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastAccessedTime;
	
    @Transient
    private String deviceId;
    
    //CLOUDANT standard ID fields
    @Transient
    private String _id;
    
    @Transient
    private String _rev;
    
    @Transient
    private String wlPlatformVersion = WlPlatformVersion.getInstance().getVersion().toString();

    @Transient
    private static final String TYPE = GadgetDeviceAssociation.class.getSimpleName();
    
    @Transient
    private String mfpEntityType = GadgetDeviceAssociation.TYPE;
    
    //standard getters/setters
    public GadgetDevicePK getPk() { return pcGetpk(this); }
    public void setId(String id) { this._id = id; }
    public void setRev(String rev) { this._rev = rev; }
    public String getId() { return this._id; }
    public String getRev() { return this._rev; }
	/**
	 * Creates a new empty association.
	 */
	public GadgetDeviceAssociation() {
		this.pk = new GadgetDevicePK();
	}
	
	/**
	 * Creates a new association with a specified device and gadget.
	 * @param device The association device.
	 * @param appName The gadget name.
	 */
	public GadgetDeviceAssociation(Device device, String appName) {
		this.device = device;
		this.appName = appName;
		this.pk = new GadgetDevicePK();
		this.pk.setGadgetId(appName);
		this.pk.setDeviceId(device.getDeviceId());
		this.deviceId = device.getDeviceId();
		this.status = DeviceApplicationStatus.ENABLED.value;
		this.certificateSerialNumber = null;
		buildCloudantId();
	}
	
    private void buildCloudantId() {
        this._id = buildCloudantId(pcGetpk(this).getDeviceId(), pcGetpk(this).getGadgetId());
    }
    
    public static String buildCloudantId(String deviceId, String appName) {
        return String.format("%s_%s_%s", TYPE, deviceId, appName);
    }

    public GadgetDeviceAssociation(String deviceId, String gadgetId, Date gadgetLastAccessedTime){
    	this.pk = new GadgetDevicePK();
    	this.pk.setGadgetId(gadgetId);
    	this.pk.setDeviceId(deviceId);
    	this.deviceId = deviceId;
		this.appName = gadgetId;
		this.status = DeviceApplicationStatus.ENABLED.value;
    	this.lastAccessedTime = gadgetLastAccessedTime;
    	
		buildCloudantId();
    }

	/**
	 * @return the device.
	 */
	public Device getDevice() {
		return pcGetdevice(this);
	}
	
	/**
	 * @return the application name.
	 */
	public String getAppName() {
		return pcGetappName(this);
	}
	
	/**
	 * @return the certificate serial number.
	 */
	public String getCertificatSerialNumber() {
		return pcGetcertificateSerialNumber(this);
	}
	
	/**
	 * @return the association status.
	 */
	public DeviceApplicationStatus getStatus() {
		return DeviceApplicationStatus.valueOf(pcGetstatus(this));
	}
	
	/**
	 * 
	 * @param certSerialNum  which is to be associated with the application-device registration.
	 */
	public void setCertificatSerialNumber(String certSerialNum) {
		pcSetcertificateSerialNumber(this, certSerialNum);
	}
	
	/**
	 * Set the status of the application-device association.
	 * @param status
	 */
	public void setStatus(DeviceApplicationStatus status) {
		pcSetstatus(this, status.value);
	}
	
	/**
	 * Deduces whether the device and the application are disabled based on the registration status. 
	 * @return  true if the device or application is disabled. Otherwise false
	 */
	public boolean isDisabled() {
		return pcGetstatus(this) != DeviceApplicationStatus.ENABLED.value;
	}

	/**
	 * @return the lastAccessedTime
	 */
	public Date getLastAccessedTime() {
		return pcGetlastAccessedTime(this);
	}
	
	/**
	 * @param newLastAccessedTime to be set for this association
	 */
	public void setLastAccessedTime(Date newLastAccessedTime) {
		pcSetlastAccessedTime(this, newLastAccessedTime);
	}
	
	/**
	 * Returns a hash code value for this association.
	 */
	@Override
	public int hashCode() {
		return pcGetpk(this).hashCode();
	}

	/**
	 *  Indicates whether some other object is "equal to" this one.
	 */
	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		if (object == null || !(object instanceof GadgetDeviceAssociation)) {
			return false;
		}
		
		GadgetDeviceAssociation assoc = (GadgetDeviceAssociation) object;

		return pcGetpk(this).equals(pcGetpk(assoc));

	}
	
	/**
	 * Sets the device and the device identifier for the association.
	 * @param device The association device.
	 */
	public void setDevice(final Device device) {
		pcSetdevice(this, device);
		deviceId = device.getDeviceId();
	}
	
	/**
	 * Create a list of index fields.  
	 *
	 */
	public static List<String> getIndexFields() {
		List<String> indexFields = new ArrayList<String>();
		for (IndexFields field : IndexFields.values()) {
			indexFields.add(field.toString());
		}
		return indexFields;
	}
	
	/**
	 * Check the format of the object field.
	 */
	@Override
	public void validate() {
		if (pcGetappName(this) == null) {
			throw new IllegalArgumentException("Field 'appName' cannot be null");
		}

		if (this.deviceId == null && pcGetdevice(this) == null) {
			throw new IllegalArgumentException("Field 'device' and 'deviceId' cannot be null");
		}
	}

	private transient Object pcDetachedState;
	private static int pcInheritedFieldCount;
	private static String[] pcFieldNames = new String[]{"appName", "certificateSerialNumber", "device", "lastAccessedTime", "pk", "status"};
	private static Class[] pcFieldTypes = new Class[]{(GadgetDeviceAssociation.stringClass != null) ? GadgetDeviceAssociation.stringClass : (GadgetDeviceAssociation.stringClass = classForName("java.lang.String")), (GadgetDeviceAssociation.stringClass != null) ? GadgetDeviceAssociation.stringClass : (GadgetDeviceAssociation.stringClass = classForName("java.lang.String")), (GadgetDeviceAssociation.deviceClass != null) ? GadgetDeviceAssociation.deviceClass : (GadgetDeviceAssociation.deviceClass = classForName("com.ralsalor.gadgets.bean.Device")), (GadgetDeviceAssociation.dateClass != null) ? GadgetDeviceAssociation.dateClass : (GadgetDeviceAssociation.dateClass = classForName("java.util.Date")), (GadgetDeviceAssociation.gadgetDevicePKClass != null) ? GadgetDeviceAssociation.gadgetDevicePKClass : (GadgetDeviceAssociation.gadgetDevicePKClass = classForName("com.ralsalor.gadgets.bean.GadgetDeviceAssociation$GadgetDevicePK")), Integer.TYPE};
	private static byte[] pcFieldFlags = new byte[]{26, 26, 26, 26, 26, 26};
	private static Class pcPCSuperclass;
	private static String pcRegisterClassName = "GadgetDeviceAssociation";
	static Class stringClass;
	static Class deviceClass;
	static Class dateClass;
	static Class gadgetDevicePKClass;
	static Class gadgetDeviceAssociationClass;
	protected transient StateManager pcStateManager;

	static {
	  Class registeredClass = (gadgetDeviceAssociationClass != null) ? gadgetDeviceAssociationClass : (gadgetDeviceAssociationClass = classForName("com.ralsalor.gadgets.bean.GadgetDeviceAssociation"));
	  PCRegistry.register(registeredClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, pcRegisterClassName, new GadgetDeviceAssociation());
	}

	/**
	 * @generated
	 */
	public int pcGetEnhancementContractVersion() {
	  return 2;
	}

	/**
	 * @generated
	 */
	static Class classForName(String className) {
	  try {
	    return Class.forName(className);
	  } catch(ClassNotFoundException exception) {
	    throw new NoClassDefFoundError(exception.getMessage());
	  }
	}

	/**
	 * @generated
	 */
	protected void pcClearFields() {
	  this.appName = null;
	  this.certificateSerialNumber = null;
	  this.device = null;
	  this.lastAccessedTime = null;
	  this.pk = null;
	  this.status = 0;
	}

	/**
	 * @generated
	 */
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
	  GadgetDeviceAssociation association = new GadgetDeviceAssociation();
	  if(clearFields) {
	    association.pcClearFields();
	  }

	  association.pcStateManager = stateManager;
	  association.pcCopyKeyFieldsFromObjectId(objectId);
	  return association;
	}

	/**
	 * @generated
	 */
	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
	  GadgetDeviceAssociation association = new GadgetDeviceAssociation();
	  if(clearFields) {
	    association.pcClearFields();
	  }

	  association.pcStateManager = stateManager;
	  return association;
	}

	/**
	 * @generated
	 */
	protected static int pcGetManagedFieldCount() {
	  return 6;
	}

	/**
	 * @generated
	 */
	public void pcReplaceField(int fieldIndex) {
	  int relativeIndex = fieldIndex - pcInheritedFieldCount;
	  if(relativeIndex < 0) {
	    throw new IllegalArgumentException();
	  }
	  switch(relativeIndex) {
	  case 0:
	    this.appName = (String)this.pcStateManager.replaceStringField(this, fieldIndex);
	    return;
	  case 1:
	    this.certificateSerialNumber = (String)this.pcStateManager.replaceStringField(this, fieldIndex);
	    return;
	  case 2:
	    this.device = (Device)this.pcStateManager.replaceObjectField(this, fieldIndex);
	    return;
	  case 3:
	    this.lastAccessedTime = (Date)this.pcStateManager.replaceObjectField(this, fieldIndex);
	    return;
	  case 4:
	    this.pk = (GadgetDeviceAssociation.GadgetDevicePK)this.pcStateManager.replaceObjectField(this, fieldIndex);
	    return;
	  case 5:
	    this.status = this.pcStateManager.replaceIntField(this, fieldIndex);
	    return;
	  default:
	    throw new IllegalArgumentException();
	  }
	}

	/**
	 * @generated
	 */
	public void pcReplaceFields(int[] fieldIndices) {
	  for(int i = 0; i < fieldIndices.length; ++i) {
	    this.pcReplaceField(fieldIndices[i]);
	  }
	}

	/**
	 * @generated
	 */
	public void pcProvideField(int fieldIndex) {
	  int relativeIndex = fieldIndex - pcInheritedFieldCount;
	  if(relativeIndex < 0) {
	    throw new IllegalArgumentException();
	  }
	  switch(relativeIndex) {
	  case 0:
	    this.pcStateManager.providedStringField(this, fieldIndex, this.appName);
	    return;
	  case 1:
	    this.pcStateManager.providedStringField(this, fieldIndex, this.certificateSerialNumber);
	    return;
	  case 2:
	    this.pcStateManager.providedObjectField(this, fieldIndex, this.device);
	    return;
	  case 3:
	    this.pcStateManager.providedObjectField(this, fieldIndex, this.lastAccessedTime);
	    return;
	  case 4:
	    this.pcStateManager.providedObjectField(this, fieldIndex, this.pk);
	    return;
	  case 5:
	    this.pcStateManager.providedIntField(this, fieldIndex, this.status);
	    return;
	  default:
	    throw new IllegalArgumentException();
	  }
	}

	/**
	 * @generated
	 */
	public void pcProvideFields(int[] fieldIndices) {
	  for(int i = 0; i < fieldIndices.length; ++i) {
	    this.pcProvideField(fieldIndices[i]);
	  }
	}

	/**
	 * @generated
	 */
	protected void pcCopyField(GadgetDeviceAssociation source, int fieldIndex) {
	  int relativeIndex = fieldIndex - pcInheritedFieldCount;
	  if(relativeIndex < 0) {
	    throw new IllegalArgumentException();
	  }
	  switch(relativeIndex) {
	  case 0:
	    this.appName = source.appName;
	    return;
	  case 1:
	    this.certificateSerialNumber = source.certificateSerialNumber;
	    return;
	  case 2:
	    this.device = source.device;
	    return;
	  case 3:
	    this.lastAccessedTime = source.lastAccessedTime;
	    return;
	  case 4:
	    this.pk = source.pk;
	    return;
	  case 5:
	    this.status = source.status;
	    return;
	  default:
	    throw new IllegalArgumentException();
	  }
	}

	/**
	 * @generated
	 */
	public void pcCopyFields(Object source, int[] fieldIndices) {
	  GadgetDeviceAssociation association = (GadgetDeviceAssociation)source;
	  if(association.pcStateManager != this.pcStateManager) {
	    throw new IllegalArgumentException();
	  } else if(this.pcStateManager == null) {
	    throw new IllegalStateException();
	  } else {
	    for(int i = 0; i < fieldIndices.length; ++i) {
	      this.pcCopyField(association, fieldIndices[i]);
	    }

	  }
	}

	/**
	 * @generated
	 */
	public Object pcGetGenericContext() {
	  return this.pcStateManager == null?null:this.pcStateManager.getGenericContext();
	}

	/**
	 * @generated
	 */
	public Object pcFetchObjectId() {
	  return this.pcStateManager == null?null:this.pcStateManager.fetchObjectId();
	}

	/**
	 * @generated
	 */
	public boolean pcIsDeleted() {
	  return this.pcStateManager == null?false:this.pcStateManager.isDeleted();
	}

	/**
	 * @generated
	 */
	public boolean pcIsDirty() {
	  if(this.pcStateManager == null) {
	    return false;
	  } else {
	    StateManager stateManager = this.pcStateManager;

	    RedefinitionHelper.dirtyCheck(stateManager);

	    return this.pcStateManager.isDirty();
	  }
	}

	public boolean pcIsNew() {
	  return this.pcStateManager == null?false:this.pcStateManager.isNew();
	}

	/**
	 * @generated
	 */
	public boolean pcIsPersistent() {
	  return this.pcStateManager == null?false:this.pcStateManager.isPersistent();
	}

	/**
	 * @generated
	 */
	public boolean pcIsTransactional() {
	  return this.pcStateManager == null?false:this.pcStateManager.isTransactional();
	}

	/**
	 * @generated
	 */
	public boolean pcSerializing() {
	  return this.pcStateManager == null?false:this.pcStateManager.serializing();
	}

	/**
	 * @generated
	 */
	public void pcDirty(String fieldName) {
	  if(this.pcStateManager != null) {
	    this.pcStateManager.dirty(fieldName);
	  }
	}

	/**
	 * @generated
	 */
	public StateManager pcGetStateManager() {
	  return this.pcStateManager;
	}

	/**
	 * @generated
	 */
	public Object pcGetVersion() {
	  return this.pcStateManager == null?null:this.pcStateManager.getVersion();
	}

	/**
	 * @generated
	 */
	public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
	  if(this.pcStateManager != null) {
	    this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
	  } else {
	    this.pcStateManager = stateManager;
	  }
	}

	/**
	 * @generated
	 */
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
	  throw new InternalException();
	}

	/**
	 * @generated
	 */
	public void pcCopyKeyFieldsToObjectId(Object objectId) {
	  throw new InternalException();
	}

	/**
	 * @generated
	 */
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
	  ObjectId id = (ObjectId)objectId;
	  consumer.storeObjectField(4 + pcInheritedFieldCount, id.getId());
	}

	/**
	 * @generated
	 */
	public void pcCopyKeyFieldsFromObjectId(Object objectId) {
	  ObjectId id = (ObjectId)objectId;
	  this.pk = (GadgetDeviceAssociation.GadgetDevicePK)id.getId();
	}

	/**
	 * @generated
	 */
	public Object pcNewObjectIdInstance(Object objectId) {
	  throw new IllegalArgumentException("The id type \"class org.apache.openjpa.util.ObjectId\" specified by persistent type \"class com.ralsalor.gadgets.bean.GadgetDeviceAssociation\"   ");
	}

	/**
	 * @generated
	 */
	public Object pcNewObjectIdInstance() {
	  return new ObjectId((gadgetDeviceAssociationClass != null) ? gadgetDeviceAssociationClass : (gadgetDeviceAssociationClass = classForName("com.ralsalor.gadgets.bean.GadgetDeviceAssociation")), this.pk);
	}

	/**
	 * @generated
	 */
	private static final String pcGetappName(GadgetDeviceAssociation association) {
	  if(association.pcStateManager == null) {
	    return association.appName;
	  }
	  association.pcStateManager.accessingField(pcInheritedFieldCount + 0);
	  return association.appName;
	}

	/**
	 * @generated
	 */
	private static final void pcSetappName(GadgetDeviceAssociation association, String value) {
	  if(association.pcStateManager == null) {
	    association.appName = value;
	  } else {
	    association.pcStateManager.settingStringField(association, pcInheritedFieldCount + 0, association.appName, value, 0);
	  }
	}

	/**
	 * @generated
	 */
	private static final String pcGetcertificateSerialNumber(GadgetDeviceAssociation association) {
	  if(association.pcStateManager == null) {
	    return association.certificateSerialNumber;
	  }
	  association.pcStateManager.accessingField(pcInheritedFieldCount + 1);
	  return association.certificateSerialNumber;
	}

	/**
	 * @generated
	 */
	private static final void pcSetcertificateSerialNumber(GadgetDeviceAssociation association, String value) {
	  if(association.pcStateManager == null) {
	    association.certificateSerialNumber = value;
	  } else {
	    association.pcStateManager.settingStringField(association, pcInheritedFieldCount + 1, association.certificateSerialNumber, value, 0);
	  }
	}

	/**
	 * @generated
	 */
	private static final Device pcGetdevice(GadgetDeviceAssociation association) {
	  if(association.pcStateManager == null) {
	    return association.device;
	  }
	  association.pcStateManager.accessingField(pcInheritedFieldCount + 2);
	  return association.device;
	}

	/**
	 * @generated
	 */
	private static final void pcSetdevice(GadgetDeviceAssociation association, Device value) {
	  if(association.pcStateManager == null) {
	    association.device = value;
	  } else {
	    association.pcStateManager.settingObjectField(association, pcInheritedFieldCount + 2, association.device, value, 0);
	  }
	}

	/**
	 * @generated
	 */
	private static final Date pcGetlastAccessedTime(GadgetDeviceAssociation association) {
	  if(association.pcStateManager == null) {
	    return association.lastAccessedTime;
	  }
	  association.pcStateManager.accessingField(pcInheritedFieldCount + 3);
	  return association.lastAccessedTime;
	}

	/**
	 * @generated
	 */
	private static final void pcSetlastAccessedTime(GadgetDeviceAssociation association, Date value) {
	  if(association.pcStateManager == null) {
	    association.lastAccessedTime = value;
	  } else {
	    association.pcStateManager.settingObjectField(association, pcInheritedFieldCount + 3, association.lastAccessedTime, value, 0);
	  }
	}

	/**
	 * @generated
	 */
	private static final GadgetDeviceAssociation.GadgetDevicePK pcGetpk(GadgetDeviceAssociation association) {
	  if(association.pcStateManager == null) {
	    return association.pk;
	  }
	  association.pcStateManager.accessingField(pcInheritedFieldCount + 4);
	  return association.pk;
	}

	/**
	 * @generated
	 */
	private static final void pcSetpk(GadgetDeviceAssociation association, GadgetDeviceAssociation.GadgetDevicePK value) {
	  if(association.pcStateManager == null) {
	    association.pk = value;
	  } else {
	    association.pcStateManager.settingObjectField(association, pcInheritedFieldCount + 4, association.pk, value, 0);
	  }
	}

	/**
	 * @generated
	 */
	private static final int pcGetstatus(GadgetDeviceAssociation association) {
	  if(association.pcStateManager == null) {
	    return association.status;
	  }
	  association.pcStateManager.accessingField(pcInheritedFieldCount + 5);
	  return association.status;
	}

	/**
	 * @generated
	 */
	private static final void pcSetstatus(GadgetDeviceAssociation association, int value) {
	  if(association.pcStateManager == null) {
	    association.status = value;
	  } else {
	    association.pcStateManager.settingIntField(association, pcInheritedFieldCount + 5, association.status, value, 0);
	  }
	}

	/**
	 * @generated
	 */
	public Boolean pcIsDetached() {
	  if(this.pcStateManager != null) {
	    return this.pcStateManager.isDetached()?Boolean.TRUE:Boolean.FALSE;
	  } else if(this.pcGetDetachedState() != null && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
	    return Boolean.TRUE;
	  } else {
	    if(!this.pcisDetachedStateDefinitive()) {
	      return null;
	    }
	    return Boolean.FALSE;
	  }
	}

	/**
	 * @generated
	 */
	private boolean pcisDetachedStateDefinitive() {
	  return false;
	}

	/**
	 * @generated
	 */
	public Object pcGetDetachedState() {
	  return this.pcDetachedState;
	}

	/**
	 * @generated
	 */
	public void pcSetDetachedState(Object detachedState) {
	  this.pcDetachedState = detachedState;
	}

	@Embeddable
	public static class GadgetDevicePK implements Serializable, PersistenceCapable {
		private static final long serialVersionUID = 6948518619138802725L;
		/**
		 * GadgetDevicePK class represents a combination of device-gadget identifiers. 
		 */
		public GadgetDevicePK() {
			
		}
		
		public GadgetDevicePK(String deviceId, String appName) {
			this.deviceId = deviceId;
			this.appName = appName;
		}
		
		@Column(name = "DEVICE_ID")
		private String deviceId;
		
		@Column(name = "APP_NAME")
		private String appName;
		
		/**
		 * Returns the device identifier.
		 * @return  device id
		 */
		public String getDeviceId() {
			return pcGetdeviceId(this);
		}
		
		/**
		 * Returns the gadget name
		 * @return  app name
		 */
		public String getGadgetId() {
			return pcGetappName(this);
		}
		
		/**
		 * Set the device identifier.
		 * @param  deviceId 
		 */
		public void setDeviceId(String deviceId) {
			pcSetdeviceId(this, deviceId);
		}
		
		/**
		 * Set the gadget name.
		 * @param   gadgetId name
		 */
		public void setGadgetId(String gadgetId) {
			pcSetappName(this, gadgetId);
		}
		
		/**
		 *  Indicates whether some other object is "equal to" this one.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof GadgetDevicePK)){
				return false;
			}
					
			GadgetDevicePK id = (GadgetDevicePK)obj;

			return (pcGetdeviceId(this).equals(pcGetdeviceId(id))
		    	   	&& pcGetappName(this).equals(pcGetappName(id)));
		    }

		/**
		 * Returns a hash code value for this device-gadget pair.
		 */
		@Override
		public int hashCode() {
			return pcGetdeviceId(this).hashCode() + pcGetappName(this).hashCode();
		}

		private transient Object pcDetachedState;
		private static int pcInheritedFieldCount;
		private static String[] pcFieldNames = new String[]{"appName", "deviceId"};
		private static Class[] pcFieldTypes = new Class[]{(GadgetDevicePK.stringClass != null) ? GadgetDevicePK.stringClass : (GadgetDevicePK.stringClass = classForName("java.lang.String")), (GadgetDevicePK.stringClass != null) ? GadgetDevicePK.stringClass : (GadgetDevicePK.stringClass = classForName("java.lang.String"))};
		private static byte[] pcFieldFlags = new byte[]{26, 26};
		private static Class pcPCSuperclass;
		private static String pcRegisterClassName;
		static Class stringClass;
		static Class gadgetDevicePKClass;
		protected transient StateManager pcStateManager;

		static {
		  Class registeredClass = (gadgetDevicePKClass != null) ? gadgetDevicePKClass : (gadgetDevicePKClass = classForName("com.ralsalor.gadgets.bean.GadgetDeviceAssociation$GadgetDevicePK"));
		  PCRegistry.register(registeredClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, pcRegisterClassName, new GadgetDevicePK());
		}

		/**
		 * @generated
		 */
		public int pcGetEnhancementContractVersion() {
		  return 2;
		}

		/**
		 * @generated
		 */
		static Class classForName(String className) {
		  try {
		    return Class.forName(className);
		  } catch(ClassNotFoundException exception) {
		    throw new NoClassDefFoundError(exception.getMessage());
		  }
		}

		/**
		 * @generated
		 */
		protected void pcClearFields() {
		  this.appName = null;
		  this.deviceId = null;
		}

		/**
		 * @generated
		 */
		public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
		  GadgetDeviceAssociation.GadgetDevicePK pk = new GadgetDeviceAssociation.GadgetDevicePK();
		  if(clearFields) {
		    pk.pcClearFields();
		  }

		  pk.pcStateManager = stateManager;
		  pk.pcCopyKeyFieldsFromObjectId(objectId);
		  return pk;
		}

		/**
		 * @generated
		 */
		public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
		  GadgetDeviceAssociation.GadgetDevicePK pk = new GadgetDeviceAssociation.GadgetDevicePK();
		  if(clearFields) {
		    pk.pcClearFields();
		  }

		  pk.pcStateManager = stateManager;
		  return pk;
		}

		/**
		 * @generated
		 */
		protected static int pcGetManagedFieldCount() {
		  return 2;
		}

		/**
		 * @generated
		 */
		public void pcReplaceField(int fieldIndex) {
		  int relativeIndex = fieldIndex - pcInheritedFieldCount;
		  if(relativeIndex < 0) {
		    throw new IllegalArgumentException();
		  }
		  switch(relativeIndex) {
		  case 0:
		    this.appName = (String)this.pcStateManager.replaceStringField(this, fieldIndex);
		    return;
		  case 1:
		    this.deviceId = (String)this.pcStateManager.replaceStringField(this, fieldIndex);
		    return;
		  default:
		    throw new IllegalArgumentException();
		  }
		}

		/**
		 * @generated
		 */
		public void pcReplaceFields(int[] fieldIndices) {
		  for(int i = 0; i < fieldIndices.length; ++i) {
		    this.pcReplaceField(fieldIndices[i]);
		  }
		}

		/**
		 * @generated
		 */
		public void pcProvideField(int fieldIndex) {
		  int relativeIndex = fieldIndex - pcInheritedFieldCount;
		  if(relativeIndex < 0) {
		    throw new IllegalArgumentException();
		  }

		  switch(relativeIndex) {
		  case 0:
		    this.pcStateManager.providedStringField(this, fieldIndex, this.appName);
		    return;
		  case 1:
		    this.pcStateManager.providedStringField(this, fieldIndex, this.deviceId);
		    return;
		  default:
		    throw new IllegalArgumentException();
		  }
		}

		/**
		 * @generated
		 */
		public void pcProvideFields(int[] fieldIndices) {
		  for(int i = 0; i < fieldIndices.length; ++i) {
		    this.pcProvideField(fieldIndices[i]);
		  }

		}

		/**
		 * @generated
		 */
		protected void pcCopyField(GadgetDeviceAssociation.GadgetDevicePK source, int fieldIndex) {
		  int relativeIndex = fieldIndex - pcInheritedFieldCount;
		  if(relativeIndex < 0) {
		    throw new IllegalArgumentException();
		  }
		  switch(relativeIndex) {
		  case 0:
		    this.appName = source.appName;
		    return;
		  case 1:
		    this.deviceId = source.deviceId;
		    return;
		  default:
		    throw new IllegalArgumentException();
		  }
		}

		/**
		 * @generated
		 */
		public void pcCopyFields(Object source, int[] fieldIndices) {
		  GadgetDeviceAssociation.GadgetDevicePK pk = (GadgetDeviceAssociation.GadgetDevicePK)source;
		  if(pk.pcStateManager != this.pcStateManager) {
		    throw new IllegalArgumentException();
		  } else if(this.pcStateManager == null) {
		    throw new IllegalStateException();
		  } else {
		    for(int i = 0; i < fieldIndices.length; ++i) {
		      this.pcCopyField(pk, fieldIndices[i]);
		    }

		  }
		}

		/**
		 * @generated
		 */
		public Object pcGetGenericContext() {
		  return this.pcStateManager == null?null:this.pcStateManager.getGenericContext();
		}

		/**
		 * @generated
		 */
		public Object pcFetchObjectId() {
		  return this.pcStateManager == null?null:this.pcStateManager.fetchObjectId();
		}

		/**
		 * @generated
		 */
		public boolean pcIsDeleted() {
		  return this.pcStateManager == null?false:this.pcStateManager.isDeleted();
		}

		/**
		 * @generated
		 */
		public boolean pcIsDirty() {
		  if(this.pcStateManager == null) {
		    return false;
		  } else {
		    StateManager stateManager = this.pcStateManager;

		    RedefinitionHelper.dirtyCheck(stateManager);

		    return this.pcStateManager.isDirty();
		  }
		}

		/**
		 * @generated
		 */
		public boolean pcIsNew() {
		  return this.pcStateManager == null?false:this.pcStateManager.isNew();
		}

		/**
		 * @generated
		 */
		public boolean pcIsPersistent() {
		  return this.pcStateManager == null?false:this.pcStateManager.isPersistent();
		}

		/**
		 * @generated
		 */
		public boolean pcIsTransactional() {
		  return this.pcStateManager == null?false:this.pcStateManager.isTransactional();
		}

		/**
		 * @generated
		 */
		public boolean pcSerializing() {
		  return this.pcStateManager == null?false:this.pcStateManager.serializing();
		}

		/**
		 * @generated
		 */
		public void pcDirty(String fieldName) {
		  if(this.pcStateManager != null) {
		    this.pcStateManager.dirty(fieldName);
		  }
		}

		/**
		 * @generated
		 */
		public StateManager pcGetStateManager() {
		  return this.pcStateManager;
		}

		/**
		 * @generated
		 */
		public Object pcGetVersion() {
		  return this.pcStateManager == null?null:this.pcStateManager.getVersion();
		}

		/**
		 * @generated
		 */
		public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
		  if(this.pcStateManager != null) {
		    this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
		  } else {
		    this.pcStateManager = stateManager;
		  }
		}

		/**
		 * @generated
		 */
		public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {}

		/**
		 * @generated
		 */
		public void pcCopyKeyFieldsToObjectId(Object objectId) {}

		/**
		 * @generated
		 */
		public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {}

		/**
		 * @generated
		 */
		public void pcCopyKeyFieldsFromObjectId(Object objectId) {}

		/**
		 * @generated
		 */
		public Object pcNewObjectIdInstance() {
		  return null;
		}

		/**
		 * @generated
		 */
		public Object pcNewObjectIdInstance(Object objectId) {
		  return null;
		}

		/**
		 * @generated
		 */
		private static final String pcGetappName(GadgetDeviceAssociation.GadgetDevicePK pk) {
		  if(pk.pcStateManager == null) {
		    return pk.appName;
		  }
		  pk.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		  return pk.appName;
		}

		/**
		 * @generated
		 */
		private static final void pcSetappName(GadgetDeviceAssociation.GadgetDevicePK pk, String value) {
		  if(pk.pcStateManager == null) {
		    pk.appName = value;
		  } else {
		    pk.pcStateManager.settingStringField(pk, pcInheritedFieldCount + 0, pk.appName, value, 0);
		  }
		}

		/**
		 * @generated
		 */
		private static final String pcGetdeviceId(GadgetDeviceAssociation.GadgetDevicePK pk) {
		  if(pk.pcStateManager == null) {
		    return pk.deviceId;
		  }
		  pk.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		  return pk.deviceId;
		}

		/**
		 * @generated
		 */
		private static final void pcSetdeviceId(GadgetDeviceAssociation.GadgetDevicePK pk, String value) {
		  if(pk.pcStateManager == null) {
		    pk.deviceId = value;
		  } else {
		    pk.pcStateManager.settingStringField(pk, pcInheritedFieldCount + 1, pk.deviceId, value, 0);
		  }
		}

		/**
		 * @generated
		 */
		public Boolean pcIsDetached() {
		  if(this.pcStateManager != null) {
		    return this.pcStateManager.isDetached()?Boolean.TRUE:Boolean.FALSE;
		  } else if(this.pcGetDetachedState() != null && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
		    return Boolean.TRUE;
		  } else {
		    if(!this.pcisDetachedStateDefinitive()) {
		      return null;
		    }
		    return this.pcGetDetachedState() == null?Boolean.FALSE:null;
		  }
		}

		/**
		 * @generated
		 */
		private boolean pcisDetachedStateDefinitive() {
		  return false;
		}

		/**
		 * @generated
		 */
		public Object pcGetDetachedState() {
		  return this.pcDetachedState;
		}

		/**
		 * @generated
		 */
		public void pcSetDetachedState(Object detachedState) {
		  this.pcDetachedState = detachedState;
		}

		/**
		 * @generated
		 */
		private void writeObject(ObjectOutputStream stream) throws IOException {
		  boolean serializing = false;
		  serializing = this.pcSerializing();
		  stream.defaultWriteObject();
		  if(serializing) {
		    this.pcSetDetachedState((Object)null);
		  }

		}

		/**
		 * @generated
		 */
		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		  this.pcSetDetachedState(PersistenceCapable.DESERIALIZED);
		  stream.defaultReadObject();
		}
	}
}
