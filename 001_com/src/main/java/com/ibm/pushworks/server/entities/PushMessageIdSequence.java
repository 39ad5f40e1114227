/*
 * Stores one string value, msgIdSequence, in PUSH_MESSAGE_SEQUENCE_TABLE under a primary key that
 * starts as the fixed string PUSH_MESSAGEID_SEQUENCE for every instance the constructor builds.
 * The class also meets OpenJPA's PersistenceCapable contract. Public accessors go through static
 * pcGet/pcSet helpers that read or write the field directly when no state manager is attached, and
 * otherwise report the access to the inherited pcStateManager. The state manager addresses fields
 * by absolute number: this class's fields follow the superclass's, and lower numbers are handed to
 * PushResource. The static block registers the field metadata with PCRegistry when the class
 * loads.
 */
package com.ibm.pushworks.server.entities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.StringId;

@Entity
@Table(name = "PUSH_MESSAGE_SEQUENCE_TABLE", uniqueConstraints = @UniqueConstraint(columnNames = { "MSG_SEQUENCE_ID" }))
@NamedQueries({
})
public class PushMessageIdSequence extends PushResource implements PersistenceCapable {
	
	private static final long serialVersionUID = 1L;
	
	// Serves as the default primary key, the document id passed to setDocId, and the alias
	// registered with PCRegistry.
	public final static String PUSH_MESSAGEID_SEQUENCE = "PushMessageIdSequence";   // NOSONAR
	
	// Because of this initializer, each new instance points at the same row unless a state manager
	// or object id later replaces the key.
	@Id
	@Column(name = "ID", nullable = false)
	private String id = PUSH_MESSAGEID_SEQUENCE;
	
	// Declared as a NOT NULL column, so a row written with a null value here conflicts with the
	// schema.
	@Column(name = "MSG_SEQUENCE_ID", nullable = false)
	private String msgIdSequence;
	
	@Override
	public void setId(Long id) {
		throw new RuntimeException();
	}
	
	@Override
	public Long getId() {
		throw new RuntimeException();
	}
	
	// Routing through pcGetmsgIdSequence lets an attached state manager load the field before it
	// is returned.
	public String getMsgIdSequence() {
		return pcGetmsgIdSequence(this);
	}
	
	// Routing through pcSetmsgIdSequence gives an attached state manager both the old and the new
	// value, instead of writing the field silently.
	public void setMsgIdSequence(String msgIdSequence) {
		pcSetmsgIdSequence(this, msgIdSequence);
	}
	
	public PushMessageIdSequence() {
		super();
		// Field initializers run right after super() returns, so id already holds
		// PUSH_MESSAGEID_SEQUENCE when it is passed to setDocId here.
		setDocId(id);
	}
	
	private final String mfpEntityType = "PushMessageSequence";
    /* ----------------------------------------------------------------
	 * Static declarations.
	 * ---------------------------------------------------------------- */
    static private int pcInheritedFieldCount = PushResource.pcGetManagedFieldCount();
    static private String[] pcFieldNames;
    static private Class[] pcFieldTypes;
    static private byte[] pcFieldFlags;
    static private Class pcPCSuperclass;
    static Class pushMessageIdSequenceClass;
    
    
    static {
        // The order of these arrays must match the relative indexes 0 (id) and 1 (msgIdSequence)
        // used in every switch below.
        pcFieldNames = new String[] { "id", "msgIdSequence" };
        pcFieldTypes = new Class[] { java.lang.String.class, java.lang.String.class };
        pcFieldFlags = new byte[] { 26, 26 };

        // Specify superclass.
        pcPCSuperclass = PushResource.class;

        // Register this type and instance.
        PCRegistry.register(PushMessageIdSequence.class, pcFieldNames,
            pcFieldTypes, pcFieldFlags, pcPCSuperclass, PUSH_MESSAGEID_SEQUENCE,
            new PushMessageIdSequence());
    }

    /**
     * Return enhancement contract version this type was
     * built with.
     */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /* ----------------------------------------------------------------
     * Unique PersistenceCapable methods.
     * ---------------------------------------------------------------- */

