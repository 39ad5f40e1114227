/*
 * Maps a push tag, a named and described label belonging to one PushApplication, onto table
 * PUSH_TAGS, and declares JPQL queries that select tags by application name. Every property access
 * goes through static pc* helpers. These touch the field directly when no OpenJPA StateManager is
 * attached; otherwise they report each read or write to the manager so it can load and track
 * state. The manager reads and writes fields by absolute index through pcProvideField and
 * pcReplaceField, and indexes below pcInheritedFieldCount are passed to PushResource. The static
 * initializer registers field metadata with PCRegistry when the class loads, and identity is a
 * LongId built from id.
 */
package com.ibm.pushworks.server.entities;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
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
 * The unique constraint lets the same tag name appear in different applications but rejects a
 * second tag with the same NAME and APPLICATION_ID.
 */
@Entity
@Table(name = "PUSH_TAGS", uniqueConstraints = @UniqueConstraint(columnNames = {
		"NAME", "APPLICATION_ID" }))
@NamedQueries({
		// All three queries bind :application_name and match it against the related application's
		// name, not its id. The by-name query also binds :name, and the count query returns
		// COUNT(t.id) for one application.
		@NamedQuery(name = PushTag.QUERY_GET_ALL_TAGS, query = PushTag.QUERY_GET_ALL_TAGS_SQL),
		@NamedQuery(name = PushTag.QUERY_GET_TAGS_COUNT_BY_APPIDS, query = "SELECT COUNT(t.id) FROM PushTag t WHERE t.application.name = :application_name"),
		@NamedQuery(name = PushTag.QUERY_GET_BY_NAME, query = "SELECT t FROM PushTag t WHERE t.application.name = :application_name AND t.name = :name") })
public class PushTag extends PushResource implements PersistenceCapable {
	private static final long serialVersionUID = 412149903150380942L;
	public static final String QUERY_GET_ALL_TAGS = "Tag.getAll";
	public static final String QUERY_GET_BY_NAME = "Tag.getByName";
	public static final String QUERY_GET_ALL_TAGS_SQL = "SELECT t FROM PushTag t WHERE t.application.name = :application_name";
	// The filter form ends in " AND ", so callers must append a condition on alias t; using it
	// unchanged yields an incomplete query.
	public static final String QUERY_GET_ALL_TAGS_SQL_FILTER = QUERY_GET_ALL_TAGS_SQL
			+ " AND ";

	public static final String QUERY_GET_TAGS_COUNT_BY_APPIDS = "Tag.getCountOfDeviceByAppId";

	@Id
	@GeneratedValue
	@Column(name = "ID", nullable = false)
	private Long id;

