/*
 * Holds one persisted client registration keyed by client id (application id and version,
 * environment, public key bytes, and device id, OS and model) and implements OpenJPA's
 * PersistenceCapable contract directly so the persistence runtime can manage it. Every public
 * accessor goes through a private static pcGet/pcSet pair. With no state manager attached, these
 * read or write the field directly; otherwise they report the access or change to the StateManager
 * under a fixed field index. Those indices, 0 to 7 in alphabetical field-name order, are shared by
 * the static metadata arrays, the replace/provide/copy switches and the key-copy methods, so all
 * of them must stay in step. Beside the mapped columns, each instance carries transient values: a
 * document id of the form type name, underscore, client id; the platform version captured at
 * construction; and the entity type name.
 */
package com.ralsalor.authorization.dao;

import com.ralsalor.common.constants.WlPlatformVersion;
import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.bean.ValidatableEntity;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.StringId;

/**
 * Persisted registration of a client instance (application, device and key data),
 * enhanced for OpenJPA.
 */

@Entity
@Table(name = "CLIENT_INSTANCES")
@NamedQueries({ 
        // The single positional parameter ?1 is bound to the client id; since clientId is the @Id
        // column, the query yields at most one row.
        @NamedQuery(name = ClientInstance.QUERY_GET_BY_CLIENT_ID,
        query = "SELECT c FROM ClientInstance c WHERE c.clientId = ?1")
    })
public class ClientInstance implements ValidatableEntity, PersistenceCapable {

	// Used as the query name in the annotation above, so callers that look the query up by this
	// constant and the declaration cannot drift apart.
	public final static String QUERY_GET_BY_CLIENT_ID = "ClientInstance.getByClientId";
	
    // Primary key; its value also becomes the StringId object id (see pcNewObjectIdInstance) and
    // the suffix of the transient _id.
    @Id
    @Basic(optional = false)
    @Column(name = "CLIENT_ID", nullable = false)
    private String clientId;
    
    @Basic(optional = false)
    @Column(name = "WLAPP_ID", nullable = false)
    private String applicationId;

    @Basic(optional = false)
    @Column(name = "WLAPP_VERSION", nullable = false)
    private String applicationVersion;    

    @Basic(optional = false)
    @Column(name = "ENVIRONMENT", nullable = false)
    @Enumerated(EnumType.STRING)
    private Environment environment;

    // Stored as a large object of up to 10000 bytes; its length is also what isPreviewClient
    // inspects.
    @Basic(optional = false)
    @Column(name = "PUBLIC_KEY", nullable = false, length = 10000)
    @Lob
    private byte[] publicKey;
    
    @Basic(optional = false)
    @Column(name = "DEVICE_ID", nullable = false)
    private String deviceId;
    
    @Basic(optional = false)
    @Column(name = "DEVICE_OS", nullable = false)
    private String deviceOs;
    
    @Basic(optional = false)
    @Column(name = "DEVICE_MODEL", nullable = false)
    private String deviceModel;
    
    // No-argument constructor used by pcNewInstance and by the static registration below, which
    // builds a prototype instance when the class is initialised.
    public ClientInstance() {
    }
    
	public ClientInstance(String clientId, String applicationId, String applicationVersion, Environment environment, byte[] publicKey,
			String deviceId, String deviceModel, String deviceOs) {
		// The setters run before any state manager is attached, so each one assigns its field
		// directly; setClientId also fills _id.
		setClientId(clientId);
		setApplicationId(applicationId);
		setApplicationVersion(applicationVersion);
		setEnvironment(environment);
		setPublicKey(publicKey);
		setDeviceId(deviceId);
		setDeviceModel(deviceModel);
		setDeviceOs(deviceOs);

		//Prepare transient values
		_id = buildId(clientId);
	}

	//Transient values
	@Transient
	private String _id, _rev;
	// Captured once per instance from the platform singleton when field initialisers run, so even
	// the no-argument constructor calls WlPlatformVersion.getInstance().
	@Transient
	private String wlPlatformVersion = WlPlatformVersion.getInstance().getVersion().toString();
	@Transient
	private String mfpEntityType = TYPE;
	
    @Transient
    private static String TYPE = ClientInstance.class.getSimpleName();
    
    // Static initialisers run in textual order, so TYPE must be declared above this line;
    // otherwise TYPE would still be null here and the prefix would be "null_".
    private static String TYPE_PREFIX = TYPE + "_";
    
    public String getPlatformVersion() {
        return wlPlatformVersion;
    }
    
