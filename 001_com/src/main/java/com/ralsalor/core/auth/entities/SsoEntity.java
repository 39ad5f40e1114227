/*
 * Persists one single sign-on login context per combination of device id, device login module and
 * SSO login module, with an expiry time, through JPA/OpenJPA. The public constructor copies the
 * key parts from a UserIdentity and LoginContext, stores the context as a Base64 string, and
 * derives a document id from the three key parts. Public getters and setters go through private
 * static accessors. Those accessors read fields directly when no OpenJPA StateManager is attached,
 * and otherwise notify that manager first. The remaining pc* members implement OpenJPA's
 * PersistenceCapable contract, which moves field values and key fields between the instance, its
 * StateManager and the SsoEntityId object id. All of them rely on one fixed field numbering.
 */
package com.ralsalor.core.auth.entities;

import com.ralsalor.common.constants.WlPlatformVersion;
import com.ralsalor.core.auth.impl.LoginContext;
import com.ralsalor.server.auth.api.UserIdentity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;

@Entity
@IdClass(SsoEntityId.class)
@Table(name = "SSO_LOGIN_CONTEXTS")
@NamedQueries(
{
    // JPQL queries name entity fields and bind positional parameters ?1..?3 in the order deviceId,
    // deviceLoginModule, ssoLoginModule. The expiry delete uses a strict "<", so a row whose
    // expires equals the bound timestamp is kept.
    @NamedQuery(name = SsoEntity.QUERY_GET_BY_DEVICE_ID_AND_DEVICE_LOGIN_MODULE_AND_SSO_LOGIN_MODULE,
        query = "SELECT a FROM SsoEntity a WHERE a.deviceId = ?1 AND a.deviceLoginModule = ?2 AND a.ssoLoginModule = ?3"),
    @NamedQuery(name = SsoEntity.QUERY_DELETE_BY_DEVICE_ID_AND_DEVICE_LOGIN_MODULE_AND_SSO_LOGIN_MODULE,
        query = "DELETE FROM SsoEntity a WHERE a.deviceId = ?1 AND a.deviceLoginModule = ?2 AND a.ssoLoginModule = ?3"),
    @NamedQuery(name = SsoEntity.QUERY_DELETE_WHERE_EXPIRED, query = "DELETE FROM SsoEntity a WHERE a.expires < ?1")
})
@NamedNativeQueries(
{
    // This native update uses table and column names, not field names, so renaming a @Column or
    // the @Table means editing this SQL too. Its unnumbered parameters bind in textual order: the
    // new EXPIRES value first, then the three key columns.
    @NamedNativeQuery(name = SsoEntity.QUERY_UPDATE_EXPIRES_FOR_DEVICE_ID_AND_DEVICE_LOGIN_MODULE_AND_SSO_LOGIN_MODULE,
        query = "UPDATE SSO_LOGIN_CONTEXTS SET EXPIRES = ? WHERE DEVICE_ID = ? AND DEVICE_LOGIN_MODULE = ? AND SSO_LOGIN_MODULE = ?")
})
public class SsoEntity implements Serializable, PersistenceCapable
{
    private static final long serialVersionUID = 7323471562566445388L;
    
    
    // These constants are the registered names of the queries above; the annotations reference
    // them, so callers can look queries up by constant rather than by repeating the string.
    public static final String QUERY_UPDATE_EXPIRES_FOR_DEVICE_ID_AND_DEVICE_LOGIN_MODULE_AND_SSO_LOGIN_MODULE = "SsoEntity.updateExpiresForDeviceIdAndDeviceLoginModuleAndSsoLoginModule";
    public static final String QUERY_GET_BY_DEVICE_ID_AND_DEVICE_LOGIN_MODULE_AND_SSO_LOGIN_MODULE = "SsoEntity.getByDeviceAndDeviceLoginModuleAndSsoLoginModule";
    public static final String QUERY_DELETE_BY_DEVICE_ID_AND_DEVICE_LOGIN_MODULE_AND_SSO_LOGIN_MODULE = "SsoEntity.deleteByDeviceAndDeviceLoginModuleAndSsoLoginModule";
    public static final String QUERY_DELETE_WHERE_EXPIRED = "SsoEntity.deleteWhereExpired";
    
