/*
 * Maps one row of the ATTRIBUTE_STORE table, keyed by the tenant, consumer and client id triple,
 * holding a serialized attribute blob and an expiry time. The JSON constructor fills a new
 * instance from a document whose base64 payload is decoded into the blob. The three named queries
 * look a row up or delete it by that same triple, or purge rows whose expiry has passed. Every
 * public getter and setter of a persistent field goes through a static pc accessor that consults
 * the OpenJPA StateManager when one is attached. The remaining pc methods implement the
 * PersistenceCapable contract by field index, 0 to 4 in pcFieldNames order, and must stay in step
 * with that array.
 */
package com.ralsalor.core.attrstore.db;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.codec.binary.Base64;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.Reflection;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.ObjectId;

/**
 * AttributeStore Entity class.
 * 
 */

@Entity
@IdClass(value=com.ralsalor.core.attrstore.db.AttributeStoreEntityId.class)

@Table(
    name="ATTRIBUTE_STORE"
)

@NamedQueries(
    {
        // The queries bind positional parameters in the order tenant, consumer, client, matching
        // the constructor's argument order. The stale delete uses a strict less-than: with ?1 =
        // 1000, a row expiring at 999 is removed and one expiring at 1000 stays.
        @NamedQuery(
            name=AttributeStoreEntity.QUERY_GET_BY_TENANT_CONSUMER_CLIENT,
            query="SELECT a FROM AttributeStoreEntity a WHERE a.tenantId = ?1 AND a.consumerId = ?2 AND a.clientId = ?3"
        ),
        @NamedQuery(
            name=AttributeStoreEntity.QUERY_DELETE_WHERE_STALE,
            query="DELETE FROM AttributeStoreEntity a " + "WHERE a.expirationTime < ?1"
        ),
        @NamedQuery(
            name=AttributeStoreEntity.QUERY_DELETE_BY_TENANT_CONSUMER_CLIENT,
            query="DELETE FROM AttributeStoreEntity a WHERE a.tenantId = ?1 AND a.consumerId = ?2 AND a.clientId = ?3"
        )
    }
)
public class AttributeStoreEntity implements PersistenceCapable {

    // #############################
    // attributes
    // #############################

    public static final String QUERY_GET_BY_TENANT_CONSUMER_CLIENT = "AttributeStoreEntity.getByTenantConsumerClient";
    public static final String QUERY_DELETE_WHERE_STALE = "AttributeStoreEntity.deleteWhereExpired";
    public static final String QUERY_DELETE_BY_TENANT_CONSUMER_CLIENT = "AttributeStoreEntity.deleteByTenantConsumerClient";

    // Used both as the logger name and as the source class passed to entering, exiting and logp.
    private static final String CN = AttributeStoreEntity.class.getName();
    private static final Logger logger = Logger.getLogger(CN);

    // @Transient fields are not mapped to columns, so JPA neither loads nor stores them; they
    // exist only on the Java object.
    @Transient
    private String _id;
    @Transient
    private String _rev;

    // Starts empty, but the JSON constructor overwrites it with the wl-version value, which is
    // null when that key is absent.
    @Transient
    private String wlPlatformVersion = "";

    // Holds the simple class name, AttributeStoreEntity, for each instance.
    @Transient
    private String mfpEntityType = AttributeStoreEntity.class.getSimpleName();

    // Each constant's toString yields the Java field name of the matching persistent attribute,
    // not its column name: CONSUMER_ID prints consumerId. Renaming an entity field means updating
    // the string here as well.
    public static enum IndexFields {
        CONSUMER_ID("consumerId"), TENANT_ID("tenantId"), EXPIRATION_TIME("expirationTime");

        private String fieldName;

        IndexFields(String fieldName) {
            this.fieldName = fieldName;
        }

        public String toString() {
            return fieldName;
        }
    }
    
    // Builds a fresh list on each call, in enum declaration order, giving [consumerId, tenantId,
    // expirationTime]. A caller may modify it without affecting later calls.
    public static List<String> getIndexFields() {
        List<String> list = new ArrayList<String>();
        for(IndexFields e : IndexFields.values()) {
            list.add(e.toString());
        }
        return list;
    }
    
    // clientId, consumerId and tenantId together form the composite key described by
    // AttributeStoreEntityId. The key-copy methods below move exactly these three fields, at
    // indices 1, 2 and 4, between the entity and that id.
    @Id
    @Basic(optional=false)
    @Column(name="CLIENT_ID", nullable=false)
    private String clientId;