    public String getClientId() {
        // Goes through the accessor so that a managed instance notifies its state manager before
        // the field is read.
        return pcGetclientId(this);
    }

    public void setClientId(String clientId) {
        // Keeps the transient document id in step with the key, e.g. "abc" gives _id
        // "ClientInstance_abc".
        pcSetclientId(this, clientId);
        _id = buildId(clientId);
    }

    public String getApplicationId() {
        return pcGetapplicationId(this);
    }

    public void setApplicationId(String applicationId) {
        pcSetapplicationId(this, applicationId);
    }

    public byte[] getPublicKey() {
        return pcGetpublicKey(this);
    }

    public void setPublicKey(byte[] pubKey) {
        pcSetpublicKey(this, pubKey);
    }

    public String getApplicationVersion() {
        return pcGetapplicationVersion(this);
    }

    public void setApplicationVersion(String applicationVersion) {
        pcSetapplicationVersion(this, applicationVersion);
    }

    public Environment getEnvironment() {
        return pcGetenvironment(this);
    }

    public void setEnvironment(Environment environment) {
        pcSetenvironment(this, environment);
    }

    public String getDeviceId() {
        return pcGetdeviceId(this);
    }

    private void setDeviceId(String deviceId) {
        pcSetdeviceId(this, deviceId);
    }

    private void setDeviceOs(String deviceOs) {
        pcSetdeviceOs(this, deviceOs);
    }

    private void setDeviceModel(String deviceModel) {
        pcSetdeviceModel(this, deviceModel);
    }

    public String getDeviceOs() {
        return pcGetdeviceOs(this);
    }

    public String getDeviceModel() {
        return pcGetdeviceModel(this);
    }

	public byte[] getClientSecret() {
		// Returns the same array as getPublicKey; no separate field backs it.
		return pcGetpublicKey(this);
	}
	
	public boolean isPreviewClient() {
		// Precondition: the key must be non-null, or this throws NullPointerException. A key built
		// by dummyClientInstance with isPreview true has length 10, so it returns true here.
		return pcGetpublicKey(this).length == 10;
	}

	public boolean clientSupportsRedirect() {
		// Trace: a dummy built with isPreview false has an 11-byte key, so isPreviewClient is
		// false and this returns true.
		return ! isPreviewClient();
	}
	
	public static ClientInstance dummyClientInstance(String clientId, String applicationId, String applicationVersion, Environment env, boolean isPreview) {
		// The key is a zero-filled array whose only purpose here is its length, which
		// isPreviewClient later tests against 10.
		int length = isPreview ? 10 : 11;
		return new ClientInstance(clientId, applicationId, applicationVersion, env, new byte[length], "dummy-device-id", "dummy-device-model", "dummy-os");
	}
	
	/**
	 * Build the document Id based on a specific parameter
	 * @param idParam The parameter value which is unique within the document type
	 * @return The appropriate _id value for the corresponding entity
	 */
	public static String buildId(String idParam){
		// Plain string concatenation, e.g. buildId("abc") returns "ClientInstance_abc"; a null
		// argument yields "ClientInstance_null" rather than an exception.
		return TYPE_PREFIX + idParam;
	}
	
	@Override
	public String toString() {
		// The public key is left out; only the seven other mapped fields are printed, read through
		// the accessors so a managed instance loads them first.
		StringBuilder sb = new StringBuilder();
		sb.append("clientId: ");
		sb.append(pcGetclientId(this));
		sb.append(", applicationId: ");
		sb.append(pcGetapplicationId(this));
		sb.append(", version: ");
		sb.append(pcGetapplicationVersion(this));
		sb.append(", environment: ");
		sb.append(pcGetenvironment(this));
		sb.append(", deviceId: ");
		sb.append(pcGetdeviceId(this));
		sb.append(", deviceModel: ");
		sb.append(pcGetdeviceModel(this));
		sb.append(", deviceOs: ");
		sb.append(pcGetdeviceOs(this));
		return sb.toString();
	}
	