    @Id
    @Column(name = "DEVICE_ID")
    private String deviceId;
    
    @Id
    @Column(name = "DEVICE_LOGIN_MODULE")
    private String deviceLoginModule;
    
    @Id
    @Column(name = "SSO_LOGIN_MODULE")
    private String ssoLoginModule;
    
    @Lob
    @Column(name = "LOGIN_CONTEXT", length = 16777214)
    private String loginContext;
    
    @Column(name = "EXPIRES")
    private Timestamp expires;
    
    // The @Transient fields here are ignored by JPA but are not Java-transient, so default Java
    // serialization still writes them.
    @Transient
    private String _id;

    @Transient
    private String _rev;

    @Transient
    private String wlPlatformVersion;

    @Transient
    private String mfpEntityType;

    // Feeds both mfpEntityType and the prefix of every id built by buildCloudantId; it is static,
    // so JPA never maps it.
    @Transient
    private static String TYPE = SsoEntity.class.getSimpleName();
    
    // Joins the type name and the three key parts with underscores. For example, ("d1", "dm",
    // "sm") yields "SsoEntity_d1_dm_sm". A null argument is formatted by String.format as the text
    // "null".
    public static String buildCloudantId(String deviceId, String deviceLoginModule, String ssoLoginModule) {
        return String.format("%s_%s_%s_%s", TYPE, deviceId, deviceLoginModule, ssoLoginModule);
    }
    
    // Reads the key parts through the getters, so it must run after the constructor has assigned
    // deviceId, deviceLoginModule and ssoLoginModule.
    private void buildCloudantId() {
        this._id = SsoEntity.buildCloudantId(this.getDeviceId(), this.getDeviceLoginModule(), this.getSsoLoginModule());
    }
    
    // Fills the key from the identity's name and login module and from the context's login module
    // name. It stores whatever string LoginContext.serializeToBase64 returns. The id is built last
    // because it depends on the key fields already being set. A null deviceId or context throws
    // NullPointerException when its members are read.
    public SsoEntity(UserIdentity deviceId, LoginContext context, Timestamp expiration)
    {
        this.wlPlatformVersion = WlPlatformVersion.getInstance().getVersion().toString();
        this.mfpEntityType = TYPE;
        this.deviceId = deviceId.name;
        this.deviceLoginModule = deviceId.loginModule;
        this.ssoLoginModule = context.getLoginModuleName();
        this.loginContext = LoginContext.serializeToBase64(context);
        this.expires = expiration;
        buildCloudantId();
    }

    // Key fields have getters only; the public API gives no way to change a key after
    // construction.
    public String getDeviceId()
    {
        return pcGetdeviceId(this);
    }

    public String getDeviceLoginModule()
    {
        return pcGetdeviceLoginModule(this);
    }

    public String getSsoLoginModule()
    {
        return pcGetssoLoginModule(this);
    }

    public String getLoginContext()
    {
        return pcGetloginContext(this);
    }
    
    // Routes through pcSetloginContext, so a managed instance reports the change to its
    // StateManager instead of assigning silently.
    public void setLoginContext(String loginContext)
    {
        pcSetloginContext(this, loginContext);
    }

    public Timestamp getExpires()
    {
        return pcGetexpires(this);
    }
    
    public void setExpires(Timestamp expires)
    {
        pcSetexpires(this, expires);
    }