	// Persist, merge and refresh cascade to the application, but remove does not, so deleting a
	// tag leaves its application in place.
	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE,
			CascadeType.REFRESH })
	@JoinColumn(name = "APPLICATION_ID")
	private PushApplication application;

	@Column(name = "NAME", length = 254)
	private String name;

	@Column(name = "DESCRIPTION", length = 254)
	private String description;

	// mfpEntityType is not one of the four names in pcFieldNames, so no StateManager hook covers
	// it.
	private final String mfpEntityType = "PushTag";

	// Each public accessor delegates to a pc* helper so a managed instance notifies its
	// StateManager instead of touching the field silently.
	public String getDescription() {
		return pcGetdescription(this);
	}

	public void setDescription(String description) {
		pcSetdescription(this, description);
	}

	public String getName() {
		return pcGetname(this);
	}

	public void setName(String name) {
		pcSetname(this, name);
	}

	public void setApplication(PushApplication application) {
		pcSetapplication(this, application);
	}

	public PushApplication getApplication() {
		return pcGetapplication(this);
	}

	@Override
	public String toString() {
		// On a managed instance each read here goes through the StateManager and may trigger
		// loading of unloaded fields.
		return String
				.format("Tag [description=%s, name=%s, createdTimestamp=%s, lastUpdatedTimestamp=%s, createdMode=%s]",
						pcGetdescription(this), getName(), getCreatedTime(),
						getLastUpdatedTime(), getCreatedMode());
	}

	// Getters and setters
	@Override
	public Long getId() {
		return pcGetid(this);
	}

	@Override
	public void setId(Long id) {
		pcSetid(this, id);
	}
	
	// Reports contract version 2 to the OpenJPA runtime.
	public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Resolves a class by name and turns the checked ClassNotFoundException into
    // NoClassDefFoundError so it can run inside field initialisers and the static block.
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Clears the superclass fields first, then nulls all four of this class's managed fields.
    protected void pcClearFields() {
        super.pcClearFields();
        application = null;
        description = null;
        id = null;
        name = null;
    }

    // Builds a blank instance owned by sm and fills id from oid; oid must be a LongId, or the cast
    // in pcCopyKeyFieldsFromObjectId throws ClassCastException.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
                                            boolean clear) {
        PushTag result = new PushTag();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        PushTag result = new PushTag();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    // Four own fields plus however many PushResource manages, which gives the size of the whole
    // field table.
    protected static int pcGetManagedFieldCount() {
        return 4 + PushResource.pcGetManagedFieldCount();
    }

    // Absolute indexes map to local ones by subtracting pcInheritedFieldCount. For example, if
    // PushResource manages 5 fields, index 8 gives i = 3 and name is replaced, while index 4 gives
    // i = -1 and goes to the superclass.
    public void pcReplaceField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch (i) {
            case 0:
                this.application = (com.ibm.pushworks.server.entities.PushApplication) pcStateManager.replaceObjectField(
                    this, index);
                return;

            case 1:
                this.description = (java.lang.String) pcStateManager.replaceStringField(
                    this, index);
                return;

            case 2:
                this.id = (java.lang.Long) pcStateManager.replaceObjectField(this,
                    index);
                return;

            case 3:
                this.name = (java.lang.String) pcStateManager.replaceStringField(this,
                    index);
                return;

        }
        // Local indexes above 3 match no field and are rejected.
        throw new IllegalArgumentException();
    }

    // Replaces fields in the order given; an index that is out of range stops the loop partway
    // with IllegalArgumentException.
    public void pcReplaceFields(int[] setfields) {
        for (int i = 0; i < setfields.length; i++) {
            pcReplaceField(setfields[i]);
        }
    }

    // Hands the current raw field value to the manager, using the same index mapping as
    // pcReplaceField.
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (i) {
            case 0:
                pcStateManager.providedObjectField(this, index, this.application);
                return;

            case 1:
                pcStateManager.providedStringField(this, index, this.description);
                return;

            case 2:
                pcStateManager.providedObjectField(this, index, this.id);
                return;

            case 3:
                pcStateManager.providedStringField(this, index, this.name);
                return;

        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int setfields[]) {
        for (int i = 0; i < setfields.length; i++) {
            pcProvideField(setfields[i]);
        }
    }

    // Copies raw values from other without notifying any StateManager; callers reach it through
    // pcCopyFields.
    protected void pcCopyField(PushTag other, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(other, index);
            return;
        }
        switch (i) {
            case 0:
                this.application = other.application;
                return;

            case 1:
                this.description = other.description;
                return;

            case 2:
                this.id = other.id;
                return;

            case 3:
                this.name = other.name;
                return;

        }
        throw new IllegalArgumentException();
    }

    // Both instances must share one non-null manager. A mismatch throws IllegalArgumentException
    // first; two unmanaged instances pass that check and then fail with IllegalStateException.
    public void pcCopyFields(Object source, int setfields[]) {
        PushTag other = (PushTag) source;
        if (other.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < setfields.length; i++) {
            pcCopyField(other, setfields[i]);
        }
    }

    // Both overloads that copy keys into an existing id always throw InternalException.
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier sm, Object oid) {
        throw new InternalException();
    }

    // Slot 2 + pcInheritedFieldCount is id, the third name in pcFieldNames, so the consumer
    // receives the LongId value as a Long.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer sm, Object oid) {
        super.pcCopyKeyFieldsFromObjectId(sm, oid);
        LongId oid2 = (LongId) oid;
        sm.storeObjectField(2 + pcInheritedFieldCount, new Long(oid2.getId()));
    }

    // Assigns id directly with no manager notification, which is what pcNewInstance relies on when
    // it copies the key just after attaching the manager.
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        super.pcCopyKeyFieldsFromObjectId(oid);
        LongId oid2 = (LongId) oid;
        this.id = new Long(oid2.getId());
    }

    // Builds a LongId for this class from the string form of an id.
    public Object pcNewObjectIdInstance(Object oid) {
        return new LongId((class$com$ibm$pushworks$server$entities$PushTag != null ? class$com$ibm$pushworks$server$entities$PushTag
            : (class$com$ibm$pushworks$server$entities$PushTag = class$("com.ibm.pushworks.server.entities.PushTag"))),
            (java.lang.String) oid);
    }

    // Builds a LongId from the current id field; the cached class object is resolved on first use.
    public Object pcNewObjectIdInstance() {
        return new LongId((class$com$ibm$pushworks$server$entities$PushTag != null ? class$com$ibm$pushworks$server$entities$PushTag
            : (class$com$ibm$pushworks$server$entities$PushTag = class$("com.ibm.pushworks.server.entities.PushTag"))),
            this.id);
    }

    // Getter pattern: with no manager the field is returned as is; otherwise accessingField runs
    // first so the manager can load the value before it is read.
    private static final PushApplication pcGetapplication(PushTag inst) {
        if (inst.pcStateManager == null) {
            return inst.application;
        }
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return inst.application;
    }

    // Setter pattern: with a manager the field is not assigned here; the manager receives the
    // absolute index and both the old and new values.
    private static final void pcSetapplication(PushTag inst,
                                               PushApplication val) {
        if (inst.pcStateManager == null) {
            inst.application = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 0,
            inst.application, val, 0);
    }

    private static final java.lang.String pcGetdescription(PushTag inst) {
        if (inst.pcStateManager == null) {
            return inst.description;
        }
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return inst.description;
    }

    private static final void pcSetdescription(PushTag inst,
                                                java.lang.String val) {
        if (inst.pcStateManager == null) {
            inst.description = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 1,
            inst.description, val, 0);
    }

    // Local index 2 matches the position of "id" in pcFieldNames; these offsets must stay aligned
    // with that array.
    private static final java.lang.Long pcGetid(PushTag inst) {
        if (inst.pcStateManager == null) {
            return inst.id;
        }
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return inst.id;
    }

    private static final void pcSetid(PushTag inst, java.lang.Long val) {
        if (inst.pcStateManager == null) {
            inst.id = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 2,
            inst.id, val, 0);
    }

    private static final java.lang.String pcGetname(PushTag inst) {
        if (inst.pcStateManager == null) {
            return inst.name;
        }
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return inst.name;
    }

    private static final void pcSetname(PushTag inst, java.lang.String val) {
        if (inst.pcStateManager == null) {
            inst.name = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 3,
            inst.name, val, 0);
    }

    // pcSerializing is sampled before the default write, and the detached state is cleared only
    // after the fields have been written, and only when that call returned true.
    private void writeObject(java.io.ObjectOutputStream s)
    		throws java.io.IOException {
        boolean serializing = pcSerializing();
        s.defaultWriteObject();
        if (serializing) {
            pcSetDetachedState(null);
        }
    }

    private void readObject(java.io.ObjectInputStream s)
    		throws java.io.IOException, java.lang.ClassNotFoundException {
        // The instance is marked DESERIALIZED before its fields are read back.
        pcSetDetachedState(org.apache.openjpa.enhance.PersistenceCapable.DESERIALIZED);
        s.defaultReadObject();
    }

    // Lazily filled caches of Class objects, each resolved once through class$.
    static Class class$com$ibm$pushworks$server$entities$PushResource;
    static Class class$com$ibm$pushworks$server$entities$PushApplication;
    static Class class$java$lang$String;
    static Class class$java$lang$Long;
    static Class class$com$ibm$pushworks$server$entities$PushTag;

    static {
        // The inherited count has to be set before anything else, because every index offset above
        // depends on it.
        PushTag.pcInheritedFieldCount = PushResource.pcGetManagedFieldCount();
        // The order of these names fixes local indexes 0 to 3 for application, description, id and
        // name, and the types array follows the same order.
        PushTag.pcFieldNames = (new String[] { "application", "description",
                "id", "name" });
        PushTag.pcFieldTypes = (new Class[] {
                (class$com$ibm$pushworks$server$entities$PushApplication != null ? class$com$ibm$pushworks$server$entities$PushApplication
                    : (class$com$ibm$pushworks$server$entities$PushApplication = class$("com.ibm.pushworks.server.entities.PushApplication"))),
                (class$java$lang$String != null ? class$java$lang$String
                    : (class$java$lang$String = class$("java.lang.String"))),
                (class$java$lang$Long != null ? class$java$lang$Long
                    : (class$java$lang$Long = class$("java.lang.Long"))),
                (class$java$lang$String != null ? class$java$lang$String
                    : (class$java$lang$String = class$("java.lang.String"))) });
        PushTag.pcFieldFlags = (new byte[] { 26, 26, 26, 26 });
        // Registers this class with its metadata, its persistent superclass and a prototype
        // instance, which the runtime can use to reach pcNewInstance.
        PCRegistry.register((class$com$ibm$pushworks$server$entities$PushTag != null ? class$com$ibm$pushworks$server$entities$PushTag
            : (class$com$ibm$pushworks$server$entities$PushTag = class$("com.ibm.pushworks.server.entities.PushTag"))),
            PushTag.pcFieldNames, PushTag.pcFieldTypes, PushTag.pcFieldFlags,
            PushTag.pcPCSuperclass = (class$com$ibm$pushworks$server$entities$PushResource != null ? class$com$ibm$pushworks$server$entities$PushResource
                : (class$com$ibm$pushworks$server$entities$PushResource = class$("com.ibm.pushworks.server.entities.PushResource"))),
            "PushTag", new PushTag());
    }

    private static int pcInheritedFieldCount;
    private static String pcFieldNames[];
    private static Class pcFieldTypes[];
    private static byte pcFieldFlags[];
    private static Class pcPCSuperclass;

}