	@Override
	public void validate(){
		// Checks run in a fixed order and the first null field found is the one reported; all
		// eight mapped fields are covered.
		if (pcGetclientId(this) == null) {
			throw new IllegalArgumentException("Field 'clientId' cannot be null");
		}
		if (pcGetapplicationId(this) == null) {
			throw new IllegalArgumentException("Field 'applicationId' cannot be null");
		}
		if (pcGetapplicationVersion(this) == null) {
			throw new IllegalArgumentException("Field 'applicationVersion' cannot be null");
		}
		if (pcGetenvironment(this) == null) {
			throw new IllegalArgumentException("Field 'environment' cannot be null");
		}
		if (pcGetpublicKey(this) == null) {
			throw new IllegalArgumentException("Field 'publicKey' cannot be null");
		}
		if (pcGetdeviceId(this) == null) {
			throw new IllegalArgumentException("Field 'deviceId' cannot be null");
		}
		if (pcGetdeviceOs(this) == null) {
			throw new IllegalArgumentException("Field 'deviceOs' cannot be null");
		}
		if (pcGetdeviceModel(this) == null) {
			throw new IllegalArgumentException("Field 'deviceModel' cannot be null");
		}
	}	
	
	// Values are read through the other instance's public getters but written with the pcSet
	// accessors directly, so unlike setClientId this leaves _id unchanged.
	public void setAllFields(ClientInstance updatedClientInstance) {
		pcSetclientId(this, updatedClientInstance.getClientId());
		pcSetapplicationId(this, updatedClientInstance.getApplicationId());
		pcSetapplicationVersion(this, updatedClientInstance.getApplicationVersion());
		pcSetenvironment(this, updatedClientInstance.getEnvironment());
		pcSetpublicKey(this, updatedClientInstance.getPublicKey());
		pcSetdeviceId(this, updatedClientInstance.getDeviceId());
		pcSetdeviceOs(this, updatedClientInstance.getDeviceOs());
		pcSetdeviceModel(this, updatedClientInstance.getDeviceModel());
	}

	// Returns a fixed value reported to the runtime through the PersistenceCapable interface.
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// The three metadata arrays are indexed by field number, filled in the static block and handed
	// to PCRegistry.
	private static Class pcFieldTypes[];

	private static String pcFieldNames[];

	private static byte pcFieldFlags[];

	// Set to 0 in the static block because there is no persistent superclass, so absolute field
	// indices equal the local switch cases.
	private static int pcInheritedFieldCount;

	private static Class pcPCSuperclass;

	// Null while the instance is unmanaged; every pc* method checks it and falls back to direct
	// field access or a default answer.
	protected transient StateManager pcStateManager;

	private transient Object pcDetachedState;

    // Cached Class references, filled lazily on first use via class$ so each name is resolved at
    // most once.
    static Class class$Lcom$ralsalor$authorization$dao$ClientInstance;

    static Class class$Ljava$lang$String;

    static Class class$Lcom$ralsalor$common$type$Environment;

    static Class class$L$B;
    
	// Resolves a class by name and turns a ClassNotFoundException into NoClassDefFoundError, so
	// callers need no checked-exception handling.
	static Class class$(String s) {
        try {
            return Class.forName(s);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
	
	// Nulls only the eight mapped fields; transient values such as _id and the platform version
	// are kept.
	protected void pcClearFields() {
		applicationId = null;
		applicationVersion = null;
		clientId = null;
		deviceId = null;
		deviceModel = null;
		deviceOs = null;
		environment = null;
		publicKey = null;
	}

    // Creates a fresh instance bound to the given state manager and loads its key from the object
    // id; forCopy first clears the mapped fields.
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean forCopy) {
        ClientInstance instance = new ClientInstance();
        if (forCopy)
            instance.pcClearFields();
        instance.pcStateManager = stateManager;
        // The object id must be a StringId, otherwise the cast inside throws ClassCastException.
        instance.pcCopyKeyFieldsFromObjectId(oid);
        return instance;
    }
    
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean forCopy) {
        ClientInstance instance = new ClientInstance();
        if (forCopy)
            instance.pcClearFields();
        instance.pcStateManager = stateManager;
        return instance;
    }

	protected static int pcGetManagedFieldCount() {
		// Must equal the length of the metadata arrays and the number of switch cases below.
		return 8;
	}

	// The state manager supplies the value for field i and this writes it into the matching field;
	// an index outside 0 to 7 throws IllegalArgumentException.
	public void pcReplaceField(int i) {
		switch (i - pcInheritedFieldCount) {
		case 0:
			applicationId = (String) pcStateManager.replaceStringField(this, i);
			break;

		case 1:
			applicationVersion = (String) pcStateManager.replaceStringField(this, i);
			break;

		case 2:
			clientId = (String) pcStateManager.replaceStringField(this, i);
			break;

		case 3:
			deviceId = (String) pcStateManager.replaceStringField(this, i);
			break;

		case 4:
			deviceModel = (String) pcStateManager.replaceStringField(this, i);
			break;

		case 5:
			deviceOs = (String) pcStateManager.replaceStringField(this, i);
			break;

		case 6:
			environment = (Environment) pcStateManager.replaceObjectField(this, i);
			break;

		case 7:
			publicKey = (byte[]) pcStateManager.replaceObjectField(this, i);
			break;

		default:
			throw new IllegalArgumentException();
		}
	}
	
