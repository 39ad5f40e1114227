/*
 * Defines an abstract persistent base for push entities: three String columns (created mode,
 * created time, last updated time) managed under OpenJPA's PersistenceCapable contract, plus a
 * document id, revision, version string and deleted flag kept outside persistence. Public getters
 * and setters for the columns go through static accessors that notify an attached StateManager on
 * each read and hand each write to it. The manager moves values in and out through pcReplaceField
 * and pcProvideField, addressing fields by index in pcFieldNames order. Equality and hashing rest
 * on the subclass-supplied getId, and serialization hooks record detached state for pcIsDetached.
 */
package com.ibm.pushworks.server.entities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.UserException;

@MappedSuperclass
public abstract class PushResource  implements Serializable, PersistenceCapable  
{
	/**
	 * JPA-transient, so never mapped to a column or tracked by the state manager, but not
	 * Java-transient, so it is still written during Java serialization; the same holds for _rev,
	 * mfpfversion and _deleted.
	 */
	@Transient
	private String _id;
	
	@Transient
	private String _rev;
	
	@Transient
	private String mfpfversion;

	@Transient
	private boolean _deleted;
	
	@Column(name = "CREATED_TIME", length = 254)
	private String createdTime;

	@Column(name = "LAST_UPDATED_TIME", length = 254)
	private String lastUpdatedTime;
	
    @Column(name = "CREATED_MODE", length = 15)
	private String createdMode;
    
    /**
     * Goes through pcGetcreatedTime so an attached state manager is told about the read before the
     * value is returned; the other column getters and setters follow the same pattern.
     */
    public String getCreatedTime()
    {
        return this.pcGetcreatedTime( this );
    }

    public void setCreatedTime( String newCreatedTime )
    {
        this.pcSetcreatedTime( this, newCreatedTime );
    }

    public String getLastUpdatedTime()
    {
        return this.pcGetlastUpdatedTime( this );
    }

    public void setLastUpdatedTime( String newLastUpdatedTime )
    {
        this.pcSetlastUpdatedTime( this, newLastUpdatedTime );
    }
    
    public String getCreatedMode()
    {
        return this.pcGetcreatedMode( this );
    }

    public void setCreatedMode( String newCreatedMode )
    {
        this.pcSetcreatedMode( this, newCreatedMode );
    }
    
    /**
     * Plain field access with no state manager involvement, unlike the column accessors above.
     */
    public String getDocId() 
    {
		return this._id;
	}

	public void setDocId(String id) 
	{
		this._id = id;
	}

	public String getDocRev() 
	{
		return this._rev;
	}

	public void setDocRev(String rev) 
	{
		this._rev = rev;
	}
	
	 public void setDeleted(boolean deleted) 
    { 
    	this._deleted = deleted;
    }

  public boolean getDeleted() 
  {
	  return this._deleted;
	}
  
  public String getMfpfversion() 
  {
	  return mfpfversion;
  }

  public void setMfpfversion(String mfpfversion) 
  {
	  this.mfpfversion = mfpfversion;
  }
  
  /**
   * Subclasses own the key; equals and hashCode below depend on it, so an entity's hash changes
   * once an id is assigned.
   */
  public abstract void setId(Long id);
  public abstract Long getId();
  
	@Override
	public int hashCode() 
	{
		final Long id = getId();
		// With no id yet, falls back to identity hashing; two instances that both have id 7L hash
		// as Long.valueOf(7).hashCode() and compare equal.
		return id == null ? super.hashCode() : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj) {
			return true;
		}
		if ((obj == null) || !(obj instanceof PushResource)) {
			return false;
		}
		final PushResource other = (PushResource) obj;