    @Id
    @Basic(optional=false)
    @Column(name="CONSUMER_ID", nullable=false)
    private String consumerId;

    @Id
    @Basic(optional=false)
    @Column(name="TENANT_ID", nullable=false)
    private String tenantId;

    // Stored as a large object; the JSON constructor fills it with the decoded bytes of the base64
    // AttributeStore value, not with the base64 text.
    @Basic(optional=false)
    @Column(name="ATTRIBUTES", nullable=true, length=1000000)
    @Lob
    private byte[] attributeStore = null;

    // Primitive long, so an instance built with the no-arg constructor has expiry 0, and any
    // positive threshold passed to the stale delete removes its row.
    @Basic(optional=false)
    @Column(name="EXPIRATION_TIME", nullable=false)
    private long expirationTime;

    // #############################
    // constructors
    // #############################

    public AttributeStoreEntity() {};

    // A parse IOException is rethrown as IllegalArgumentException. The expiration value is cast to
    // Long and then unboxed by setExpiration, so a missing key throws NullPointerException and a
    // non-Long value throws ClassCastException.
    public AttributeStoreEntity(String tenantId, String consumerId, String clientId, String attrStore_JSON) {
        final String MN = "AttributeStoreEntity";
        logger.entering(CN, MN, new Object[]{tenantId, consumerId, clientId, attrStore_JSON});

        // No state manager is attached yet, so these setters are plain field assignments with no
        // tracking.
        this.setClientId(clientId);
        this.setConsumerId(consumerId);
        this.setTenantId(tenantId);
        JSONObject attrStoreObject = null;
        try {
            attrStoreObject = (JSONObject) JSONObject.parse(attrStore_JSON);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }

        // When this level is enabled, the base64 payload is decoded once for logging and again
        // below.
        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.INFO, CN,MN, "AttributeStore json string: " + attrStoreObject.toString());
            logger.logp(Level.INFO, CN, MN, "AttributeStore string: " + Base64.decodeBase64((String) attrStoreObject.get("AttributeStore")));
        }

        this.setSerializedAttributeStore(Base64.decodeBase64((String) attrStoreObject.get("AttributeStore")));
        this.setExpiration((Long) attrStoreObject.get("expiration"));
        this.setWlPlatformVersion((String) attrStoreObject.get("wl-version"));
        logger.exiting(CN, MN);
    }

    // #############################
    // methods
    // #############################

    public byte[] getSerializedAttributeStore() {
        // Reads through pcGetattributeStore, so a managed instance reports the access to its state
        // manager before the array is returned.
        return pcGetattributeStore(this);
    }

    public void setSerializedAttributeStore(byte[] attributeStore) {
        // In the managed case the field is not assigned directly; the change is handed to the
        // state manager.
        pcSetattributeStore(this, attributeStore);
    }

    // Reads and writes expirationTime, field index 3, through the tracking accessors.
    public long getExpiration() {
        return pcGetexpirationTime(this);
    }

    public void setExpiration(long expirationTime) {
        pcSetexpirationTime(this, expirationTime);
    }

    // The three key getters and setters follow the same accessor pattern, at indices 1, 2 and 4.
    public String getClientId() {
        return pcGetclientId(this);
    }

    public void setClientId(String clientId) {
        pcSetclientId(this, clientId);
    }

    public String getConsumerId() {
        return pcGetconsumerId(this);
    }

    public void setConsumerId(String consumerId) {
        pcSetconsumerId(this, consumerId);
    }
    
    public String getTenantId() {
        return pcGettenantId(this);
    }

    public void setTenantId(String tenantId) {
        pcSettenantId(this, tenantId);
    }

    // _rev and wlPlatformVersion are plain transient fields, so these accessors bypass the state
    // manager and their changes are never persisted or marked dirty.
    public String get_rev() {
        return _rev;
    }

    public void set_rev(String _rev) {
        this._rev = _rev;
    }

    public String getWlPlatformVersion() {
        return wlPlatformVersion;
    }

    public void setWlPlatformVersion(String wlPlatformVersion) {
        this.wlPlatformVersion = wlPlatformVersion;
    }

    // #############################
    // openjpa bytecode enhancements
    // #############################

    // cached class lookups, declared before their use in the static initializers below
    static Class byteArrayClass;
    static Class stringClass;
    static Class entityClass;
    static Class entityIdClass;
    // Zero because pcPCSuperclass is null: no persistent superclass contributes fields, so an
    // absolute field index equals the local index throughout.
    private static int pcInheritedFieldCount = 0;
    // Array order fixes each field's index: attributeStore 0, clientId 1, consumerId 2,
    // expirationTime 3, tenantId 4. Every switch and accessor below hard-codes these numbers.
    private static String[] pcFieldNames = new String[] { "attributeStore", "clientId", "consumerId", "expirationTime", "tenantId" };
    // Types parallel pcFieldNames entry by entry, with expirationTime as the primitive long class.
    // The first String slot fills the stringClass cache and the later String slots reuse it.
    private static Class[] pcFieldTypes = new Class[] { (byteArrayClass != null) ? byteArrayClass : (byteArrayClass = classForName("[B")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), Long.TYPE, (stringClass != null) ? stringClass : (stringClass
                                                                                                                                                                                                                                                                                                                                                             = classForName("java.lang.String")) };
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 26, 26 };
    private static Class pcPCSuperclass = null;
    // Null while the entity is new or unmanaged. Every pc method tests it to choose between direct
    // field access and delegating to OpenJPA.
    protected transient StateManager pcStateManager;

    static {
        // Registers the field metadata with OpenJPA when the class is initialized. It passes a
        // prototype built with the no-arg constructor, so that constructor must work during class
        // initialization.
        PCRegistry.register((entityClass != null) ? entityClass : (entityClass = classForName("com.ralsalor.core.attrstore.db.AttributeStoreEntity")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "AttributeStoreEntity", new AttributeStoreEntity());
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Turns the checked ClassNotFoundException into NoClassDefFoundError, so a missing class
    // surfaces as an Error during static initialization or lazy lookup.
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    // Resets every managed field to its Java default, including expirationTime to 0; the transient
    // fields are left untouched.
    protected void pcClearFields() {
        this.attributeStore = null;
        this.clientId = null;
        this.consumerId = null;
        this.expirationTime = 0L;
        this.tenantId = null;
    }

    // Optionally clears fields, attaches the state manager, then fills the three key fields from
    // obj. obj must be an ObjectId wrapping an AttributeStoreEntityId, or the cast in
    // pcCopyKeyFieldsFromObjectId fails.
    public PersistenceCapable pcNewInstance(StateManager statemanager, Object obj, boolean flag) {
        AttributeStoreEntity entity = new AttributeStoreEntity();
        if (flag) {
            entity.pcClearFields();
        }
        entity.pcStateManager = statemanager;
        entity.pcCopyKeyFieldsFromObjectId(obj);
        return entity;
    }

    // Same as the overload above, but it copies no key fields.
    public PersistenceCapable pcNewInstance(StateManager statemanager, boolean flag) {
        AttributeStoreEntity entity = new AttributeStoreEntity();
        if (flag) {
            entity.pcClearFields();
        }
        entity.pcStateManager = statemanager;
        return entity;
    }

    // Must equal the length of pcFieldNames. Adding a persistent field means updating this count,
    // both arrays, the flag array, pcClearFields and every index switch.
    protected static int pcGetManagedFieldCount() {
        return 5;
    }

    // Pulls a new value for absolute index i from the state manager into the raw field. For
    // example, i = 3 writes expirationTime, while i = 5 or a negative i throws
    // IllegalArgumentException.
    public void pcReplaceField(int i) {
        int i1 = i - pcInheritedFieldCount;
        if (i1 < 0)
            throw new IllegalArgumentException();
        switch (i1) {
        case 0:
            attributeStore = (byte[]) pcStateManager.replaceObjectField(this, i);
            return;

        case 1:
            clientId = (String) pcStateManager.replaceStringField(this, i);
            return;

        case 2:
            consumerId = (String) pcStateManager.replaceStringField(this, i);
            return;

        case 3:
            expirationTime = pcStateManager.replaceLongField(this, i);
            return;

        case 4:
            tenantId = (String) pcStateManager.replaceStringField(this, i);
            return;

        default:
            throw new IllegalArgumentException();
        }
    }

    // Replaces the fields in the order given; an invalid index throws midway and leaves the
    // earlier fields already replaced.
    public void pcReplaceFields(int[] ai) {
        for (int i = 0; i < ai.length; i++) {
            pcReplaceField(ai[i]);
        }

    }

    // Reverse of pcReplaceField: hands the current raw value at index i to the state manager
    // without going through the tracking accessors.
    public void pcProvideField(int i) {
        int i1 = i - pcInheritedFieldCount;
        if (i1 < 0)
            throw new IllegalArgumentException();
        switch (i1) {
        case 0:
            pcStateManager.providedObjectField(this, i, attributeStore);
            return;

        case 1:
            pcStateManager.providedStringField(this, i, clientId);
            return;

        case 2:
            pcStateManager.providedStringField(this, i, consumerId);
            return;

        case 3:
            pcStateManager.providedLongField(this, i, expirationTime);
            return;

        case 4:
            pcStateManager.providedStringField(this, i, tenantId);
            return;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] ai) {
        for (int i = 0; i < ai.length; i++) {
            pcProvideField(ai[i]);
        }

    }

    // Copies by plain assignment, so attributeStore ends up sharing the other instance's byte
    // array rather than a clone of it.
    protected void pcCopyField(AttributeStoreEntity entity, int i) {
        int i1 = i - pcInheritedFieldCount;
        if (i1 < 0)
            throw new IllegalArgumentException();
        switch (i1) {
        case 0:
            attributeStore = entity.attributeStore;
            return;

        case 1:
            clientId = entity.clientId;
            return;

        case 2:
            consumerId = entity.consumerId;
            return;

        case 3:
            expirationTime = entity.expirationTime;
            return;

        case 4:
            tenantId = entity.tenantId;
            return;

        default:
            throw new IllegalArgumentException();
        }
    }

    // Copies only between instances managed by the same non-null state manager. A different
    // manager throws IllegalArgumentException, and two unmanaged instances throw
    // IllegalStateException.
    public void pcCopyFields(Object obj, int[] ai) {
        AttributeStoreEntity entity = (AttributeStoreEntity) obj;
        if (entity.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < ai.length; i++) {
            pcCopyField(entity, ai[i]);
        }

    }

    // This method and the status methods below give neutral answers (null or false) for an
    // unmanaged instance and otherwise delegate to the state manager.
    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        } else {
            return pcStateManager.getGenericContext();
        }
    }

    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        } else {
            return pcStateManager.fetchObjectId();
        }
    }

    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isDeleted();
        }
    }

    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        } else {
            StateManager statemanager = pcStateManager;
            // Lets RedefinitionHelper run its dirty check against the manager before isDirty is
            // read.
            RedefinitionHelper.dirtyCheck(statemanager);
            return statemanager.isDirty();
        }
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isNew();
        }
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isPersistent();
        }
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isTransactional();
        }
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.serializing();
        }
    }

    // Marks the named field dirty, and does nothing when the instance is unmanaged.
    public void pcDirty(String s) {
        if (pcStateManager == null) {
            return;
        } else {
            pcStateManager.dirty(s);
            return;
        }
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return null;
        } else {
            return pcStateManager.getVersion();
        }
    }

    // Synchronized so concurrent replacements do not interleave. An existing manager decides what
    // the new manager becomes; only an unmanaged instance takes statemanager directly.
    public synchronized void pcReplaceStateManager(StateManager statemanager) throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(statemanager);
            return;
        }
        pcStateManager = statemanager;
    }

    // Fills the id held by obj from the supplier's values at indices 1, 2 and 4, shifted by
    // pcInheritedFieldCount. Fields are found by name, so AttributeStoreEntityId must keep fields
    // named clientId, consumerId and tenantId.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldsupplier, Object obj) {
        AttributeStoreEntityId entityId = (AttributeStoreEntityId) ((ObjectId) obj).getId();
        int i = pcInheritedFieldCount;
        Reflection.set(entityId, Reflection.findField((entityIdClass != null) ? entityIdClass : (entityIdClass = classForName("com.ralsalor.core.attrstore.db.AttributeStoreEntityId")), "clientId", true), fieldsupplier.fetchStringField(1 + i));
        Reflection.set(entityId, Reflection.findField((entityIdClass != null) ? entityIdClass : (entityIdClass = classForName("com.ralsalor.core.attrstore.db.AttributeStoreEntityId")), "consumerId", true), fieldsupplier.fetchStringField(2 + i));
        Reflection.set(entityId, Reflection.findField((entityIdClass != null) ? entityIdClass : (entityIdClass = classForName("com.ralsalor.core.attrstore.db.AttributeStoreEntityId")), "tenantId", true), fieldsupplier.fetchStringField(4 + i));
    }

    // Same copy, but it reads this instance's own key fields directly, without notifying the state
    // manager.
    public void pcCopyKeyFieldsToObjectId(Object obj) {
        AttributeStoreEntityId entityId = (AttributeStoreEntityId) ((ObjectId) obj).getId();
        Reflection.set(entityId, Reflection.findField((entityIdClass != null) ? entityIdClass : (entityIdClass = classForName("com.ralsalor.core.attrstore.db.AttributeStoreEntityId")), "clientId", true), clientId);
        Reflection.set(entityId, Reflection.findField((entityIdClass != null) ? entityIdClass : (entityIdClass = classForName("com.ralsalor.core.attrstore.db.AttributeStoreEntityId")), "consumerId", true), consumerId);
        Reflection.set(entityId, Reflection.findField((entityIdClass != null) ? entityIdClass : (entityIdClass = classForName("com.ralsalor.core.attrstore.db.AttributeStoreEntityId")), "tenantId", true), tenantId);
    }

    // Inverse direction: reads the three id fields by reflection and stores them into the consumer
    // at indices 1, 2 and 4.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fieldconsumer, Object obj) {
        AttributeStoreEntityId entityId = (AttributeStoreEntityId) ((ObjectId) obj).getId();
        fieldconsumer.storeStringField(1 + pcInheritedFieldCount, (String) Reflection.get(entityId, Reflection.findField((entityIdClass != null) ? entityIdClass : (entityIdClass = classForName("com.ralsalor.core.attrstore.db.AttributeStoreEntityId")), "clientId", true)));
        fieldconsumer.storeStringField(2 + pcInheritedFieldCount, (String) Reflection.get(entityId, Reflection.findField((entityIdClass != null) ? entityIdClass : (entityIdClass = classForName("com.ralsalor.core.attrstore.db.AttributeStoreEntityId")), "consumerId", true)));
        fieldconsumer.storeStringField(4 + pcInheritedFieldCount, (String) Reflection.get(entityId, Reflection.findField((entityIdClass != null) ? entityIdClass : (entityIdClass = classForName("com.ralsalor.core.attrstore.db.AttributeStoreEntityId")), "tenantId", true)));
    }

    // Writes the id's key values straight into the fields, bypassing the setters. This lets
    // pcNewInstance call it right after attaching a manager without any setting calls reaching
    // that manager.
    public void pcCopyKeyFieldsFromObjectId(Object obj) {
        AttributeStoreEntityId entityId = (AttributeStoreEntityId) ((ObjectId) obj).getId();
        clientId = (String) Reflection.get(entityId, Reflection.findField((entityIdClass != null) ? entityIdClass : (entityIdClass = classForName("com.ralsalor.core.attrstore.db.AttributeStoreEntityId")), "clientId", true));
        consumerId = (String) Reflection.get(entityId, Reflection.findField((entityIdClass != null) ? entityIdClass : (entityIdClass = classForName("com.ralsalor.core.attrstore.db.AttributeStoreEntityId")), "consumerId", true));
        tenantId = (String) Reflection.get(entityId, Reflection.findField((entityIdClass != null) ? entityIdClass : (entityIdClass = classForName("com.ralsalor.core.attrstore.db.AttributeStoreEntityId")), "tenantId", true));
    }

    public Object pcNewObjectIdInstance(Object obj) {
        throw new IllegalArgumentException("The id type \"class com.ralsalor.core.attrstore.db.AttributeStoreEntityId\" specified by persistent type \"class com.ralsalor.core.attrstore.db.AttributeStoreEntity\"   ");
    }

    // Returns an ObjectId for this entity class that wraps an empty AttributeStoreEntityId, for
    // the key-copy methods to fill.
    public Object pcNewObjectIdInstance() {
        return new ObjectId((entityClass != null) ? entityClass : (entityClass = classForName("com.ralsalor.core.attrstore.db.AttributeStoreEntity")), new AttributeStoreEntityId());
    }

    // Pattern shared by the static accessors below: when unmanaged, the field is read directly;
    // when managed, accessingField(index) is called first so the manager can load the value before
    // it is returned.
    private static final byte[] pcGetattributeStore(AttributeStoreEntity entity) {
        if (entity.pcStateManager == null) {
            return entity.attributeStore;
        }
        int i = pcInheritedFieldCount + 0;
        entity.pcStateManager.accessingField(i);
        return entity.attributeStore;
    }

    // When managed, the field is not assigned here; the state manager receives index 0 together
    // with the old and new arrays.
    private static final void pcSetattributeStore(AttributeStoreEntity entity, byte[] newAttributeStore) {
        if (entity.pcStateManager == null) {
            entity.attributeStore = newAttributeStore;
            return;
        } else {
            entity.pcStateManager.settingObjectField(entity, pcInheritedFieldCount + 0, entity.attributeStore, newAttributeStore, 0);
            return;
        }
    }

    // Index 1.
    private static final String pcGetclientId(AttributeStoreEntity entity) {
        if (entity.pcStateManager == null) {
            return entity.clientId;
        }
        int i = pcInheritedFieldCount + 1;
        entity.pcStateManager.accessingField(i);
        return entity.clientId;
    }

    // Index 1; the managed path uses the String-specific hook with the old and new ids.
    private static final void pcSetclientId(AttributeStoreEntity entity, String s) {
        if (entity.pcStateManager == null) {
            entity.clientId = s;
            return;
        } else {
            entity.pcStateManager.settingStringField(entity, pcInheritedFieldCount + 1, entity.clientId, s, 0);
            return;
        }
    }

    // Index 2.
    private static final String pcGetconsumerId(AttributeStoreEntity entity) {
        if (entity.pcStateManager == null) {
            return entity.consumerId;
        }
        int i = pcInheritedFieldCount + 2;
        entity.pcStateManager.accessingField(i);
        return entity.consumerId;
    }

    // Index 2, through the same String hook.
    private static final void pcSetconsumerId(AttributeStoreEntity entity, String s) {
        if (entity.pcStateManager == null) {
            entity.consumerId = s;
            return;
        } else {
            entity.pcStateManager.settingStringField(entity, pcInheritedFieldCount + 2, entity.consumerId, s, 0);
            return;
        }
    }

    // Index 3; the long-specific hooks carry the primitive without boxing.
    private static final long pcGetexpirationTime(AttributeStoreEntity entity) {
        if (entity.pcStateManager == null) {
            return entity.expirationTime;
        }
        int i = pcInheritedFieldCount + 3;
        entity.pcStateManager.accessingField(i);
        return entity.expirationTime;
    }

    private static final void pcSetexpirationTime(AttributeStoreEntity entity, long l) {
        if (entity.pcStateManager == null) {
            entity.expirationTime = l;
            return;
        } else {
            entity.pcStateManager.settingLongField(entity, pcInheritedFieldCount + 3, entity.expirationTime, l, 0);
            return;
        }
    }

    // Index 4, the last key field.
    private static final String pcGettenantId(AttributeStoreEntity entity) {
        if (entity.pcStateManager == null) {
            return entity.tenantId;
        }
        int i = pcInheritedFieldCount + 4;
        entity.pcStateManager.accessingField(i);
        return entity.tenantId;
    }

    // Index 4; changing any key field of a managed instance goes through the state manager like
    // any other field.
    private static final void pcSettenantId(AttributeStoreEntity entity, String s) {
        if (entity.pcStateManager == null) {
            entity.tenantId = s;
            return;
        } else {
            entity.pcStateManager.settingStringField(entity, pcInheritedFieldCount + 4, entity.tenantId, s, 0);
            return;
        }
    }

    // Detached-state token. It is transient, so neither JPA nor Java serialization stores it.
    private transient Object pcDetachedState;

    // With a manager attached, its isDetached answer decides. Without one, a detached-state object
    // other than the DESERIALIZED marker means detached. Otherwise, because
    // pcisDetachedStateDefinitive returns false, the result is null: the state cannot be decided
    // here.
    public Boolean pcIsDetached() {
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }

            return Boolean.FALSE;
        }

        if ((this.pcGetDetachedState() != null) && (this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
            return Boolean.TRUE;
        }

        if (!pcisDetachedStateDefinitive()) {
            return null;
        }

        return Boolean.FALSE;
    }

    // Returning false makes pcIsDetached report null instead of FALSE for an unmanaged instance
    // that has no detached state.
    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    // Stores whatever token is given, and pcIsDetached reads it on the next call when no manager
    // is attached.
    public void pcSetDetachedState(Object pcDetachedState) {
        this.pcDetachedState = pcDetachedState;
    }

}
