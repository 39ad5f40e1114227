/*
 * Holds one license report snapshot as a JPA entity in LICENSE_TERMS: a report time plus counts of
 * servers, applications, active devices and inactive devices. Named queries fetch the row with the
 * largest id, the row with the most active devices, the newest report time and all rows, and
 * bulk-delete rows older than a cutoff. Public getters and setters go through static pc accessors
 * that, once an OpenJPA StateManager is attached, report each read and write to it so the runtime
 * can load fields and track changes. Managed field indexes 0 to 5 follow the pcFieldNames order
 * and must agree across the field tables, the replace/provide/copy switches and the accessors.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.constants.WlPlatformVersion;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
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
import org.apache.openjpa.util.LongId;

/**
 * This bean is used for generating license reports. 
 * 
 */
@Entity
@Table(name = "LICENSE_TERMS")
@NamedQueries({
    // "Latest" here means the largest generated id, not the newest reportTime. The active-devices
    // query returns several rows when more than one row shares the maximum. The delete takes its
    // cutoff Date as positional parameter 1 and removes only rows strictly older than it.
    @NamedQuery(name = LicenseTerms.QUERY_LATEST_REPORT_ENTRY,
        query="SELECT l FROM LicenseTerms l WHERE l.id IN (SELECT MAX(l.id) FROM LicenseTerms l)"),
    @NamedQuery(name = LicenseTerms.QUERY_HIGHEST_ACTIVE_DEVICES_ENTRY,
        query="SELECT l FROM LicenseTerms l WHERE l.activeDevices IN (SELECT MAX(l.activeDevices) FROM LicenseTerms l)"),
    @NamedQuery(name = LicenseTerms.QUERY_LAST_REPORT_TIME, query = "SELECT MAX(l.reportTime) FROM LicenseTerms l"),
    @NamedQuery(name = LicenseTerms.QUERY_GET_ALL_ENTRIES, query = "SELECT l FROM LicenseTerms l"),
    @NamedQuery(name = LicenseTerms.DELETE_OLDER_LICENSE_TERMS, query = "DELETE FROM LicenseTerms l WHERE l.reportTime < ?1")
    })
public class LicenseTerms implements Serializable, ValidatableEntity, PersistenceCapable {

	private static final long serialVersionUID = -7496159354872227791L;

	/**
	 * query to fetch entries of the table with the maximum id 
	 */
	public static final String QUERY_LATEST_REPORT_ENTRY = "LicenseTerms.getLatestReportEntry";
	
	/**
	 * query to fetch entries of the table with the maximum active devices
	 */
	public static final String QUERY_HIGHEST_ACTIVE_DEVICES_ENTRY = "LicenseTerms.getHighestActiveDevicesEntry";

	/**
	 * Query to get all entries from the LICENSE_TERMS table
	 */
	public static final String QUERY_GET_ALL_ENTRIES = "LicenseTerms.getAllEntries";
	
	/**
	 * Query to get the latest report time, as saved in the DB.
	 */
	public static final String QUERY_LAST_REPORT_TIME = "LicenseTerms.getLastReportTime";

	/**
	 * Query to delete the entries of the LicenseTerms table 
	 * whose report time is older than the given time. 
	 */
	public static final String DELETE_OLDER_LICENSE_TERMS = "LicenseTerms.deleteOlderLicenseTerms";
	
	// Filled by the provider on persist, so it is null on a fresh instance; managed index 2.
	@Id
	@GeneratedValue
	@Column(name = "ID", nullable = false)
	private Long id;