    /**
     * Proxy a Class.forName.
     */
    static Class classForName(String className) {
      Class clazz = null;
      try {
          // Turns the checked ClassNotFoundException into an error, so the pcNewObjectIdInstance
          // callers need no throws clause.
          clazz = Class.forName(className);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
      return clazz;
    }

    /**
     * Clear all persistent fields, including super-class fields,
     * resetting them to their Java language default values.
     */
    protected void pcClearFields() {
        // Superclass fields are cleared first. id is nulled as well, so the constant set by the
        // constructor does not survive a clear.
        super.pcClearFields();

        this.id = null;
        this.msgIdSequence = null;
    }

    /**
     * Return a new instance of this PersistenceCapable using the
     * specified StateManager and the id from the specified ObjectId.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object id,
                                            boolean clear) {
        // The constructor sets id to the constant. The optional clear nulls it, and the key copy
        // below then overwrites it with the object id's value.
        PushMessageIdSequence result = new PushMessageIdSequence();

        if (clear) {
            result.pcClearFields();
        }

        result.pcStateManager = sm;
        // The id must be a StringId; any other type fails with ClassCastException inside
        // pcCopyKeyFieldsFromObjectId.
        result.pcCopyKeyFieldsFromObjectId(id);
        return result;
    }

    /**
     * Return a new instance of this PersistenceCapable using the
     * specified state manager.
     */
    public PersistenceCapable pcNewInstance(StateManager sm,
        boolean clear) {
        PushMessageIdSequence result = new PushMessageIdSequence();

        if (clear) {
            result.pcClearFields();
        }

        result.pcStateManager = sm;
        return result;
    }

    /**
     * Return total number of fields in this type, inclusive of
     * super-classes.
     */
    protected static int pcGetManagedFieldCount() {
        // The 2 counts id and msgIdSequence; the superclass count is added so the total covers the
        // whole hierarchy.
        return 2 +
            PushResource.pcGetManagedFieldCount();
    }

    /**
     * Replace a single field using this PersistenceCapable's
     * StateManager.
     */
    public void pcReplaceField(int index) {
        // For example, index pcInheritedFieldCount + 1 gives relativeIndex 1 and reloads
        // msgIdSequence. Negative values belong to PushResource.
        int relativeIndex = index - pcInheritedFieldCount;

        if (relativeIndex < 0) {
            super.pcReplaceField(index);

            return;
        }

        switch (relativeIndex) {
        case 0:
            // The state manager supplies the new value and it is stored directly, without calling
            // pcSetid.
            this.id = (String) pcStateManager.replaceStringField(this,
                    index);

            break;

        case 1:
            this.msgIdSequence = (String) pcStateManager.replaceStringField(this,
                    index);

            break;

        default:
            // A field number past this class's two fields is rejected.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Replace fields using this PersistenceCapable's StateManager.
     */
    public void pcReplaceFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; i++) {
            pcReplaceField(fieldNumbers[i]);
        }
    }

    /**
     * Provide a single field using this PersistenceCapable's
     * StateManager.
     */
    public void pcProvideField(int index) {
        int relativeIndex = index - pcInheritedFieldCount;

        if (relativeIndex < 0) {
            super.pcProvideField(index);

            return;
        }

        switch (relativeIndex) {
        case 0:
            // Hands the current raw value to the state manager without triggering accessingField.
            pcStateManager.providedStringField(this, index, this.id);

            break;

        case 1:
            pcStateManager.providedStringField(this, index, this.msgIdSequence);

            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Provide fields using this PersistenceCapable's StateManager.
     */
    public void pcProvideFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; i++) {
            pcProvideField(fieldNumbers[i]);
        }
    }

    /**
     * Copy a single field using the specified PersistenceCapable.
     */
    protected void pcCopyField(PushMessageIdSequence sv, int index) {
        // Copies the raw field values from sv, with no state manager notification; numbering
        // follows pcReplaceField.
        int relativeIndex = index - pcInheritedFieldCount;

        if (relativeIndex < 0) {
            super.pcCopyField(sv, index);

            return;
        }

        switch (relativeIndex) {
        case 0:
            this.id = sv.id;

            break;

        case 1:
            this.msgIdSequence = sv.msgIdSequence;

            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Copy fields using the specified PersistenceCapable.
     */
    public void pcCopyFields(Object fromObject, int[] fieldNumbers) {
        PushMessageIdSequence sv = (PushMessageIdSequence) fromObject;

        // Both instances must share one state manager, and that manager must be non-null, or
        // nothing is copied.
        if (sv.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }

        if (pcStateManager == null) {
            throw new IllegalStateException();
        }

        for (int i = 0; i < fieldNumbers.length; i++) {
            pcCopyField(sv, fieldNumbers[i]);
        }
    }

    /**
     * Not supported for this type; always throws InternalException.
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        throw new InternalException();
    }

    /**
     * Not supported for this type; always throws InternalException.
     */
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    /**
     * Copy key fields from the specified ObjectId instance to this
     * instance, using the specified FieldConsumer.
     */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        super.pcCopyKeyFieldsFromObjectId(fc, oid);

        // A non-StringId object id fails here with ClassCastException.
        StringId o = (StringId) oid;

        // Passes the key through the consumer at field number pcInheritedFieldCount instead of
        // assigning this.id.
        fc.storeStringField(0 + pcInheritedFieldCount, o.getId());
    }

    /**
     * Copy key fields from the specified ObjectId instance to this
     * instance.
     */
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        super.pcCopyKeyFieldsFromObjectId(oid);

        StringId o = (StringId) oid;

        this.id = o.getId();
    }

    /**
     * Return a new instance of the Object id class for this type,
     * initialized with the specified key value.
     */
    public Object pcNewObjectIdInstance(Object o) {
        // The first call resolves the class by name and caches it in pushMessageIdSequenceClass;
        // later calls reuse the cached class.
        return new StringId(((pushMessageIdSequenceClass != null)
                ? pushMessageIdSequenceClass
                : (pushMessageIdSequenceClass = classForName(
                        "com.ibm.pushworks.server.entities.PushMessageIdSequence"))),
            (String) o);
    }

    /**
     * Return a new instance of the Object id class for this type,
     * initialized with the key fields from this instance.
     */
    public Object pcNewObjectIdInstance() {
        // Builds the id from the current id field, which may be null after pcClearFields.
        return new StringId(((pushMessageIdSequenceClass != null)
                ? pushMessageIdSequenceClass
                : (pushMessageIdSequenceClass = classForName(
                        "com.ibm.pushworks.server.entities.PushMessageIdSequence"))),
            this.id);
    }

    /* ----------------------------------------------------------------
     * Field accessors.
     * ---------------------------------------------------------------- */
    private static final String pcGetid(PushMessageIdSequence _this) {
        // With no state manager (a new or unmanaged instance), the field is read directly.
        if (_this.pcStateManager == null) {
            return _this.id;
        }

        int idx = 0 + pcInheritedFieldCount;
        // Tells the state manager the field is about to be read, so it can load the value first.
        _this.pcStateManager.accessingField(idx);

        return _this.id;
    }

    private static final void pcSetid(PushMessageIdSequence _this,
        String val) {
        if (_this.pcStateManager == null) {
            _this.id = val;

            return;
        }

        // When managed, the field is not assigned here. The state manager receives the old and new
        // values and decides how the field is updated.
        _this.pcStateManager.settingStringField(_this, 0 +
            pcInheritedFieldCount, _this.id, val, 0);
    }

    private static final String pcGetmsgIdSequence(PushMessageIdSequence _this) {
        if (_this.pcStateManager == null) {
            return _this.msgIdSequence;
        }

        int idx = 1 + pcInheritedFieldCount;
        _this.pcStateManager.accessingField(idx);

        return _this.msgIdSequence;
    }

    private static final void pcSetmsgIdSequence(PushMessageIdSequence _this,
        String val) {
        if (_this.pcStateManager == null) {
            _this.msgIdSequence = val;

            return;
        }

        // Field number 1 + pcInheritedFieldCount must match case 1 in pcReplaceField and
        // pcProvideField.
        _this.pcStateManager.settingStringField(_this, 1 +
            pcInheritedFieldCount, _this.msgIdSequence, val, 0);
    }

    /* ----------------------------------------------------------------
     * Custom serialization methods.
     * ---------------------------------------------------------------- */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // pcSerializing is checked before the default write. If it returns true, the detached
        // state is cleared once the fields are written.
        boolean serializing = pcSerializing();
        out.defaultWriteObject();

        if (serializing) {
            pcSetDetachedState(null);
        }
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        // The instance is marked DESERIALIZED before its fields are restored from the stream.
        pcSetDetachedState(PersistenceCapable.DESERIALIZED);
        in.defaultReadObject();
    }
}