		final Long id = getId();
		// Only a non-null id is compared; without one, equality falls back to identity through
		// Object.equals.
		if (id != null) {
			return id.equals(other.getId());
		}
		return super.equals(obj);
	}

	private static final long serialVersionUID = 4687563949378369575L;
    
    public PushResource()
    {
    }
    
    
    
    
    
    
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }
    
    
    static Class class$Ljava$lang$String;
    static Class class$Lcom$ibm$pushworks$server$entities$PushResource;
    /**
     * Zero because pcPCSuperclass is null, so absolute field index equals local index; every index
     * computation below adds this count.
     */
    private static int pcInheritedFieldCount = 0;
    /**
     * Order fixes each field's index: createdMode 0, createdTime 1, lastUpdatedTime 2, matching
     * every switch and accessor below.
     */
    private static String[] pcFieldNames = new String[] { "createdMode", "createdTime", "lastUpdatedTime" };
    /**
     * All three types are String, resolved once through class$ and cached in the static field.
     */
    private static Class[] pcFieldTypes = new Class[] { 
        (class$Ljava$lang$String != null? class$Ljava$lang$String: (class$Ljava$lang$String = class$("java.lang.String"))),
        (class$Ljava$lang$String != null? class$Ljava$lang$String: (class$Ljava$lang$String = class$("java.lang.String"))),
        (class$Ljava$lang$String != null? class$Ljava$lang$String: (class$Ljava$lang$String = class$("java.lang.String"))),
    };
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 26 };
    private static Class pcPCSuperclass = null;

    
    /**
     * Resets only the three managed columns; the JPA-transient document fields keep their values.
     */
    protected void pcClearFields()
    {
        this.createdMode = null;
        this.createdTime = null;
        this.lastUpdatedTime = null;
    }

    
    /**
     * Loads a class by name for the static caches, turning ClassNotFoundException into
     * NoClassDefFoundError so static initialization fails loudly.
     */
    static Class class$(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    
    /**
     * The class is abstract, so there is no instance to build here; either overload always throws
     * UserException.
     */
    public PersistenceCapable pcNewInstance(StateManager statemanager, Object obj, boolean flag)
    {
        throw new UserException();
    }

    
    public PersistenceCapable pcNewInstance(StateManager statemanager, boolean flag)
    {
        throw new UserException();
    }

    
    protected static int pcGetManagedFieldCount()
    {
        return 3;
    }

    
    /**
     * Pulls the new value for one field from the state manager; for example i = 1 gives j = 1 and
     * writes createdTime, while i = 3 or i = -1 throws IllegalArgumentException.
     */
    public void pcReplaceField(int i)
    {
        int j = i - pcInheritedFieldCount;
        if(j < 0)
            throw new IllegalArgumentException();
        switch(j)
        {
        case 0: // '\000'
            this.createdMode = (String)pcStateManager.replaceStringField(this, i);
            break;

        case 1: // '\001'
            this.createdTime = (String)pcStateManager.replaceStringField(this, i);
            break;

        case 2: // '\002'
            this.lastUpdatedTime = (String)pcStateManager.replaceStringField(this, i);
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    
    public void pcReplaceFields(int ai[])
    {
        for(int i = 0; i < ai.length; i++)
            pcReplaceField(ai[i]);

    }

    
    /**
     * Reverse of pcReplaceField: pushes the current value of the indexed field to the state
     * manager, with the same index rules.
     */
    public void pcProvideField(int i)
    {
        int j = i - pcInheritedFieldCount;
        if(j < 0)
            throw new IllegalArgumentException();
        switch(j)
        {
        case 0: // '\000'
            pcStateManager.providedStringField(this, i, this.createdMode);
            break;

        case 1: // '\001'
            pcStateManager.providedStringField(this, i, this.createdTime);
            break;

        case 2: // '\002'
            pcStateManager.providedStringField(this, i, this.lastUpdatedTime);
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    
    public void pcProvideFields(int ai[])
    {
        for(int i = 0; i < ai.length; i++)
            pcProvideField(ai[i]);

    }

    
    protected void pcCopyField(PushResource pushresource, int i)
    {
        int j = i - pcInheritedFieldCount;
        if(j < 0)
            throw new IllegalArgumentException();
        switch(j)
        {
        case 0: // '\000'
            this.createdMode = pushresource.createdMode;
            break;

        case 1: // '\001'
            this.createdTime = pushresource.createdTime;
            break;

        case 2: // '\002'
            this.lastUpdatedTime = pushresource.lastUpdatedTime;
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    
    /**
     * Both objects must share the same non-null state manager; each listed index is then copied
     * directly from the other instance's field, bypassing the accessors.
     */
    public void pcCopyFields(Object obj, int ai[])
    {
        PushResource pushresource = (PushResource)obj;
        if(pushresource.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if(pcStateManager == null)
            throw new IllegalStateException();
        for(int i = 0; i < ai.length; i++)
            pcCopyField(pushresource, ai[i]);

    }

    
    public Object pcGetGenericContext()
    {
        if(pcStateManager == null)
            return null;
        else
            return pcStateManager.getGenericContext();
    }

    
    public Object pcFetchObjectId()
    {
        if(pcStateManager == null)
            return null;
        else
            return pcStateManager.fetchObjectId();
    }

    
    public boolean pcIsDeleted()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isDeleted();
    }

    
    /**
     * Runs RedefinitionHelper.dirtyCheck on the same manager before reading isDirty; with no
     * manager the instance is never reported dirty.
     */
    public boolean pcIsDirty()
    {
        if(pcStateManager == null)
            return false;
        else
        {
            StateManager statemanager = pcStateManager;
            RedefinitionHelper.dirtyCheck(statemanager);
            return statemanager.isDirty();
        }
    }

    
    public boolean pcIsNew()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isNew();
    }

    
    public boolean pcIsPersistent()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isPersistent();
    }

    
    public boolean pcIsTransactional()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isTransactional();
    }

    
    public boolean pcSerializing()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.serializing();
    }

    
    /**
     * Silently does nothing when no state manager is attached.
     */
    public void pcDirty(String s)
    {
        if(pcStateManager == null)
        {
            return;
        } else
        {
            pcStateManager.dirty(s);
            return;
        }
    }

    
    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    
    public Object pcGetVersion()
    {
        if(pcStateManager == null)
            return null;
        else
            return pcStateManager.getVersion();
    }

    
    /**
     * Synchronized so concurrent replacements do not interleave; an existing manager decides what
     * replaces it, and only a detached instance takes the argument directly.
     */
    public synchronized void pcReplaceStateManager(StateManager statemanager)
        throws SecurityException
    {
        if(pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(statemanager);
        else
            pcStateManager = statemanager;
    }

    
    /**
     * No key fields are managed at this level, so the four key-copy methods do nothing and
     * pcNewObjectIdInstance returns null.
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldsupplier, Object obj)
    {
    }

    
    public void pcCopyKeyFieldsToObjectId(Object obj)
    {
    }

    
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fieldconsumer, Object obj)
    {
    }

    
    public void pcCopyKeyFieldsFromObjectId(Object obj)
    {
    }

    
    public Object pcNewObjectIdInstance()
    {
        return null;
    }

    
    public Object pcNewObjectIdInstance(Object obj)
    {
        return null;
    }

    /**
     * Without a manager this is a plain read; with one, accessingField receives the absolute index
     * (inherited count plus 0) before the field is returned.
     */
    private static final String pcGetcreatedMode(PushResource pushresource)
    {
        if(pushresource.pcStateManager == null)
        {
            return pushresource.createdMode;
        } else
        {
            int i = pcInheritedFieldCount + 0;
            pushresource.pcStateManager.accessingField(i);
            return pushresource.createdMode;
        }
    }

    /**
     * With a manager attached the field is not assigned here; the old and new values go to
     * settingStringField, which is responsible for the write.
     */
    private static final void pcSetcreatedMode(PushResource pushresource, String s)
    {
        if(pushresource.pcStateManager == null)
        {
            pushresource.createdMode = s;
        } else
        {
            pushresource.pcStateManager.settingStringField(pushresource, pcInheritedFieldCount + 0, pushresource.createdMode, s, 0);
            return;
        }
    }

    private static final String pcGetcreatedTime(PushResource pushresource)
    {
        if(pushresource.pcStateManager == null)
        {
            return pushresource.createdTime;
        } else
        {
            int i = pcInheritedFieldCount + 1;
            pushresource.pcStateManager.accessingField(i);
            return pushresource.createdTime;
        }
    }

    private static final void pcSetcreatedTime(PushResource pushresource, String s)
    {
        if(pushresource.pcStateManager == null)
        {
            pushresource.createdTime = s;
        } else
        {
            pushresource.pcStateManager.settingStringField(pushresource, pcInheritedFieldCount + 1, pushresource.createdTime, s, 0);
            return;
        }
    }

    private static final String pcGetlastUpdatedTime(PushResource pushresource)
    {
        if(pushresource.pcStateManager == null)
        {
            return pushresource.lastUpdatedTime;
        } else
        {
            int i = pcInheritedFieldCount + 2;
            pushresource.pcStateManager.accessingField(i);
            return pushresource.lastUpdatedTime;
        }
    }

    private static final void pcSetlastUpdatedTime(PushResource pushresource, String s)
    {
        if(pushresource.pcStateManager == null)
        {
            pushresource.lastUpdatedTime = s;
        } else
        {
            pushresource.pcStateManager.settingStringField(pushresource, pcInheritedFieldCount + 2, pushresource.lastUpdatedTime, s, 0);
            return;
        }
    }

    /**
     * Java-transient, so a deserialized copy starts with no manager and every accessor takes the
     * plain-field path.
     */
    protected transient StateManager pcStateManager;

    static 
    {
        // Registers field names, types and flags with PCRegistry when the class loads, with a null
        // persistent superclass.
        PCRegistry.register(class$Lcom$ibm$pushworks$server$entities$PushResource != null? class$Lcom$ibm$pushworks$server$entities$PushResource: (class$Lcom$ibm$pushworks$server$entities$PushResource = class$("com.ibm.pushworks.server.entities.PushResource")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, null, null);
    }
    
    
    
    
    
    
    
    
    
    
    

    private transient Object pcDetachedState;

    /**
     * An attached manager answers definitively; otherwise any stored detached state other than the
     * DESERIALIZED marker means detached, and the remaining cases yield null, meaning
     * undetermined, because pcisDetachedStateDefinitive returns false.
     */
    public Boolean pcIsDetached()
    {
        if(pcStateManager != null)
            if(pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        if(!pcisDetachedStateDefinitive())
            return null;
        return pcGetDetachedState() != null ? null : Boolean.FALSE;
    }

    private boolean pcisDetachedStateDefinitive()
    {
        return false;
    }

    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object obj)
    {
        pcDetachedState = obj;
    }

    private void writeObject(ObjectOutputStream objectoutputstream)
        throws IOException
    {
        // Captured before defaultWriteObject so the answer reflects the manager's state at the
        // start of writing; only then is the in-memory detached state cleared.
        boolean flag = pcSerializing();
        objectoutputstream.defaultWriteObject();
        if(flag)
            pcSetDetachedState(null);
    }

    private void readObject(ObjectInputStream objectinputstream)
        throws IOException, ClassNotFoundException
    {
        // Set before reading fields so a deserialized copy carries the DESERIALIZED marker, which
        // pcIsDetached treats as neither attached nor detached and answers null.
        pcSetDetachedState(PersistenceCapable.DESERIALIZED);
        objectinputstream.defaultReadObject();
    }
}