	public void pcReplaceFields(int fieldIndices[]) {
		for (int i = 0; i < fieldIndices.length; i++)
			pcReplaceField(fieldIndices[i]);

	}

	// The reverse of pcReplaceField: hands the current raw field value to the state manager
	// without going through the tracking accessors.
	public void pcProvideField(int i) {
		switch (i - pcInheritedFieldCount) {
		case 0:
			pcStateManager.providedStringField(this, i, applicationId);
			break;

		case 1:
			pcStateManager.providedStringField(this, i, applicationVersion);
			break;

		case 2:
			pcStateManager.providedStringField(this, i, clientId);
			break;

		case 3:
			pcStateManager.providedStringField(this, i, deviceId);
			break;

		case 4:
			pcStateManager.providedStringField(this, i, deviceModel);
			break;

		case 5:
			pcStateManager.providedStringField(this, i, deviceOs);
			break;

		case 6:
			pcStateManager.providedObjectField(this, i, environment);
			break;

		case 7:
			pcStateManager.providedObjectField(this, i, publicKey);
			break;

		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int fieldIndices[]) {
		for (int i = 0; i < fieldIndices.length; i++)
			pcProvideField(fieldIndices[i]);

	}

	// Copies raw field values between two instances; fields are shared, not duplicated, so both
	// instances end up referencing the same publicKey array.
	protected void pcCopyField(ClientInstance instance, int i) {
		switch (i - pcInheritedFieldCount) {
		case 0:
			applicationId = instance.applicationId;
			break;

		case 1:
			applicationVersion = instance.applicationVersion;
			break;

		case 2:
			clientId = instance.clientId;
			break;

		case 3:
			deviceId = instance.deviceId;
			break;

		case 4:
			deviceModel = instance.deviceModel;
			break;

		case 5:
			deviceOs = instance.deviceOs;
			break;

		case 6:
			environment = instance.environment;
			break;

		case 7:
			publicKey = instance.publicKey;
			break;

		default:
			throw new IllegalArgumentException();
		}
	}
	
	public void pcCopyFields(Object other, int fieldIndices[]) {
		ClientInstance instance = (ClientInstance) other;
		// The mismatch check runs first, so two unmanaged instances (both managers null) pass it
		// and fail with IllegalStateException instead.
		if (instance.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < fieldIndices.length; i++)
			pcCopyField(instance, fieldIndices[i]);

	}

	// This and the following status methods return a neutral default (null or false) for an
	// unmanaged instance and otherwise delegate to the state manager.
	public Object pcGetGenericContext() {
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId() {
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isDeleted();
	}

	public boolean pcIsDirty() {
		if (pcStateManager == null) {
			return false;
		} else {
			StateManager stateManager = pcStateManager;
			// Gives the runtime a chance to detect changes made without the tracking setters
			// before the dirty flag is read.
			RedefinitionHelper.dirtyCheck(stateManager);
			return stateManager.isDirty();
		}
	}

	public boolean pcIsNew() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.serializing();
	}

	public void pcDirty(String fieldName) {
		if (pcStateManager == null)
			return;
		else
			pcStateManager.dirty(fieldName);
	}

	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	public Object pcGetVersion() {
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.getVersion();
	}

	// When a manager is already attached, that manager decides what replaces it; only an unmanaged
	// instance takes the argument as-is.
	public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
		if (pcStateManager != null) {
			pcStateManager = pcStateManager.replaceStateManager(stateManager);
			return;
		} else {
			pcStateManager = stateManager;
			return;
		}
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
		// Always throws InternalException; in the shown code the key travels only from an object
		// id into the instance, never the other way.
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
        StringId id = (StringId)oid;
        // Index 2 plus the inherited count is the clientId slot, matching case 2 of the switches
        // and the metadata arrays.
        consumer.storeStringField(2 + pcInheritedFieldCount, id.getId());
    }

	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		// Assigns the field directly, bypassing the state manager, because this runs while the
		// instance is being built in pcNewInstance.
		clientId = ((StringId) oid).getId();
	}

    public Object pcNewObjectIdInstance(Object key) {
        // The key must be a String, else ClassCastException; the id is tagged with this class.
        return new StringId((class$Lcom$ralsalor$authorization$dao$ClientInstance != null) ? class$Lcom$ralsalor$authorization$dao$ClientInstance : (class$Lcom$ralsalor$authorization$dao$ClientInstance = class$("com.ralsalor.authorization.dao.ClientInstance")), (String)key);
    }
   
    public Object pcNewObjectIdInstance() {
        // Reads the raw clientId field; for a managed instance that value is only current if the
        // field is already loaded.
        return new StringId((class$Lcom$ralsalor$authorization$dao$ClientInstance != null) ? class$Lcom$ralsalor$authorization$dao$ClientInstance : (class$Lcom$ralsalor$authorization$dao$ClientInstance = class$("com.ralsalor.authorization.dao.ClientInstance")), clientId);
    }

	private static final String pcGetapplicationId(ClientInstance instance) {
		if (instance.pcStateManager == null)
			return instance.applicationId;
		// The local index plus the inherited count gives the absolute field number passed to
		// accessingField, which is notified before the read.
		int i = 0;
		i += pcInheritedFieldCount;
		instance.pcStateManager.accessingField(i);
		return instance.applicationId;
	}

	private static final void pcSetapplicationId(ClientInstance instance, String applicationId) {
		if (instance.pcStateManager == null)
			instance.applicationId = applicationId;
		else {
			StateManager stateManager = instance.pcStateManager;
			int i = pcInheritedFieldCount + 0;
			// In the managed branch the field is not assigned here; the state manager receives the
			// old and new value and is responsible for storing it, as in every pcSet accessor
			// below.
			stateManager.settingStringField(instance, i, instance.applicationId, applicationId, 0);
		}
	}

	private static final String pcGetapplicationVersion(ClientInstance instance) {
		if (instance.pcStateManager == null)
			return instance.applicationVersion;
		int i = 1;
		i += pcInheritedFieldCount;
		instance.pcStateManager.accessingField(i);
		return instance.applicationVersion;
	}

	private static final void pcSetapplicationVersion(ClientInstance instance, String applicationVersion) {
		if (instance.pcStateManager == null)
			instance.applicationVersion = applicationVersion;
		else {
			StateManager stateManager = instance.pcStateManager;
			int i = pcInheritedFieldCount + 1;
			stateManager.settingStringField(instance, i, instance.applicationVersion, applicationVersion, 0);
		}
	}

	private static final String pcGetclientId(ClientInstance instance) {
		if (instance.pcStateManager == null)
			return instance.clientId;
		int i = 2;
		i += pcInheritedFieldCount;
		instance.pcStateManager.accessingField(i);
		return instance.clientId;
	}

	private static final void pcSetclientId(ClientInstance instance, String clientId) {
		if (instance.pcStateManager == null)
			instance.clientId = clientId;
		else {
			StateManager stateManager = instance.pcStateManager;
			int i = pcInheritedFieldCount + 2;
			stateManager.settingStringField(instance, i, instance.clientId, clientId, 0);
		}
	}

	private static final String pcGetdeviceId(ClientInstance instance) {
		if (instance.pcStateManager == null)
			return instance.deviceId;
		int i = 3;
		i += pcInheritedFieldCount;
		instance.pcStateManager.accessingField(i);
		return instance.deviceId;
	}

	private static final void pcSetdeviceId(ClientInstance instance, String deviceId) {
		if (instance.pcStateManager == null)
			instance.deviceId = deviceId;
		else {
			StateManager stateManager = instance.pcStateManager;
			int i = pcInheritedFieldCount + 3;
			stateManager.settingStringField(instance, i, instance.deviceId, deviceId, 0);
		}
	}

	private static final String pcGetdeviceModel(ClientInstance instance) {
		if (instance.pcStateManager == null)
			return instance.deviceModel;
		int i = 4;
		i += pcInheritedFieldCount;
		instance.pcStateManager.accessingField(i);
		return instance.deviceModel;
	}

	private static final void pcSetdeviceModel(ClientInstance instance, String deviceModel) {
		if (instance.pcStateManager == null)
			instance.deviceModel = deviceModel;
		else {
			StateManager stateManager = instance.pcStateManager;
			int i = pcInheritedFieldCount + 4;
			stateManager.settingStringField(instance, i, instance.deviceModel, deviceModel, 0);
		}
	}

	private static final String pcGetdeviceOs(ClientInstance instance) {
		if (instance.pcStateManager == null)
			return instance.deviceOs;
		int i = 5;
		i += pcInheritedFieldCount;
		instance.pcStateManager.accessingField(i);
		return instance.deviceOs;
	}

	private static final void pcSetdeviceOs(ClientInstance instance, String deviceOs) {
		if (instance.pcStateManager == null)
			instance.deviceOs = deviceOs;
		else {
			StateManager stateManager = instance.pcStateManager;
			int i = pcInheritedFieldCount + 5;
			stateManager.settingStringField(instance, i, instance.deviceOs, deviceOs, 0);
		}
	}

	private static final Environment pcGetenvironment(ClientInstance instance) {
		if (instance.pcStateManager == null)
			return instance.environment;
		int i = 6;
		i += pcInheritedFieldCount;
		instance.pcStateManager.accessingField(i);
		return instance.environment;
	}

	private static final void pcSetenvironment(ClientInstance instance, Environment environment) {
		if (instance.pcStateManager == null)
			instance.environment = environment;
		else {
			StateManager stateManager = instance.pcStateManager;
			int i = pcInheritedFieldCount + 6;
			stateManager.settingObjectField(instance, i, instance.environment, environment, 0);
		}
	}

	private static final byte[] pcGetpublicKey(ClientInstance instance) {
		if (instance.pcStateManager == null)
			return instance.publicKey;
		int i = 7;
		i += pcInheritedFieldCount;
		instance.pcStateManager.accessingField(i);
		return instance.publicKey;
	}

	// Uses the object variant because a byte array is not a String; environment takes the same
	// path.
	private static final void pcSetpublicKey(ClientInstance instance, byte publicKey[]) {
		if (instance.pcStateManager == null)
			instance.publicKey = publicKey;
		else {
			StateManager stateManager = instance.pcStateManager;
			int i = pcInheritedFieldCount + 7;
			stateManager.settingObjectField(instance, i, instance.publicKey, publicKey, 0);
		}
	}

    // Answers three ways: the state manager's verdict when attached; TRUE when a detached-state
    // marker other than DESERIALIZED is held; otherwise null, because pcisDetachedStateDefinitive
    // is always false. A fresh unmanaged instance with no detached state returns null.
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        if (!pcisDetachedStateDefinitive())
            return null;
        else
            return Boolean.FALSE;
    }

	private boolean pcisDetachedStateDefinitive() {
		return false;
	}

	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object detachedState) {
		pcDetachedState = detachedState;
	}

    // Field metadata must be set up before the class is registered below
    static {
        // No persistent superclass, so pcPCSuperclass stays null and local cases map straight to
        // field numbers.
        pcInheritedFieldCount = 0;
        // Order defines the field numbers: applicationId is 0 and publicKey is 7, matching every
        // switch and accessor above.
        pcFieldNames = (new String[] {
            "applicationId", "applicationVersion", "clientId", "deviceId", "deviceModel", "deviceOs", "environment", "publicKey"
        });
        // Types in the same order as the names; "[B" is the JVM class name of byte[].
        pcFieldTypes = (new Class[] {
            (class$Ljava$lang$String != null) ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String")), (class$Ljava$lang$String != null) ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String")), (class$Ljava$lang$String != null) ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String")), (class$Ljava$lang$String != null) ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String")), (class$Ljava$lang$String != null) ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String")), (class$Ljava$lang$String != null) ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String")), (class$Lcom$ralsalor$common$type$Environment != null) ? class$Lcom$ralsalor$common$type$Environment : (class$Lcom$ralsalor$common$type$Environment = class$("com.ralsalor.common.type.Environment")), (class$L$B != null) ? class$L$B : (class$L$B = class$("[B"))
        });
        pcFieldFlags = (new byte[] {
            26, 26, 26, 26, 26, 26, 26, 26
        });
    }

    static  {
        // Hands the metadata and a prototype instance to the registry; building the prototype runs
        // the instance initialisers, including the platform version lookup.
        PCRegistry.register((class$Lcom$ralsalor$authorization$dao$ClientInstance != null) ? class$Lcom$ralsalor$authorization$dao$ClientInstance : (class$Lcom$ralsalor$authorization$dao$ClientInstance = class$("com.ralsalor.authorization.dao.ClientInstance")), ClientInstance.pcFieldNames, ClientInstance.pcFieldTypes, ClientInstance.pcFieldFlags, ClientInstance.pcPCSuperclass, "ClientInstance", new ClientInstance());
    }
}