	// Required column; validate() rejects a null value before persisting. Managed index 4, and the
	// only field used by equals, hashCode and toString.
	@Basic(optional = false)
	@Column(name = "REPORT_TIME", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date reportTime;
	
	// The four counts are primitive longs, so an unset count persists as 0, never null. Their
	// managed indexes are serverCount 5, appCount 1, activeDevices 0 and inActiveDevices 3.
	@Basic(optional = false)
	@Column(name = "SERVER_COUNT", nullable = false)
	private long serverCount;
	
	@Basic(optional = false)
	@Column(name = "APP_COUNT", nullable = false)
	private long appCount;
	
	@Basic(optional = false)
	@Column(name = "ACT_DEVICES", nullable = false)
	private long activeDevices;
	
	@Basic(optional = false)
	@Column(name = "INACT_DEVICES", nullable = false)
	private long inActiveDevices;
	
	@Transient
	private String _id;
	
	@Transient
	private String _rev;
	
	// Transient, so it has no column and no managed index. It is set from the platform version
	// singleton at construction, which includes instances made by pcNewInstance and the prototype
	// built in the static block.
	@Transient
	private String wlPlatformVersion = WlPlatformVersion.getInstance().getVersion().toString();
	
	// Transient; always starts as the simple class name "LicenseTerms".
	@Transient
	private String mfpEntityType = LicenseTerms.class.getSimpleName();

	// Constant names in declaration order; getIndexFields builds a new list on each call, giving
	// ["activeDevices", "licenseTerms", "id", "reportTime"].
	public enum IndexFields {
		activeDevices, licenseTerms, id, reportTime;

		public static List<String> getIndexFields() {

			List<String> list = new ArrayList<String>();
			for (IndexFields field : IndexFields.values()) {
				list.add(field.name());
			}
			return list;
		}
	}

	public void setId(Long id) {
		pcSetid(this, id);
	}

	// Unboxes the Long id, so id must be non-null or a NullPointerException is thrown; isIdNull
	// checks the wrapper without unboxing.
	public long getId() {
		return pcGetid(this);
	}

	public boolean isIdNull() {
		return pcGetid(this) == null;
	}

	// With no StateManager attached, the caller's Date object is stored as is, so later changes to
	// that Date also change this entity.
	public void setReportTime(Date date) {
		pcSetreportTime(this, date);
	}

	public Date getReportTime() {
		return pcGetreportTime(this);
	}
	
	// Public names differ from field names (servers/serverCount, applications/appCount,
	// inactiveDevices/inActiveDevices); the pc accessors use the field names.
	public void setServers(long serverCount) {
		pcSetserverCount(this, serverCount);
	}
	
	public long getServers() {
		return pcGetserverCount(this);
	}
	
	public void setApplications(long appCount) {
		pcSetappCount(this, appCount);
	}
	
	public long getApplications() {
		return pcGetappCount(this);
	}
	
	public void setActiveDevices(long activeDevices) {
		pcSetactiveDevices(this, activeDevices);
	}
	
	public long getActiveDevices() {
		return pcGetactiveDevices(this);
	}
	
	public void setInactiveDevices(long inActiveDevices) {
		pcSetinActiveDevices(this, inActiveDevices);
	}
	
	public long getInactiveDevices() {
		return pcGetinActiveDevices(this);
	}
	
	// Plain assignment: the field is transient and unmanaged, so no StateManager is notified.
	public void setWlPlatformVersion(String wlVersion) {
		this.wlPlatformVersion = wlVersion;
	}
	
	/**
	 *
	 * @return the Mobile Platform version
	 */
	public String getWlPlatformVersion() {
		return this.wlPlatformVersion;
	}

	// Requires a non-null reportTime; it calls toString on it directly.
	@Override
	public String toString() {
		return pcGetreportTime(this).toString();
	}

	// Hashes reportTime only, matching equals. A null reportTime gives 31 * 1 + 0 = 31.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((pcGetreportTime(this) == null) ? 0 : pcGetreportTime(this).hashCode());
		return result;
	}