    // Hashes all five persistent fields, with a null field contributing 0, matching exactly the
    // fields equals compares. Two instances with the same key but different expires or
    // loginContext therefore usually hash differently.
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((pcGetdeviceId(this) == null) ? 0 : pcGetdeviceId(this).hashCode());
        result = prime * result + ((pcGetdeviceLoginModule(this) == null) ? 0 : pcGetdeviceLoginModule(this).hashCode());
        result = prime * result + ((pcGetloginContext(this) == null) ? 0 : pcGetloginContext(this).hashCode());
        result = prime * result + ((pcGetssoLoginModule(this) == null) ? 0 : pcGetssoLoginModule(this).hashCode());
        result = prime * result + ((pcGetexpires(this) == null) ? 0 : pcGetexpires(this).hashCode());
        return result;
    }

    
    // Equality requires the same runtime class and equal values, or both null, in every persistent
    // field, not only the key. The transient id, revision, version and type fields are not
    // compared.
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        SsoEntity other = (SsoEntity) obj;
        if (pcGetdeviceId(this) == null)
        {
            if (pcGetdeviceId(other) != null)
            {
                return false;
            }
        }
        else if (!pcGetdeviceId(this).equals(pcGetdeviceId(other)))
        {
            return false;
        }
        if (pcGetdeviceLoginModule(this) == null)
        {
            if (pcGetdeviceLoginModule(other) != null)
            {
                return false;
            }
        }
        else if (!pcGetdeviceLoginModule(this).equals(pcGetdeviceLoginModule(other)))
        {
            return false;
        }
        if (pcGetloginContext(this) == null)
        {
            if (pcGetloginContext(other) != null)
            {
                return false;
            }
        }
        else if (!pcGetloginContext(this).equals(pcGetloginContext(other)))
        {
            return false;
        }
        if (pcGetssoLoginModule(this) == null)
        {
            if (pcGetssoLoginModule(other) != null)
            {
                return false;
            }
        }
        else if (!pcGetssoLoginModule(this).equals(pcGetssoLoginModule(other)))
        {
            return false;
        }
        if (pcGetexpires(this) == null)
        {
            if (pcGetexpires(other) != null)
            {
                return false;
            }
        }
        else if (!pcGetexpires(this).equals(pcGetexpires(other)))
        {
            return false;
        }
        return true;
    }

    // Lists the persistent field names meant to be indexed; toString yields the field name rather
    // than the constant name.
    public static enum IndexFields
    {
        EXPIRATION("expires");
        
        private String fieldName;
        
        private IndexFields(String fieldName)
        {
            this.fieldName = fieldName;
        }
        
        @Override
        public String toString()
        {
            return fieldName;
        }
    }

    // Builds a new list from every IndexFields constant in declaration order; with the single
    // constant present it returns ["expires"].
    public static List<String> getIndexFields()
    {
        List<String> indices = new ArrayList<String>();
        for (IndexFields index : IndexFields.values())
        {
            indices.add(index.toString());
        }
        return indices;
    }

    @SuppressWarnings({ "unchecked", "static-access" })
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }


    // The no-argument constructor is what OpenJPA and pcNewInstance use. It leaves every field
    // null and builds no id.
    public SsoEntity() {}


    // Resolves a class by name for the lazily filled class$... cache fields below. A missing class
    // is rethrown as NoClassDefFoundError carrying the original message.
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static java.lang.Class class$(java.lang.String s)
    {
        try
        {
            return java.lang.Class.forName(s);
        }
        catch (java.lang.ClassNotFoundException classnotfoundexception)
        {
                throw new java.lang.NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    static java.lang.Class class$java$lang$String;
    static java.lang.Class class$java$sql$Timestamp;
    static java.lang.Class class$com$ralsalor$core$auth$entities$SsoEntity;
    static java.lang.Class class$com$ralsalor$core$auth$entities$SsoEntityId;
    private static java.lang.Class pcPCSuperclass;

    // Field numbering used throughout: 0 deviceId, 1 deviceLoginModule, 2 expires, 3 loginContext,
    // 4 ssoLoginModule. These names, pcFieldTypes, pcFieldFlags, the switch cases and the offsets
    // in the pcGet/pcSet accessors must all stay in the same order, or values land in the wrong
    // field.
    @SuppressWarnings("rawtypes")
    private static java.lang.String pcFieldNames[] = {"deviceId", "deviceLoginModule", "expires", "loginContext", "ssoLoginModule"};
    // Each entry resolves through the shared cache fields, giving String for indexes 0, 1, 3 and 4
    // and Timestamp for index 2.
    @SuppressWarnings("rawtypes")
    private static java.lang.Class pcFieldTypes[] = {(class$java$lang$String == null ? class$java$lang$String = class$("java.lang.String") : class$java$lang$String), (class$java$lang$String == null ? class$java$lang$String = class$("java.lang.String") : class$java$lang$String), (class$java$sql$Timestamp == null ? class$java$sql$Timestamp = class$("java.sql.Timestamp") : class$java$sql$Timestamp), (class$java$lang$String == null ? class$java$lang$String = class$("java.lang.String") : class$java$lang$String), (class$java$lang$String == null ? class$java$lang$String = class$("java.lang.String") : class$java$lang$String)};
    private static byte pcFieldFlags[] = {26, 26, 26, 26, 26};
    private static final int pcInheritedFieldCount;


    // Nulls all five persistent fields; pcNewInstance calls it when its flag is true.
    protected void pcClearFields()
    {
        deviceId = null;
        deviceLoginModule = null;
        expires = null;
        loginContext = null;
        ssoLoginModule = null;
    }

    // Registers the persistent type's field metadata with OpenJPA.
    static {
        // pcPCSuperclass is never assigned, so it stays null and the type registers with no
        // persistent superclass. The prototype passed last is built with the no-argument
        // constructor.
        org.apache.openjpa.enhance.PCRegistry.register(class$com$ralsalor$core$auth$entities$SsoEntity != null ? class$com$ralsalor$core$auth$entities$SsoEntity : (class$com$ralsalor$core$auth$entities$SsoEntity = class$("com.ralsalor.core.auth.entities.SsoEntity")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SsoEntity", new SsoEntity());
    }

    // Builds an empty instance, optionally clears it, attaches the given StateManager, and then
    // loads the three key fields from the object id. The StateManager is attached before the key
    // copy, but the copy writes the fields directly, so no change is reported.
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager stateManager, java.lang.Object obj, boolean flag)
    {
        SsoEntity result = new SsoEntity();
        if(flag)
                result.pcClearFields();
        result.pcStateManager = stateManager;
        result.pcCopyKeyFieldsFromObjectId(obj);
        return result;
    }

    // Same as the overload above, but the key fields are left unset.
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager stateManager, boolean flag)
    {
        SsoEntity result = new SsoEntity();
        if(flag)
                result.pcClearFields();
        result.pcStateManager = stateManager;
        return result;
    }

    // Must equal the length of pcFieldNames and the number of switch cases.
    protected static int pcGetManagedFieldCount()
    {
            return 5;
    }

    // Pulls a value from the StateManager into one field. The index is made relative by
    // subtracting pcInheritedFieldCount, which is 0 here. Anything below 0 or above 4 throws
    // IllegalArgumentException; for example, index 2 asks replaceObjectField for the Timestamp
    // expires.
    @SuppressWarnings("deprecation")
    public void pcReplaceField(int i)
    {
        i -= pcInheritedFieldCount;
        if(i < 0) throw new IllegalArgumentException();
        switch(i)
        {
            case 0 : // '\0'
            deviceId = (java.lang.String)pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
            break;

        case 1 : // '\001'
            deviceLoginModule = (java.lang.String)pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
            break;

        case 2 : // '\002'
            expires = (java.sql.Timestamp)pcStateManager.replaceObjectField(this, i + pcInheritedFieldCount);
            break;

        case 3 : // '\003'
            loginContext = (java.lang.String)pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
            break;

        case 4 : // '\004'
            ssoLoginModule = (java.lang.String)pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    // Applies pcReplaceField to each index in array order; an invalid index throws partway,
    // leaving earlier fields already replaced.
    public void pcReplaceFields(int index[])
    {
        for(int i = 0; i < index.length; i++)
                pcReplaceField(index[i]);

    }

    // The reverse of pcReplaceField: hands the current value of one field to the StateManager,
    // with the same index checks.
    public void pcProvideField(int i)
    {
        i -= pcInheritedFieldCount;
        if(i < 0) throw new IllegalArgumentException();
        switch(i)
        {
            case 0 : // '\0'
            pcStateManager.providedStringField(this, i + pcInheritedFieldCount, deviceId);
            break;

        case 1 : // '\001'
            pcStateManager.providedStringField(this, i + pcInheritedFieldCount, deviceLoginModule);
            break;

        case 2 : // '\002'
            pcStateManager.providedObjectField(this, i + pcInheritedFieldCount, expires);
            break;

        case 3 : // '\003'
            pcStateManager.providedStringField(this, i + pcInheritedFieldCount, loginContext);
            break;

        case 4 : // '\004'
            pcStateManager.providedStringField(this, i + pcInheritedFieldCount, ssoLoginModule);
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int index[])
    {
        for(int i = 0; i < index.length; i++)
                pcProvideField(index[i]);

    }

    // Copies one raw field from another instance without notifying any StateManager; the index
    // rules match pcReplaceField.
    protected void pcCopyField(SsoEntity sso, int i)
    {
        i -= pcInheritedFieldCount;
        if(i < 0) throw new IllegalArgumentException();
        switch(i)
        {
            case 0 : // '\0'
            deviceId = sso.deviceId;
            break;

        case 1 : // '\001'
            deviceLoginModule = sso.deviceLoginModule;
            break;

        case 2 : // '\002'
            expires = sso.expires;
            break;

        case 3 : // '\003'
            loginContext = sso.loginContext;
            break;

        case 4 : // '\004'
            ssoLoginModule = sso.ssoLoginModule;
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    // Both instances must share the same StateManager. A mismatch throws IllegalArgumentException;
    // if both are unmanaged, the first check passes and IllegalStateException is thrown instead.
    public void pcCopyFields(java.lang.Object obj, int index[])
    {
        SsoEntity sso = (SsoEntity)obj;
        if(sso.pcStateManager != pcStateManager) throw new IllegalArgumentException();
        if(pcStateManager == null) throw new IllegalStateException();
        for(int i = 0; i < index.length; i++)
                pcCopyField(sso, index[i]);

    }

    // These status queries delegate to the StateManager when one is attached. An unmanaged
    // instance reports null or false.
    public java.lang.Object pcGetGenericContext()
    {
        return pcStateManager != null ? pcStateManager.getGenericContext() : null;
    }

    public java.lang.Object pcFetchObjectId()
    {
        return pcStateManager != null ? pcStateManager.fetchObjectId() : null;
    }

    public boolean pcIsDeleted()
    {
        return pcStateManager != null ? pcStateManager.isDeleted() : false;
    }

    // Runs OpenJPA's RedefinitionHelper dirty check before asking the StateManager, so changes it
    // can detect are counted.
    public boolean pcIsDirty()
    {
        if(pcStateManager == null)
            return false;
        RedefinitionHelper.dirtyCheck(pcStateManager);
        return pcStateManager.isDirty();
    }

    public boolean pcIsNew()
    {
        return pcStateManager != null ? pcStateManager.isNew() : false;
    }

    public boolean pcIsPersistent()
    {
        return pcStateManager != null ? pcStateManager.isPersistent() : false;
    }

    public boolean pcIsTransactional()
    {
        return pcStateManager != null ? pcStateManager.isTransactional() : false;
    }

    public boolean pcSerializing()
    {
        return pcStateManager != null ? pcStateManager.serializing() : false;
    }

    public void pcDirty(java.lang.String s)
    {
        if(pcStateManager != null)
                pcStateManager.dirty(s);
    }

    public org.apache.openjpa.enhance.StateManager pcGetStateManager()
    {
	return pcStateManager;
    }

    public java.lang.Object pcGetVersion()
    {
        return pcStateManager != null ? pcStateManager.getVersion() : null;
    }

    // Synchronized so concurrent swaps do not interleave. An existing manager decides the
    // replacement through replaceStateManager, and its return value is kept; only an unmanaged
    // instance takes the argument as is.
    public synchronized void pcReplaceStateManager(org.apache.openjpa.enhance.StateManager statemanager)
        throws java.lang.SecurityException
    {
	if(pcStateManager != null)
	{
	    pcStateManager = pcStateManager.replaceStateManager(statemanager);
	} else
	{
	    pcStateManager = statemanager;
	}
    }

    // Fills the SsoEntityId wrapped in an OpenJPA ObjectId from the supplier's fields 0, 1 and 4.
    // Index 4 is ssoLoginModule because of the alphabetical field order; expires and loginContext
    // (2 and 3) are not key fields.
    public void pcCopyKeyFieldsToObjectId(org.apache.openjpa.enhance.FieldSupplier fieldsupplier, java.lang.Object obj)
    {
        SsoEntityId ssoEntityId = (SsoEntityId)((org.apache.openjpa.util.ObjectId)obj).getId();
        java.lang.reflect.Field field = org.apache.openjpa.enhance.Reflection.findField(class$com$ralsalor$core$auth$entities$SsoEntityId != null ? class$com$ralsalor$core$auth$entities$SsoEntityId : (class$com$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), "deviceId", true);
        org.apache.openjpa.enhance.Reflection.set(ssoEntityId, field, fieldsupplier.fetchStringField(0 + pcInheritedFieldCount));
        java.lang.reflect.Field field1 = org.apache.openjpa.enhance.Reflection.findField(class$com$ralsalor$core$auth$entities$SsoEntityId != null ? class$com$ralsalor$core$auth$entities$SsoEntityId : (class$com$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), "deviceLoginModule", true);
        org.apache.openjpa.enhance.Reflection.set(ssoEntityId, field1, fieldsupplier.fetchStringField(1 + pcInheritedFieldCount));
        java.lang.reflect.Field field2 = org.apache.openjpa.enhance.Reflection.findField(class$com$ralsalor$core$auth$entities$SsoEntityId != null ? class$com$ralsalor$core$auth$entities$SsoEntityId : (class$com$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), "ssoLoginModule", true);
        org.apache.openjpa.enhance.Reflection.set(ssoEntityId, field2, fieldsupplier.fetchStringField(4 + pcInheritedFieldCount));
    }

    // Same mapping as above, but reads this instance's own key fields directly, bypassing the
    // StateManager.
    public void pcCopyKeyFieldsToObjectId(java.lang.Object obj)
    {
        SsoEntityId ssoEntityId = (SsoEntityId)((org.apache.openjpa.util.ObjectId)obj).getId();
        java.lang.reflect.Field field = org.apache.openjpa.enhance.Reflection.findField(class$com$ralsalor$core$auth$entities$SsoEntityId != null ? class$com$ralsalor$core$auth$entities$SsoEntityId : (class$com$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), "deviceId", true);
        org.apache.openjpa.enhance.Reflection.set(ssoEntityId, field, deviceId);
        java.lang.reflect.Field field2 = org.apache.openjpa.enhance.Reflection.findField(class$com$ralsalor$core$auth$entities$SsoEntityId != null ? class$com$ralsalor$core$auth$entities$SsoEntityId : (class$com$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), "deviceLoginModule", true);
        org.apache.openjpa.enhance.Reflection.set(ssoEntityId, field2, deviceLoginModule);
        java.lang.reflect.Field field4 = org.apache.openjpa.enhance.Reflection.findField(class$com$ralsalor$core$auth$entities$SsoEntityId != null ? class$com$ralsalor$core$auth$entities$SsoEntityId : (class$com$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), "ssoLoginModule", true);
        org.apache.openjpa.enhance.Reflection.set(ssoEntityId, field4, ssoLoginModule);
    }

    // Reverse direction: reads the three id fields reflectively and stores them into the consumer
    // at indexes 0, 1 and 4.
    public void pcCopyKeyFieldsFromObjectId(org.apache.openjpa.enhance.FieldConsumer fieldconsumer, java.lang.Object obj)
    {
        SsoEntityId ssoEntityId = (SsoEntityId)((org.apache.openjpa.util.ObjectId)obj).getId();
        fieldconsumer.storeStringField(0 + pcInheritedFieldCount, (java.lang.String)org.apache.openjpa.enhance.Reflection.get(ssoEntityId, org.apache.openjpa.enhance.Reflection.findField(class$com$ralsalor$core$auth$entities$SsoEntityId != null ? class$com$ralsalor$core$auth$entities$SsoEntityId : (class$com$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), "deviceId", true)));
        fieldconsumer.storeStringField(1 + pcInheritedFieldCount, (java.lang.String)org.apache.openjpa.enhance.Reflection.get(ssoEntityId, org.apache.openjpa.enhance.Reflection.findField(class$com$ralsalor$core$auth$entities$SsoEntityId != null ? class$com$ralsalor$core$auth$entities$SsoEntityId : (class$com$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), "deviceLoginModule", true)));
        fieldconsumer.storeStringField(4 + pcInheritedFieldCount, (java.lang.String)org.apache.openjpa.enhance.Reflection.get(ssoEntityId, org.apache.openjpa.enhance.Reflection.findField(class$com$ralsalor$core$auth$entities$SsoEntityId != null ? class$com$ralsalor$core$auth$entities$SsoEntityId : (class$com$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), "ssoLoginModule", true)));
    }

    // Writes the id's three values straight into this instance's key fields, with no StateManager
    // notification; pcNewInstance relies on this.
    public void pcCopyKeyFieldsFromObjectId(java.lang.Object obj)
    {
        SsoEntityId ssoEntityId = (SsoEntityId)((org.apache.openjpa.util.ObjectId)obj).getId();
        deviceId = (java.lang.String)org.apache.openjpa.enhance.Reflection.get(ssoEntityId, org.apache.openjpa.enhance.Reflection.findField(class$com$ralsalor$core$auth$entities$SsoEntityId != null ? class$com$ralsalor$core$auth$entities$SsoEntityId : (class$com$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), "deviceId", true));
        deviceLoginModule = (java.lang.String)org.apache.openjpa.enhance.Reflection.get(ssoEntityId, org.apache.openjpa.enhance.Reflection.findField(class$com$ralsalor$core$auth$entities$SsoEntityId != null ? class$com$ralsalor$core$auth$entities$SsoEntityId : (class$com$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), "deviceLoginModule", true));
        ssoLoginModule = (java.lang.String)org.apache.openjpa.enhance.Reflection.get(ssoEntityId, org.apache.openjpa.enhance.Reflection.findField(class$com$ralsalor$core$auth$entities$SsoEntityId != null ? class$com$ralsalor$core$auth$entities$SsoEntityId : (class$com$ralsalor$core$auth$entities$SsoEntityId = class$("com.ralsalor.core.auth.entities.SsoEntityId")), "ssoLoginModule", true));
    }

    // Building an id from a given object is not supported: any argument leads to
    // IllegalArgumentException.
    public java.lang.Object pcNewObjectIdInstance(java.lang.Object obj)
    {
        throw new IllegalArgumentException("The id type \"class com.ralsalor.core.auth.entities.SsoEntityId\" specified by persistent type \"class com.ralsalor.core.auth.entities.SsoEntity\"   ");
    }

    // Returns an ObjectId for this type wrapping an empty SsoEntityId; its key fields are filled
    // later, for instance by pcCopyKeyFieldsToObjectId.
    public java.lang.Object pcNewObjectIdInstance()
    {
        return new org.apache.openjpa.util.ObjectId(class$com$ralsalor$core$auth$entities$SsoEntity != null ? class$com$ralsalor$core$auth$entities$SsoEntity : (class$com$ralsalor$core$auth$entities$SsoEntity = class$("com.ralsalor.core.auth.entities.SsoEntity")), new SsoEntityId());
    }

    // Each pcGet accessor returns the field directly when unmanaged. When managed, it first calls
    // accessingField with the absolute index (pcInheritedFieldCount plus the field's position), so
    // the StateManager can load the value before it is read.
    private static final java.lang.String pcGetdeviceId(SsoEntity sso)
    {
        if(sso.pcStateManager == null)
            return sso.deviceId;
        else
        {
            int i = pcInheritedFieldCount + 0;
            sso.pcStateManager.accessingField(i);
            return sso.deviceId;
        }
    }

    // Each pcSet accessor assigns directly when unmanaged. When managed, it does not write the
    // field itself: it passes the old and new values to the StateManager, which handles the
    // change.
    private static final void pcSetdeviceId(SsoEntity sso, java.lang.String deviceId)
    {
        if(sso.pcStateManager == null)
        {
            sso.deviceId = deviceId;
        } else
        {
            sso.pcStateManager.settingStringField(sso, pcInheritedFieldCount + 0, sso.deviceId, deviceId, 0);
        }
    }

    private static final java.lang.String pcGetdeviceLoginModule(SsoEntity sso)
    {
        if(sso.pcStateManager == null)
            return sso.deviceLoginModule;
        else
        {
            int i = pcInheritedFieldCount + 1;
            sso.pcStateManager.accessingField(i);
            return sso.deviceLoginModule;
        }
    }

    private static final void pcSetdeviceLoginModule(SsoEntity sso, java.lang.String deviceLoginModule)
    {
        if(sso.pcStateManager == null)
        {
            sso.deviceLoginModule = deviceLoginModule;
        } else
        {
            sso.pcStateManager.settingStringField(sso, pcInheritedFieldCount + 1, sso.deviceLoginModule, deviceLoginModule, 0);
        }
    }
    
    private static final java.sql.Timestamp pcGetexpires(SsoEntity sso)
    {
        if(sso.pcStateManager == null)
            return sso.expires;
        else
        {
            int i = pcInheritedFieldCount + 2;
            sso.pcStateManager.accessingField(i);
            return sso.expires;
        }
    }

    private static final void pcSetexpires(SsoEntity sso, java.sql.Timestamp expires)
    {
        if(sso.pcStateManager == null)
        {
            sso.expires = expires;
        } else
        {
            sso.pcStateManager.settingObjectField(sso, pcInheritedFieldCount + 2, sso.expires, expires, 0);
        }
    }

    private static final java.lang.String pcGetloginContext(SsoEntity sso)
    {
        if(sso.pcStateManager == null)
            return sso.loginContext;
        else
        {
            int i = pcInheritedFieldCount + 3;
            sso.pcStateManager.accessingField(i);
            return sso.loginContext;
        }
    }

    private static final void pcSetloginContext(SsoEntity sso, java.lang.String loginContext)
    {
        if(sso.pcStateManager == null)
        {
            sso.loginContext = loginContext;
        } else
        {
            sso.pcStateManager.settingStringField(sso, pcInheritedFieldCount + 3, sso.loginContext, loginContext, 0);
        }
    }

    private static final java.lang.String pcGetssoLoginModule(SsoEntity sso)
    {
        if(sso.pcStateManager == null)
            return sso.ssoLoginModule;
        else
        {
            int i = pcInheritedFieldCount + 4;
            sso.pcStateManager.accessingField(i);
            return sso.ssoLoginModule;
        }
    }

    private static final void pcSetssoLoginModule(SsoEntity sso, java.lang.String ssoLoginModule)
    {
        if(sso.pcStateManager == null)
        {
            sso.ssoLoginModule = ssoLoginModule;
        } else
        {
            sso.pcStateManager.settingStringField(sso, pcInheritedFieldCount + 4, sso.ssoLoginModule, ssoLoginModule, 0);
        }
    }

    // Always false, so pcIsDetached cannot conclude "not detached" from a null detached state.
    private boolean pcisDetachedStateDefinitive()
    {
        return false;
    }

    // With a StateManager, its isDetached decides the result. Without one, a non-null detached
    // state other than DESERIALIZED means TRUE, and every other case returns null, meaning
    // unknown. For example, a freshly deserialized instance holds DESERIALIZED and gets null.
    public java.lang.Boolean pcIsDetached()
    {
        if(pcStateManager != null)
        {
            if(pcStateManager.isDetached())
                return java.lang.Boolean.TRUE;
            else
                return java.lang.Boolean.FALSE;
        }
        if(pcGetDetachedState() != null && pcGetDetachedState() != org.apache.openjpa.enhance.PersistenceCapable.DESERIALIZED)
            return java.lang.Boolean.TRUE;
        if(!pcisDetachedStateDefinitive())
            return null;
        else
            return pcGetDetachedState() != null ? null : java.lang.Boolean.FALSE;
    }

    // Both fields are Java-transient, so serialization never writes the StateManager or detached
    // state.
    private transient java.lang.Object pcDetachedState;
    protected transient org.apache.openjpa.enhance.StateManager pcStateManager;

    static {
        // Zero because no persistent superclass exists; every index offset above therefore equals
        // the field's own position.
        pcInheritedFieldCount = 0;
    }

    public java.lang.Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(java.lang.Object obj)
    {
        pcDetachedState = obj;
    }

    // Reads the serializing flag before writing, since the flag describes the state during the
    // write. When it was set, the detached state is cleared only after defaultWriteObject has
    // finished.
    private void writeObject(java.io.ObjectOutputStream o)
        throws java.io.IOException
    {
        boolean serializing = pcSerializing();
        o.defaultWriteObject();
        if(serializing)
            pcSetDetachedState(null);
    }

    // Marks the instance DESERIALIZED before reading fields, so pcIsDetached can tell it came from
    // a stream even though no StateManager is attached.
    private void readObject(java.io.ObjectInputStream o)
        throws java.io.IOException, ClassNotFoundException
    {
        pcSetDetachedState(org.apache.openjpa.enhance.PersistenceCapable.DESERIALIZED);
        o.defaultReadObject();
    }

    
}
