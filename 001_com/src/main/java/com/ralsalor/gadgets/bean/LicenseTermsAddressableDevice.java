/*
 * Maps one row of the ADDRESSABLE_DEVICE table: how many addressable devices an application
 * reported at a given time, plus a target category stored as an int code. The row is keyed by the
 * nested AddressableDevicePK (report time plus application name), and three named JPQL queries
 * sum, maximise and purge these rows by report time. Both classes implement OpenJPA's
 * PersistenceCapable contract by hand. Every public getter and setter goes through a static
 * pcGet/pcSet helper, which either touches the field directly when no StateManager is attached or
 * reports the access to the attached StateManager.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.TargetCategory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.ObjectId;

@Entity
@Table(name = "ADDRESSABLE_DEVICE")
@NamedQueries({
                // Sums deviceCount across all apps and categories for each report time strictly
                // after ?1, giving one (reportTime, total) pair per time.
                @NamedQuery(name = LicenseTermsAddressableDevice.QUERY_GET_DEVICE_COUNT_BY_REPORT_TIME, query = "SELECT ad.pk.reportTime, SUM(ad.deviceCount) from LicenseTermsAddressableDevice ad where ad.pk.reportTime > ?1 group by ad.pk.reportTime"),
                @NamedQuery(name = LicenseTermsAddressableDevice.QUERY_GET_MAX_COUNT_IN_PERIOD, query = "SELECT ad.pk.appName, MAX(ad.deviceCount), ad.targetCategoryCode from LicenseTermsAddressableDevice ad where ad.pk.reportTime > ?1 and ad.pk.reportTime <= ?2 group by ad.pk.appName, ad.targetCategoryCode"),
                @NamedQuery(name = LicenseTermsAddressableDevice.DELETE_OLD_DEVICE, query = "DELETE FROM LicenseTermsAddressableDevice ad WHERE ad.pk.reportTime <= ?1") })
public class LicenseTermsAddressableDevice implements Serializable, ValidatableEntity, PersistenceCapable {

	// Callers pass these constants to look up the named queries above, so each value must match
	// the name attribute of its @NamedQuery.
	public final static String QUERY_GET_DEVICE_COUNT_BY_REPORT_TIME = "LicenseTermsAddressableDevice.deviceCountByReportTime";
	public final static String QUERY_GET_MAX_COUNT_IN_PERIOD         = "LicenseTermsAddressableDevice.deviceMaxCountInPeriod";
	public final static String DELETE_OLD_DEVICE                     = "LicenseTermsAddressableDevice.deleteOldDevice";

	private static final long serialVersionUID = -1040505371258369918L;

	// Report time and app name together identify a row, so an app has at most one count per report
	// time.
	@EmbeddedId
	private AddressableDevicePK       pk;

	@Basic(optional = false)
	@Column(name = "ADDRESSABLE_COUNT", nullable = false)
	private long                      deviceCount;

	// Holds the category as 0 (UNDEFINED), 1 (B2C) or 2 (B2E). It is written by setTargetCategory
	// and read back through getTargetCategory(int).
	@Basic(optional = false)
	@Column(name = "CATEGORY", nullable = false)
	private int                       targetCategoryCode;

	// No superclass is registered and nothing here assigns this field, so it stays 0 and the
	// absolute field indexes equal the relative ones used in the switch statements below.
	private static int                pcInheritedFieldCount;
	// The order of these arrays fixes the managed field indexes used throughout the class:
	// deviceCount is 0, pk is 1 and targetCategoryCode is 2.
	private static String[]           pcFieldNames;
	private static Class[]            pcFieldTypes;
	private static byte[]             pcFieldFlags;
	private static Class              pcPCSuperclass;
	// Null while the object is unmanaged. Every pc accessor checks it first and falls back to
	// plain field access or a neutral answer.
	protected transient StateManager  pcStateManager;
	// Set to PersistenceCapable.DESERIALIZED by readObject and cleared by writeObject.
	// pcIsDetached reads it when no StateManager is attached.
	private transient Object          pcDetachedState;

	static {
		pcFieldNames = new String[] { "deviceCount", "pk", "targetCategoryCode" };
		pcFieldTypes = new Class[] { long.class, AddressableDevicePK.class, int.class };
		pcFieldFlags = new byte[] { 26, 26, 26 };
		// Registers the field metadata, the alias "LicenseTermsAddressableDevice" and a prototype
		// instance with OpenJPA's PCRegistry once, when the class is loaded. The registry then has
		// the metadata it needs to create instances through pcNewInstance.
		PCRegistry.register(LicenseTermsAddressableDevice.class, pcFieldNames, pcFieldTypes, pcFieldFlags,
		        pcPCSuperclass, "LicenseTermsAddressableDevice", new LicenseTermsAddressableDevice());
	}

	// Needed by the static registration and by pcNewInstance, which create empty instances before
	// fields are loaded.
	public LicenseTermsAddressableDevice() {

	}

	// Builds an unmanaged row. With no StateManager attached yet, the direct field writes and the
	// setter call all land straight in the fields.
	public LicenseTermsAddressableDevice(Timestamp reportTime, String appName, TargetCategory targetCategory,
	        long deviceCount) {
		super();

		this.pk = new AddressableDevicePK(reportTime, appName);

		// Goes through setTargetCategory so the enum is translated to its stored code. An enum
		// constant outside the three handled ones throws UnsupportedOperationException.
		setTargetCategory(targetCategory);
		this.deviceCount = deviceCount;
	}

	// Public accessors delegate to the pcGet/pcSet helpers so a managed instance can load lazily
	// and track changes.
	public AddressableDevicePK getPk() {
		return pcGetpk(this);
	}

	public void setPk(AddressableDevicePK pk) {
		pcSetpk(this, pk);
	}

	public long getDeviceCount() {
		return pcGetdeviceCount(this);
	}

	public void setDeviceCount(long deviceCount) {
		pcSetdeviceCount(this, deviceCount);
	}

	public int getTargetCategoryCode() {
		return pcGettargetCategoryCode(this);
	}

	public void setTargetCategoryCode(int targetCategoryCode) {
		pcSettargetCategoryCode(this, targetCategoryCode);
	}

	// Encodes the enum into targetCategoryCode; for example, B2E stores 2. It throws
	// UnsupportedOperationException for any constant it does not list.
	public void setTargetCategory(TargetCategory targetCategory) {

		switch (targetCategory) {
		case UNDEFINED: {
			setTargetCategoryCode(0);
			break;
		}
		case B2C: {
			setTargetCategoryCode(1);
			break;
		}
		case B2E: {
			setTargetCategoryCode(2);
			break;
		}
		default: {
			throw new UnsupportedOperationException(targetCategory.name());
		}
		}
	}

	// Decodes the stored code. A row stored with 2 yields B2E, and a code written directly as 7
	// yields UNDEFINED.
	public TargetCategory getTargetCategory() {
		return getTargetCategory(pcGettargetCategoryCode(this));
	}

	// Reverse of setTargetCategory. Codes 1 and 2 map to B2C and B2E, and every other value,
	// including 0, maps to UNDEFINED.
	public static TargetCategory getTargetCategory(int targetCategoryCode) {

		switch (targetCategoryCode) {
		case 1: {
			return TargetCategory.B2C;
		}
		case 2: {
			return TargetCategory.B2E;
		}
		default: {
			// unknown codes map to undefined
			return TargetCategory.UNDEFINED;
		}
		}
	}

	// Both key shortcuts dereference pk, so they need the key to be set.
	public String getAppName() {
		return pcGetpk(this).getAppName();
	}

	public Timestamp getReportTime() {
		return pcGetpk(this).getReportTime();
	}

	// Produces text such as "Addressable Device at <time>: appA (B2C): 42". It reads pk twice
	// through the tracked getter.
	@Override
	public String toString() {
		return ("Addressable Device at " + pcGetpk(this).getReportTime().toString() + ": "
		        + pcGetpk(this).getAppName() + " (" + getTargetCategory() + "): " + pcGetdeviceCount(this));
	}

	/**
	 * Composite primary key: report time and application name.
	 */
	@Embeddable
	public static class AddressableDevicePK implements Serializable, PersistenceCapable {

		private static final long serialVersionUID = 2785986891687812325L;

		/**
		 * First half of the key. The column is mandatory and mapped as a SQL TIMESTAMP.
		 */
		@Basic(optional = false)
		@Column(name = "REPORT_TIME", nullable = false)
		@Temporal(TemporalType.TIMESTAMP)
		private Timestamp         reportTime;

		@Column(name = "APP_NAME", nullable = false)
		private String            appName;

		/**
		 * The field order here is appName then reportTime, so appName is index 0 and reportTime is
		 * index 1 in every switch in this nested class.
		 */
		private static int               pcInheritedFieldCount;
		private static String[]          pcFieldNames = { "appName", "reportTime" };
		private static Class[]           pcFieldTypes = { String.class, Timestamp.class };
		private static byte[]            pcFieldFlags = { 26, 26 };
		private static Class             pcPCSuperclass;
		protected transient StateManager pcStateManager;
		private transient Object         pcDetachedState;

		static {
			// Registered with a null alias. The key has no alias of its own and is handled as part
			// of its owning entity.
			PCRegistry.register(AddressableDevicePK.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
			        null, new AddressableDevicePK());
		}

		public AddressableDevicePK() {

		}

		/**
		 * Creates a key as a plain value. It is unmanaged until OpenJPA attaches a StateManager.
		 */
		public AddressableDevicePK(Timestamp reportTime, String appName) {
			super();
			this.reportTime = reportTime;
			this.appName = appName;
		}

		public Timestamp getReportTime() {
			return pcGetreportTime(this);
		}

		public void setReportTime(Timestamp reportTime) {
			pcSetreportTime(this, reportTime);
		}

		public String getAppName() {
			return pcGetappName(this);
		}

		public void setAppName(String appName) {
			pcSetappName(this, appName);
		}

		/**
		 * Two keys are equal when both report time and app name match, using Timestamp.equals and
		 * String.equals. Any non-key argument, including null, gives false.
		 */
		@Override
		public boolean equals(Object obj) {

			if (!(obj instanceof AddressableDevicePK)) {

				return false;
			}

			AddressableDevicePK objPK = (AddressableDevicePK) obj;

			return (pcGetreportTime(this).equals(pcGetreportTime(objPK))
			        && pcGetappName(this).equals(pcGetappName(objPK)));
		}

		/**
		 * Adds the two component hashes, so keys that are equal under equals always get the same
		 * hash.
		 */
		@Override
		public int hashCode() {

			return pcGetreportTime(this).hashCode() + pcGetappName(this).hashCode();
		}

		@Override
		public int pcGetEnhancementContractVersion() {
			return 2;
		}

		/**
		 * Resets both fields so a new instance starts with no leftover key values.
		 */
		protected void pcClearFields() {
			appName = null;
			reportTime = null;
		}

		/**
		 * Key copying from an object id is an empty method in this class, so this behaves like the
		 * two-argument form apart from that call.
		 */
		@Override
		public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
			AddressableDevicePK instance = new AddressableDevicePK();
			if (clearFields) {
				instance.pcClearFields();
			}
			instance.pcStateManager = stateManager;
			instance.pcCopyKeyFieldsFromObjectId(objectId);
			return instance;
		}

		@Override
		public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
			AddressableDevicePK instance = new AddressableDevicePK();
			if (clearFields) {
				instance.pcClearFields();
			}
			instance.pcStateManager = stateManager;
			return instance;
		}

		/**
		 * Matches the length of pcFieldNames, which is 2 here.
		 */
		protected static int pcGetManagedFieldCount() {
			return 2;
		}

		/**
		 * Called by the StateManager to push a value into the field at the given absolute index.
		 * Indexes below the inherited count or past reportTime throw IllegalArgumentException.
		 */
		@Override
		public void pcReplaceField(int fieldIndex) {
			int relativeIndex = fieldIndex - pcInheritedFieldCount;
			if (relativeIndex < 0) {
				throw new IllegalArgumentException();
			}
			switch (relativeIndex) {
			case 0:
				appName = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 1:
				reportTime = (Timestamp) pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			default:
				throw new IllegalArgumentException();
			}
		}

		/**
		 * Applies pcReplaceField to each index in array order. A bad index stops the loop partway,
		 * leaving earlier fields already replaced.
		 */
		@Override
		public void pcReplaceFields(int[] fieldIndices) {
			for (int i = 0; i < fieldIndices.length; i++) {
				pcReplaceField(fieldIndices[i]);
			}
		}

		/**
		 * Reverse of pcReplaceField: it hands the current field value to the StateManager without
		 * changing it.
		 */
		@Override
		public void pcProvideField(int fieldIndex) {
			int relativeIndex = fieldIndex - pcInheritedFieldCount;
			if (relativeIndex < 0) {
				throw new IllegalArgumentException();
			}
			switch (relativeIndex) {
			case 0:
				pcStateManager.providedStringField(this, fieldIndex, appName);
				return;
			case 1:
				pcStateManager.providedObjectField(this, fieldIndex, reportTime);
				return;
			default:
				throw new IllegalArgumentException();
			}
		}

		@Override
		public void pcProvideFields(int[] fieldIndices) {
			for (int i = 0; i < fieldIndices.length; i++) {
				pcProvideField(fieldIndices[i]);
			}
		}

		/**
		 * Copies field references, so after copying reportTime both keys share the same Timestamp
		 * object.
		 */
		protected void pcCopyField(AddressableDevicePK source, int fieldIndex) {
			int relativeIndex = fieldIndex - pcInheritedFieldCount;
			if (relativeIndex < 0) {
				throw new IllegalArgumentException();
			}
			switch (relativeIndex) {
			case 0:
				appName = source.appName;
				return;
			case 1:
				reportTime = source.reportTime;
				return;
			default:
				throw new IllegalArgumentException();
			}
		}

		/**
		 * Copying is allowed only between instances that share the same non-null StateManager. A
		 * mismatch gives IllegalArgumentException, and two unmanaged instances give
		 * IllegalStateException.
		 */
		@Override
		public void pcCopyFields(Object other, int[] fieldIndices) {
			AddressableDevicePK source = (AddressableDevicePK) other;
			if (source.pcStateManager != pcStateManager) {
				throw new IllegalArgumentException();
			}
			if (pcStateManager == null) {
				throw new IllegalStateException();
			}
			for (int i = 0; i < fieldIndices.length; i++) {
				pcCopyField(source, fieldIndices[i]);
			}
		}

		@Override
		public Object pcGetGenericContext() {
			if (pcStateManager == null) {
				return null;
			}
			return pcStateManager.getGenericContext();
		}

		@Override
		public Object pcFetchObjectId() {
			if (pcStateManager == null) {
				return null;
			}
			return pcStateManager.fetchObjectId();
		}

		@Override
		public boolean pcIsDeleted() {
			if (pcStateManager == null) {
				return false;
			}
			return pcStateManager.isDeleted();
		}

		/**
		 * Before asking isDirty, it lets RedefinitionHelper run its dirty check on the
		 * StateManager. An unmanaged key always reports false.
		 */
		@Override
		public boolean pcIsDirty() {
			if (this.pcStateManager == null) {
				return false;
			}
			StateManager stateManager = this.pcStateManager;
			RedefinitionHelper.dirtyCheck(stateManager);
			return stateManager.isDirty();
		}

		@Override
		public boolean pcIsNew() {
			if (pcStateManager == null) {
				return false;
			}
			return pcStateManager.isNew();
		}

		@Override
		public boolean pcIsPersistent() {
			if (pcStateManager == null) {
				return false;
			}
			return pcStateManager.isPersistent();
		}

		@Override
		public boolean pcIsTransactional() {
			if (pcStateManager == null) {
				return false;
			}
			return pcStateManager.isTransactional();
		}

		public boolean pcSerializing() {
			if (pcStateManager == null) {
				return false;
			}
			return pcStateManager.serializing();
		}

		@Override
		public void pcDirty(String fieldName) {
			if (pcStateManager == null) {
				return;
			}
			pcStateManager.dirty(fieldName);
		}

		@Override
		public StateManager pcGetStateManager() {
			return pcStateManager;
		}

		@Override
		public Object pcGetVersion() {
			if (pcStateManager == null) {
				return null;
			}
			return pcStateManager.getVersion();
		}

		/**
		 * Synchronized so two threads cannot swap managers at once. An existing manager decides
		 * the replacement through replaceStateManager, and the field is set directly only when
		 * none is attached.
		 */
		@Override
		public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
			if (this.pcStateManager != null) {
				this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
				return;
			}
			this.pcStateManager = stateManager;
		}

		/**
		 * All four key and object-id copy hooks are empty: the embedded key has no identity fields
		 * of its own.
		 */
		@Override
		public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
		}

		@Override
		public void pcCopyKeyFieldsToObjectId(Object objectId) {
		}

		@Override
		public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
		}

		public void pcCopyKeyFieldsFromObjectId(Object objectId) {
		}

		/**
		 * Both factory variants return null, so no object id is built for the key class itself.
		 */
		@Override
		public Object pcNewObjectIdInstance() {
			return null;
		}

		@Override
		public Object pcNewObjectIdInstance(Object key) {
			return null;
		}

		/**
		 * With a StateManager attached, accessingField is called first so the manager can load the
		 * value before it is read from the field.
		 */
		private static final String pcGetappName(AddressableDevicePK instance) {
			if (instance.pcStateManager == null) {
				return instance.appName;
			}
			int fieldIndex = pcInheritedFieldCount + 0;
			instance.pcStateManager.accessingField(fieldIndex);
			return instance.appName;
		}

		/**
		 * When managed, the field is not written here. The manager receives the old and new values
		 * and handles the assignment and change tracking.
		 */
		private static final void pcSetappName(AddressableDevicePK instance, String appName) {
			if (instance.pcStateManager == null) {
				instance.appName = appName;
				return;
			}
			instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.appName, appName, 0);
		}

		private static final Timestamp pcGetreportTime(AddressableDevicePK instance) {
			if (instance.pcStateManager == null) {
				return instance.reportTime;
			}
			int fieldIndex = pcInheritedFieldCount + 1;
			instance.pcStateManager.accessingField(fieldIndex);
			return instance.reportTime;
		}

		private static final void pcSetreportTime(AddressableDevicePK instance, Timestamp reportTime) {
			if (instance.pcStateManager == null) {
				instance.reportTime = reportTime;
				return;
			}
			instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 1, instance.reportTime,
			        reportTime, 0);
		}

		/**
		 * Decision order: an attached manager answers definitively. Otherwise a detached state
		 * other than DESERIALIZED means detached. Since pcisDetachedStateDefinitive returns false,
		 * every remaining case, including a freshly deserialized key, yields null.
		 */
		@Override
		public Boolean pcIsDetached() {
			if (pcStateManager != null) {
				if (pcStateManager.isDetached()) {
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}
			if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
				return Boolean.TRUE;
			}
			if (!pcisDetachedStateDefinitive()) {
				return null;
			}
			if (pcGetDetachedState() == null) {
				return Boolean.FALSE;
			}
			return null;
		}

		private boolean pcisDetachedStateDefinitive() {
			return false;
		}

		@Override
		public Object pcGetDetachedState() {
			return pcDetachedState;
		}

		@Override
		public void pcSetDetachedState(Object pcDetachedState) {
			this.pcDetachedState = pcDetachedState;
		}

		/**
		 * Asks whether the manager is serializing before writing, because the flag must reflect
		 * the state at the start of the write. The detached state is cleared only in that case.
		 */
		private void writeObject(ObjectOutputStream stream) throws IOException {
			boolean serializing = pcSerializing();
			stream.defaultWriteObject();
			if (serializing) {
				pcSetDetachedState(null);
			}
		}

		/**
		 * Marks the object DESERIALIZED before reading fields, so pcIsDetached returns null
		 * instead of a false answer.
		 */
		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
			pcSetDetachedState(PersistenceCapable.DESERIALIZED);
			stream.defaultReadObject();
		}
	}

	// Checks pk first and then its two parts, throwing at the first missing one, so a row with no
	// key reports only the pk error. deviceCount and targetCategoryCode are primitives and are not
	// checked.
	@Override
	public void validate() {

		if (pcGetpk(this) == null) {

			throw new IllegalArgumentException("Field 'pk' cannot be null");
		}

		if (pcGetpk(this).getReportTime() == null) {

			throw new IllegalArgumentException("Field 'pk.reportTime' cannot be null");
		}

		if (pcGetpk(this).getAppName() == null) {

			throw new IllegalArgumentException("Field 'pk.appName' cannot be null");
		}

	}

	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Restores Java defaults. targetCategoryCode 0 decodes to UNDEFINED.
	protected void pcClearFields() {
		deviceCount = 0L;
		pk = null;
		targetCategoryCode = 0;
	}

	// After the optional clear, the key is taken from the ObjectId, so pk is set even when
	// clearFields is true.
	@Override
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
		LicenseTermsAddressableDevice device = new LicenseTermsAddressableDevice();
		if (clearFields) {
			device.pcClearFields();
		}
		device.pcStateManager = stateManager;
		device.pcCopyKeyFieldsFromObjectId(objectId);
		return device;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
		LicenseTermsAddressableDevice device = new LicenseTermsAddressableDevice();
		if (clearFields) {
			device.pcClearFields();
		}
		device.pcStateManager = stateManager;
		return device;
	}

	// Equal to the three entries in pcFieldNames.
	protected static int pcGetManagedFieldCount() {
		return 3;
	}

	// Dispatches on the relative index: 0 deviceCount, 1 pk, 2 targetCategoryCode. Any other index
	// throws IllegalArgumentException.
	@Override
	public void pcReplaceField(int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
		case 0:
			deviceCount = pcStateManager.replaceLongField(this, fieldIndex);
			return;
		case 1:
			pk = (AddressableDevicePK) pcStateManager.replaceObjectField(this, fieldIndex);
			return;
		case 2:
			targetCategoryCode = pcStateManager.replaceIntField(this, fieldIndex);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcReplaceFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			pcReplaceField(fieldIndices[i]);
		}
	}

	// Reports the current value of the indexed field to the StateManager, using the same index
	// mapping as pcReplaceField.
	@Override
	public void pcProvideField(int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
		case 0:
			pcStateManager.providedLongField(this, fieldIndex, deviceCount);
			return;
		case 1:
			pcStateManager.providedObjectField(this, fieldIndex, pk);
			return;
		case 2:
			pcStateManager.providedIntField(this, fieldIndex, targetCategoryCode);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			pcProvideField(fieldIndices[i]);
		}
	}

	// Reference copy, so copying index 1 makes both entities share the same AddressableDevicePK
	// instance.
	protected void pcCopyField(LicenseTermsAddressableDevice device, int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
		case 0:
			deviceCount = device.deviceCount;
			return;
		case 1:
			pk = device.pk;
			return;
		case 2:
			targetCategoryCode = device.targetCategoryCode;
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	// Copying requires both entities to share one non-null StateManager, as in the key class.
	@Override
	public void pcCopyFields(Object other, int[] fieldIndices) {
		LicenseTermsAddressableDevice device = (LicenseTermsAddressableDevice) other;
		if (device.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fieldIndices.length; i++) {
			pcCopyField(device, fieldIndices[i]);
		}
	}

	@Override
	public Object pcGetGenericContext() {
		if (pcStateManager == null) {
			return null;
		}
		return pcStateManager.getGenericContext();
	}

	@Override
	public Object pcFetchObjectId() {
		if (pcStateManager == null) {
			return null;
		}
		return pcStateManager.fetchObjectId();
	}

	@Override
	public boolean pcIsDeleted() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.isDeleted();
	}

	// Runs RedefinitionHelper's dirty check before asking the manager. An unmanaged instance
	// always returns false.
	@Override
	public boolean pcIsDirty() {
		if (this.pcStateManager == null) {
			return false;
		}
		StateManager stateManager = this.pcStateManager;
		RedefinitionHelper.dirtyCheck(stateManager);
		return stateManager.isDirty();
	}

	@Override
	public boolean pcIsNew() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.isNew();
	}

	@Override
	public boolean pcIsPersistent() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.isPersistent();
	}

	@Override
	public boolean pcIsTransactional() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.serializing();
	}

	@Override
	public void pcDirty(String fieldName) {
		if (pcStateManager == null) {
			return;
		}
		pcStateManager.dirty(fieldName);
	}

	@Override
	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	@Override
	public Object pcGetVersion() {
		if (pcStateManager == null) {
			return null;
		}
		return pcStateManager.getVersion();
	}

	// Synchronized handover. An attached manager picks its successor, and only an unmanaged
	// instance takes the argument directly.
	@Override
	public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
			return;
		}
		this.pcStateManager = stateManager;
	}

	// Both to-id copy variants throw InternalException. Ids for this type are produced by
	// pcNewObjectIdInstance(), which wraps pk.
	@Override
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
		throw new InternalException();
	}

	@Override
	public void pcCopyKeyFieldsToObjectId(Object objectId) {
		throw new InternalException();
	}

	// The id's payload is the whole AddressableDevicePK, so it is stored as field 1 (pk) through
	// the consumer.
	@Override
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
		ObjectId id = (ObjectId) objectId;
		consumer.storeObjectField(1 + pcInheritedFieldCount, id.getId());
	}

	// Unwraps the ObjectId and assigns its payload to pk directly, without notifying a
	// StateManager.
	public void pcCopyKeyFieldsFromObjectId(Object objectId) {
		pk = (AddressableDevicePK) ((ObjectId) objectId).getId();
	}

	// Building an id from a separate key object always throws IllegalArgumentException. Only the
	// no-argument form below builds one.
	@Override
	public Object pcNewObjectIdInstance(Object key) {
		throw new IllegalArgumentException("The id type \"class org.apache.openjpa.util.ObjectId\" specified by persistent type \"class com.ralsalor.gadgets.bean.LicenseTermsAddressableDevice\"   ");
	}

	// Wraps the current pk with this class as an ObjectId. Two entities with equal keys therefore
	// yield ids built from equal AddressableDevicePK values.
	@Override
	public Object pcNewObjectIdInstance() {
		return new ObjectId(LicenseTermsAddressableDevice.class, pk);
	}

	// Reports access to index 0 before reading, so a managed instance can load deviceCount first.
	private static final long pcGetdeviceCount(LicenseTermsAddressableDevice device) {
		if (device.pcStateManager == null) {
			return device.deviceCount;
		}
		int fieldIndex = pcInheritedFieldCount + 0;
		device.pcStateManager.accessingField(fieldIndex);
		return device.deviceCount;
	}

	// When managed, it passes the old and new counts to settingLongField and leaves the field
	// write to the manager.
	private static final void pcSetdeviceCount(LicenseTermsAddressableDevice device, long deviceCount) {
		if (device.pcStateManager == null) {
			device.deviceCount = deviceCount;
			return;
		}
		device.pcStateManager.settingLongField(device, pcInheritedFieldCount + 0, device.deviceCount, deviceCount, 0);
	}

	// Used by every key-based accessor, including validate and toString, so each of them triggers
	// an access notification on index 1.
	private static final AddressableDevicePK pcGetpk(LicenseTermsAddressableDevice device) {
		if (device.pcStateManager == null) {
			return device.pk;
		}
		int fieldIndex = pcInheritedFieldCount + 1;
		device.pcStateManager.accessingField(fieldIndex);
		return device.pk;
	}

	private static final void pcSetpk(LicenseTermsAddressableDevice device, AddressableDevicePK pk) {
		if (device.pcStateManager == null) {
			device.pk = pk;
			return;
		}
		device.pcStateManager.settingObjectField(device, pcInheritedFieldCount + 1, device.pk, pk, 0);
	}

	private static final int pcGettargetCategoryCode(LicenseTermsAddressableDevice device) {
		if (device.pcStateManager == null) {
			return device.targetCategoryCode;
		}
		int fieldIndex = pcInheritedFieldCount + 2;
		device.pcStateManager.accessingField(fieldIndex);
		return device.targetCategoryCode;
	}

	// When managed, the old and new codes go to settingIntField instead of being written directly.
	private static final void pcSettargetCategoryCode(LicenseTermsAddressableDevice device, int targetCategoryCode) {
		if (device.pcStateManager == null) {
			device.targetCategoryCode = targetCategoryCode;
			return;
		}
		device.pcStateManager.settingIntField(device, pcInheritedFieldCount + 2, device.targetCategoryCode,
		        targetCategoryCode, 0);
	}

	// Same decision order as the key's version. Without a manager, only a non-null detached state
	// other than DESERIALIZED gives TRUE, and the remaining cases return null.
	@Override
	public Boolean pcIsDetached() {
		if (pcStateManager != null) {
			if (pcStateManager.isDetached()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
			return Boolean.TRUE;
		}
		if (!pcisDetachedStateDefinitive()) {
			return null;
		}
		if (pcGetDetachedState() == null) {
			return Boolean.FALSE;
		}
		return null;
	}

	private boolean pcisDetachedStateDefinitive() {
		return false;
	}

	@Override
	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	@Override
	public void pcSetDetachedState(Object pcDetachedState) {
		this.pcDetachedState = pcDetachedState;
	}

	// Reads the serializing flag before defaultWriteObject. pcDetachedState and pcStateManager are
	// transient and are not written.
	private void writeObject(ObjectOutputStream stream) throws IOException {
		boolean serializing = pcSerializing();
		stream.defaultWriteObject();
		if (serializing) {
			pcSetDetachedState(null);
		}
	}

	// Marking DESERIALIZED before reading lets pcIsDetached tell a deserialized copy from a newly
	// constructed one.
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		pcSetDetachedState(PersistenceCapable.DESERIALIZED);
		stream.defaultReadObject();
	}

}