	// Two entries are equal when their report times are equal, whatever their ids or counts. The
	// exact-class check means a subclass instance is never equal to a LicenseTerms.
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final LicenseTerms other = (LicenseTerms) obj;
		// Both sides are read through the accessor, so on managed instances each read is reported
		// to its StateManager.
		if (pcGetreportTime(this) == null) {
			if (pcGetreportTime(other) != null) {
				return false;
			}
		} else if (!pcGetreportTime(this).equals(pcGetreportTime(other))) {
			return false;
		}
		return true;
	}
	
	public static List<String> getIndexFields() {
		return IndexFields.getIndexFields();
	}

	// Only reportTime can be missing: the counts are primitives, and id is assigned on persist.
	public void validate() {
		if (pcGetreportTime(this) == null) {
			throw new IllegalArgumentException("Field 'reportTime' cannot be null");
		}
	}

    // Persistence-capable enhancement members used by the JPA runtime.
    private static int pcInheritedFieldCount;

    // Class caches filled lazily by class$ the first time a ternary below finds them null.
    static Class class$Ljava$lang$Long;

    static Class class$Ljava$util$Date;

    static Class class$Lcom$ralsalor$gadgets$bean$LicenseTerms;

    // Position here is the managed field index: activeDevices 0, appCount 1, id 2, inActiveDevices
    // 3, reportTime 4, serverCount 5. pcFieldTypes and pcFieldFlags are matched position by
    // position, which is why pcFieldTypes has Long third and Date fifth.
    private static String[] pcFieldNames = new String[] {
            "activeDevices", "appCount", "id", "inActiveDevices", "reportTime",
            "serverCount" };

    private static Class[] pcFieldTypes = new Class[] { long.class,
            long.class,
            (class$Ljava$lang$Long != null) ? class$Ljava$lang$Long
                    : (class$Ljava$lang$Long = LicenseTerms
                            .class$("java.lang.Long")), long.class,
            (class$Ljava$util$Date != null) ? class$Ljava$util$Date
                    : (class$Ljava$util$Date = LicenseTerms
                            .class$("java.util.Date")), long.class };

    // One flag byte per managed field in pcFieldNames order; the array length must stay six.
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26

    };

    // Never assigned, so the class registers with no persistent superclass. pcInheritedFieldCount
    // likewise stays 0, so local and absolute field indexes coincide.
    private static Class pcPCSuperclass;

    // Null while the entity is unmanaged; the pc accessors then read and write fields directly. It
    // is transient, so serialization drops it.
    protected transient StateManager pcStateManager;

    static {
        // Runs at class initialisation and registers the field metadata with PCRegistry along with
        // a prototype instance. Building that prototype runs the field initialisers, including the
        // platform version lookup.
        PCRegistry
                .register(
                        (class$Lcom$ralsalor$gadgets$bean$LicenseTerms != null) ? class$Lcom$ralsalor$gadgets$bean$LicenseTerms
                                : (class$Lcom$ralsalor$gadgets$bean$LicenseTerms = LicenseTerms
                                        .class$("com.ralsalor.gadgets.bean.LicenseTerms")),
                        pcFieldNames, pcFieldTypes, pcFieldFlags,
                        pcPCSuperclass, "LicenseTerms", new LicenseTerms());
    }

    // Resets only the six managed fields to their defaults; wlPlatformVersion, mfpEntityType, _id
    // and _rev are left as they are.
    protected void pcClearFields() {
        this.activeDevices = 0L;
        this.appCount = 0L;
        this.id = null;
        this.inActiveDevices = 0L;
        this.reportTime = null;
        this.serverCount = 0L;
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Turns a checked ClassNotFoundException into a NoClassDefFoundError so it can be used inside
    // static initialisers and field expressions.
    static Class class$(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    // Creates a fresh instance, optionally clears it, attaches the given manager and copies the
    // key from obj. obj must be a LongId, or the cast in pcCopyKeyFieldsFromObjectId throws
    // ClassCastException.
    public PersistenceCapable pcNewInstance(StateManager statemanager,
            Object obj, boolean flag) {
        LicenseTerms pcobj = new LicenseTerms();
        if (flag)
            pcobj.pcClearFields();
        pcobj.pcStateManager = statemanager;
        pcobj.pcCopyKeyFieldsFromObjectId(obj);
        return pcobj;
    }

    public PersistenceCapable pcNewInstance(StateManager statemanager,
            boolean flag) {
        LicenseTerms pcobj = new LicenseTerms();
        if (flag)
            pcobj.pcClearFields();
        pcobj.pcStateManager = statemanager;
        return pcobj;
    }

    // Must equal the length of pcFieldNames and the number of cases in each switch.
    protected static int pcGetManagedFieldCount() {
        return 6;
    }

    // Subtracts the inherited count to get the local case and passes the absolute index back to
    // the manager. For example, i = 4 takes case 4 and stores replaceObjectField's result, cast to
    // Date, into reportTime. Any index outside 0 to 5 throws IllegalArgumentException.
    public void pcReplaceField(int i) {
        switch (i -= pcInheritedFieldCount) {
        case 0:
            this.activeDevices = this.pcStateManager.replaceLongField(this, i
                    + pcInheritedFieldCount);
            break;

        case 1:
            this.appCount = this.pcStateManager.replaceLongField(this, i
                    + pcInheritedFieldCount);
            break;

        case 2:
            this.id = (Long) this.pcStateManager.replaceObjectField(this, i
                    + pcInheritedFieldCount);
            break;

        case 3:
            this.inActiveDevices = this.pcStateManager.replaceLongField(this, i
                    + pcInheritedFieldCount);
            break;

        case 4:
            this.reportTime = (Date) this.pcStateManager.replaceObjectField(
                    this, i + pcInheritedFieldCount);
            break;

        case 5:
            this.serverCount = this.pcStateManager.replaceLongField(this, i
                    + pcInheritedFieldCount);
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    // Processes indexes in array order; a bad index throws midway and leaves the earlier
    // replacements applied.
    public void pcReplaceFields(int[] ai) {
        for (int i = 0; i < ai.length; i++)
            pcReplaceField(ai[i]);

    }

    // The reverse of pcReplaceField: it hands the current raw field value to the manager, using
    // the same index mapping and the same exception for unknown indexes.
    public void pcProvideField(int i) {
        switch (i -= pcInheritedFieldCount) {
        case 0:
            this.pcStateManager.providedLongField(this, i
                    + pcInheritedFieldCount, this.activeDevices);
            break;

        case 1:
            this.pcStateManager.providedLongField(this, i
                    + pcInheritedFieldCount, this.appCount);
            break;

        case 2:
            this.pcStateManager.providedObjectField(this, i
                    + pcInheritedFieldCount, this.id);
            break;

        case 3:
            this.pcStateManager.providedLongField(this, i
                    + pcInheritedFieldCount, this.inActiveDevices);
            break;

        case 4:
            this.pcStateManager.providedObjectField(this, i
                    + pcInheritedFieldCount, this.reportTime);
            break;

        case 5:
            this.pcStateManager.providedLongField(this, i
                    + pcInheritedFieldCount, this.serverCount);
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] ai) {
        for (int i = 0; i < ai.length; i++)
            pcProvideField(ai[i]);

    }

    // Copies raw fields and bypasses the accessors. reportTime is copied as a reference, so both
    // instances then share one Date.
    protected void pcCopyField(LicenseTerms pcobj, int i) {
        switch (i -= pcInheritedFieldCount) {
        case 0:
            this.activeDevices = pcobj.activeDevices;
            break;

        case 1:
            this.appCount = pcobj.appCount;
            break;

        case 2:
            this.id = pcobj.id;
            break;

        case 3:
            this.inActiveDevices = pcobj.inActiveDevices;
            break;

        case 4:
            this.reportTime = pcobj.reportTime;
            break;

        case 5:
            this.serverCount = pcobj.serverCount;
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    // Requires both instances to share one non-null manager. The identity check runs first, so two
    // unmanaged instances pass it and then fail with IllegalStateException.
    public void pcCopyFields(Object obj, int[] ai) {
        LicenseTerms pcobj = (LicenseTerms) obj;
        if (pcobj.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < ai.length; i++)
            pcCopyField(pcobj, ai[i]);

    }

    // This and the status queries below return a neutral value (null or false) while unmanaged,
    // and otherwise delegate to the manager.
    public Object pcGetGenericContext() {
        if (this.pcStateManager == null)
            return null;
        else
            return this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        if (this.pcStateManager == null)
            return null;
        else
            return this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if (this.pcStateManager == null)
            return false;
        else
            return this.pcStateManager.isDeleted();
    }

    // Runs RedefinitionHelper.dirtyCheck on the manager before reading isDirty, so the dirty flag
    // is brought up to date first.
    public boolean pcIsDirty() {
        if (this.pcStateManager == null)
            return false;
        else {
            StateManager statemanager = this.pcStateManager;
            RedefinitionHelper.dirtyCheck(statemanager);
            return statemanager.isDirty();
        }
    }

    public boolean pcIsNew() {
        if (this.pcStateManager == null)
            return false;
        else
            return this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (this.pcStateManager == null)
            return false;
        else
            return this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (this.pcStateManager == null)
            return false;
        else
            return this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (this.pcStateManager == null)
            return false;
        else
            return this.pcStateManager.serializing();
    }

    // Silently does nothing on an unmanaged entity.
    public void pcDirty(String s) {
        if (this.pcStateManager == null)
            return;
        else
            this.pcStateManager.dirty(s);
    }

    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    public Object pcGetVersion() {
        if (this.pcStateManager == null)
            return null;
        else
            return this.pcStateManager.getVersion();
    }

    // Synchronized so concurrent swaps do not interleave. An attached manager chooses its own
    // successor through replaceStateManager; only when none is attached is the new one assigned
    // directly.
    public synchronized void pcReplaceStateManager(StateManager statemanager)
            throws SecurityException {
        if (this.pcStateManager != null)
            this.pcStateManager = this.pcStateManager
                    .replaceStateManager(statemanager);
        else
            this.pcStateManager = statemanager;
    }

    // Both overloads always throw InternalException, so no object id can be filled from this
    // entity through them.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldsupplier,
            Object obj) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object obj) {
        throw new InternalException();
    }

    // Reads the long from the LongId and stores it boxed at managed index 2, which is id.
    public void pcCopyKeyFieldsFromObjectId(
            FieldConsumer fieldconsumer, Object obj) {
        LongId o = (LongId) obj;
        fieldconsumer.storeObjectField(2 + pcInheritedFieldCount, new Long(o
                .getId()));
    }

    // Assigns id directly, without notifying any StateManager.
    public void pcCopyKeyFieldsFromObjectId(Object obj) {
        LongId o = (LongId) obj;
        this.id = new Long(o.getId());
    }

    // Builds a LongId for this class by passing obj, cast to String, to LongId's String
    // constructor; a non-String argument throws ClassCastException.
    public Object pcNewObjectIdInstance(Object obj) {
        return ((Object) (new LongId(
                (class$Lcom$ralsalor$gadgets$bean$LicenseTerms != null) ? class$Lcom$ralsalor$gadgets$bean$LicenseTerms
                        : (class$Lcom$ralsalor$gadgets$bean$LicenseTerms = LicenseTerms
                                .class$("com.ralsalor.gadgets.bean.LicenseTerms")),
                (String) obj)));
    }

    // Wraps the current raw id, read without going through the accessor.
    public Object pcNewObjectIdInstance() {
        return (Object) new LongId(
                (class$Lcom$ralsalor$gadgets$bean$LicenseTerms != null) ? class$Lcom$ralsalor$gadgets$bean$LicenseTerms
                        : (class$Lcom$ralsalor$gadgets$bean$LicenseTerms = LicenseTerms
                                .class$("com.ralsalor.gadgets.bean.LicenseTerms")),
                this.id);
    }

    // The pattern shared by every pc getter: unmanaged means a direct read; otherwise
    // accessingField(index) is called first so the runtime can load the field, and the field is
    // then returned.
    private static final long pcGetactiveDevices(LicenseTerms pcobj) {
        if (pcobj.pcStateManager == null)
            return pcobj.activeDevices;
        int i = pcInheritedFieldCount + 0;
        pcobj.pcStateManager.accessingField(i);
        return pcobj.activeDevices;
    }

    // The pattern shared by every pc setter: unmanaged means a direct write. Otherwise the field
    // is not assigned here; the manager receives the instance, the absolute index, and the old and
    // new values.
    private static final void pcSetactiveDevices(LicenseTerms pcobj,
            long activeDevices) {
        if (pcobj.pcStateManager == null)
            pcobj.activeDevices = activeDevices;
        else
            pcobj.pcStateManager.settingLongField(pcobj, pcInheritedFieldCount
                    + 0, pcobj.activeDevices, activeDevices, 0);
    }

    private static final long pcGetappCount(LicenseTerms pcobj) {
        if (pcobj.pcStateManager == null)
            return pcobj.appCount;
        int i = pcInheritedFieldCount + 1;
        pcobj.pcStateManager.accessingField(i);
        return pcobj.appCount;
    }

    private static final void pcSetappCount(LicenseTerms pcobj, long appCount) {
        if (pcobj.pcStateManager == null)
            pcobj.appCount = appCount;
        else
            pcobj.pcStateManager.settingLongField(pcobj, pcInheritedFieldCount
                    + 1, pcobj.appCount, appCount, 0);
    }

    // Returns the wrapper, so it can yield null before the entity is persisted.
    private static final Long pcGetid(LicenseTerms pcobj) {
        if (pcobj.pcStateManager == null)
            return pcobj.id;
        int i = pcInheritedFieldCount + 2;
        pcobj.pcStateManager.accessingField(i);
        return pcobj.id;
    }

    private static final void pcSetid(LicenseTerms pcobj, Long id) {
        if (pcobj.pcStateManager == null)
            pcobj.id = id;
        else
            pcobj.pcStateManager.settingObjectField(pcobj, pcInheritedFieldCount
                    + 2, pcobj.id, id, 0);
    }

    private static final long pcGetinActiveDevices(LicenseTerms pcobj) {
        if (pcobj.pcStateManager == null)
            return pcobj.inActiveDevices;
        int i = pcInheritedFieldCount + 3;
        pcobj.pcStateManager.accessingField(i);
        return pcobj.inActiveDevices;
    }

    private static final void pcSetinActiveDevices(LicenseTerms pcobj,
            long inActiveDevices) {
        if (pcobj.pcStateManager == null)
            pcobj.inActiveDevices = inActiveDevices;
        else
            pcobj.pcStateManager.settingLongField(pcobj, pcInheritedFieldCount
                    + 3, pcobj.inActiveDevices, inActiveDevices, 0);
    }

    // Used by equals, hashCode, toString and validate, so each of them counts as a field access on
    // managed instances.
    private static final Date pcGetreportTime(LicenseTerms pcobj) {
        if (pcobj.pcStateManager == null)
            return pcobj.reportTime;
        int i = pcInheritedFieldCount + 4;
        pcobj.pcStateManager.accessingField(i);
        return pcobj.reportTime;
    }

    private static final void pcSetreportTime(LicenseTerms pcobj, Date reportTime) {
        if (pcobj.pcStateManager == null)
            pcobj.reportTime = reportTime;
        else
            pcobj.pcStateManager.settingObjectField(pcobj, pcInheritedFieldCount
                    + 4, pcobj.reportTime, reportTime, 0);
    }

    private static final long pcGetserverCount(LicenseTerms pcobj) {
        if (pcobj.pcStateManager == null)
            return pcobj.serverCount;
        int i = pcInheritedFieldCount + 5;
        pcobj.pcStateManager.accessingField(i);
        return pcobj.serverCount;
    }

    private static final void pcSetserverCount(LicenseTerms pcobj, long serverCount) {
        if (pcobj.pcStateManager == null)
            pcobj.serverCount = serverCount;
        else
            pcobj.pcStateManager.settingLongField(pcobj, pcInheritedFieldCount
                    + 5, pcobj.serverCount, serverCount, 0);
    }

    // Checks run in order: an attached manager decides; otherwise a detached state other than
    // DESERIALIZED means detached; otherwise a non-null id means detached; anything else gives
    // null (unknown). For example, a deserialized copy with id 7 fails the second check and
    // returns TRUE at the id check, while a new LicenseTerms() with no id returns null.
    public Boolean pcIsDetached() {
        if (pcStateManager != null)
            if (pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        if (pcGetDetachedState() != null
                && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        if (id != null)
            return Boolean.TRUE;
        if (!pcisDetachedStateDefinitive())
            return null;
        if (pcGetDetachedState() == null)
            return Boolean.FALSE;
        else
            return null;
    }

    // Returns false, so pcIsDetached answers null whenever neither the detached state nor id
    // settles the question.
    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object obj) {
        pcDetachedState = obj;
    }

    // Transient, so it is never written by writeObject; readObject sets it instead.
    private transient Object pcDetachedState;

    // Reads pcSerializing before writing, while the manager is still reachable. If that flag was
    // true, the detached state is cleared after the default fields are written.
    private void writeObject(ObjectOutputStream objectoutputstream)
            throws IOException {
        boolean flag = pcSerializing();
        objectoutputstream.defaultWriteObject();
        if (flag)
            pcSetDetachedState(null);
    }

    // Marks the instance DESERIALIZED before reading fields, so pcIsDetached on the copy skips the
    // detached-state check and relies on id.
    private void readObject(ObjectInputStream objectinputstream)
            throws IOException, ClassNotFoundException {
        pcSetDetachedState(PersistenceCapable.DESERIALIZED);
        objectinputstream.defaultReadObject();
    }
}
