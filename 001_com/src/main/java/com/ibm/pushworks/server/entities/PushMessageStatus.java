/*
 * Maps a push message's delivery status to the PUSH_MESSAGE_STATUS table through JPA, and
 * implements OpenJPA's PersistenceCapable contract by hand. Each public getter and setter goes
 * through a private static pcGet/pcSet accessor. With no state manager attached, the accessor
 * reads or writes the field directly; once attached, it reports the access or change to the state
 * manager first. The static initializer registers field names, types and flags with PCRegistry in
 * a fixed order. The index switches and accessor offsets all rely on that order. The
 * PrePersist/PreUpdate hook stops any row without a message id from being written.
 */
package com.ibm.pushworks.server.entities;

import com.ibm.pushworks.server.common.MessageStatus;
import com.ibm.pushworks.server.exceptions.PushWorksException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity
@Table(name = "PUSH_MESSAGE_STATUS")
@NamedQueries({
	// Both queries bind :messageId, and the second also binds :applicationId. Callers look them up
	// by the QUERY_* constants below, so a constant and its annotation name must stay identical.
	@NamedQuery(
			name = PushMessageStatus.QUERY_GET_BY_MESSAGEID, 
			query = "SELECT a FROM PushMessageStatus a WHERE a.messageId = :messageId"
	),	
	@NamedQuery(
			name = PushMessageStatus.QUERY_GET_BY_MESSAGEID_AND_APPID, 
			query = "SELECT a FROM PushMessageStatus a WHERE a.messageId = :messageId AND a.applicationId = :applicationId"
	)	
})
public class PushMessageStatus extends PushResource implements PersistenceCapable {

	private final String mfpEntityType = "PushMessageStatus";

	private static final long serialVersionUID = 1L;

	public static final String QUERY_GET_BY_MESSAGEID = "PushMessageStatus.getById";
	public static final String QUERY_GET_BY_MESSAGEID_AND_APPID = "PushMessageStatus.getByIdAndAppId";	
	
	// Required at the column level and also checked by checkMessageIdNotNull before every insert
	// and update.
	@Column(name = "MESSAGEID", nullable = false)
	private String messageId;
	
	@Column(name = "APPLICATIONID")
	private String applicationId;
	
	// The database column holds at most 256 characters; the entity itself does not trim longer
	// alerts.
	@Column(name = "MESSAGE_ALERT", length=256)
	private String alert;
	
	@Column(name = "MESSAGE", length=6000)
	private String message;
	
	@Column(name = "STATUS")
	private MessageStatus status;

	@Column(name = "ADDITIONALINFO")
	private String additionalInfo;

	// Starts at 0 on a new instance, and pcClearFields resets it to 0 as well.
	@Column(name = "BATCH_NUMBER")
	private int batchNumber = 0;
	
	// Left null until the provider assigns a generated value, which is why copy() can leave it
	// unset.
	@Id
	@GeneratedValue
	@Column(name = "ID", nullable=false)
	private Long id;
	
	// Every accessor in this class calls its pc helper instead of touching the field, so an
	// attached state manager can load the value lazily and track changes.
	@Override
	public Long getId() {
		return pcGetid(this);
	}

	@Override
	public void setId(Long id) {
		pcSetid(this, id);
	}

	public String getMessageId() {
		return pcGetmessageId(this);
	}

	public void setMessageId(String messageId) {
		pcSetmessageId(this, messageId);
	}

	public String getAlert() {
		return pcGetalert(this);
	}

	public void setAlert(String alert) {
		pcSetalert(this, alert);
	}

	public String getMessage() {
		return pcGetmessage(this);
	}

	public void setMessage(String message) {
		pcSetmessage(this, message);
	}

	// Runs before both the first insert and every update. The message id is read through the
	// getter, so a managed instance has the field loaded before the check. The exception carries a
	// message key, not literal text.
	@PreUpdate
    @PrePersist
    public void checkMessageIdNotNull() {
    	if ( getMessageId() == null ) {
    		throw new PushWorksException("logger.messageIdNotSet");
    	}
    }
	
	public String getApplicationId() {
		return pcGetapplicationId(this);
	}

	public void setApplicationId(String applicationId) {
		pcSetapplicationId(this, applicationId);
	}
	
	public MessageStatus getStatus() {
		return pcGetstatus(this);
	}

	public void setStatus(MessageStatus status) {
		pcSetstatus(this, status);
	}

	public String getAdditionalInfo() {
		return pcGetadditionalInfo(this);
	}

	public void setAdditionalInfo(String additionalInfo) {
		pcSetadditionalInfo(this, additionalInfo);
	}
	
	public int getBatchNumber() {
		return pcGetbatchNumber(this);
	}
	
	public void setBatchNumber(int batchNumber) {
		pcSetbatchNumber(this, batchNumber);
	}
	
	// Copies the seven own data fields but not id, so the new detached instance has a null key and
	// gets a fresh generated id if persisted. The new object has no state manager, so its setters
	// write the fields directly.
	public PushMessageStatus copy() {
		PushMessageStatus msgStatus = new PushMessageStatus();
		msgStatus.setAlert(this.getAlert());
		msgStatus.setApplicationId(this.getApplicationId());
		msgStatus.setMessage(this.getMessage());
		msgStatus.setMessageId(this.getMessageId());
		msgStatus.setStatus(this.getStatus());
		msgStatus.setAdditionalInfo(this.getAdditionalInfo());
		msgStatus.setBatchNumber(this.getBatchNumber());
		return msgStatus;
	}
	
	// OpenJPA persistence-capable contract: field access is routed through the state manager when attached
	private static int pcInheritedFieldCount = PushResource.pcGetManagedFieldCount ();
	// Tells the OpenJPA runtime which version of the persistence-capable contract these methods
	// follow.
	public int pcGetEnhancementContractVersion () { return 2; }
	static Class classPushResource;
	// Resolved once at class load and passed to PCRegistry, so the runtime can link this type's
	// field indices to those of PushResource.
	private static Class pcPCSuperclass = (classPushResource != null)? classPushResource: (classPushResource = classForName("com.ibm.pushworks.server.entities.PushResource"));
	// Resets every own field to its Java default (null, or 0 for batchNumber) after the superclass
	// clears its own fields. pcNewInstance uses this when asked for a cleared instance.
	protected void pcClearFields () { super.pcClearFields (); additionalInfo = null; alert = null; applicationId = null; batchNumber = 0; id = null; message = null; messageId = null; status = null; }
	 // Turns a checked ClassNotFoundException into NoClassDefFoundError, so the lazy class lookups
	 // can be used inside field initializers and the static block.
	 static Class classForName(String s) { try { return Class.forName(s); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
	// Filled in the static block in the same order as the local indices 0 to 7 used by every
	// switch below.
	private static String [] pcFieldNames;
	private static Class [] pcFieldTypes;
	private static byte [] pcFieldFlags;
	static Class classString;
	static Class classLong;
	static Class classMessageStatus;
	// Builds an empty instance bound to the given state manager. If clear is set, the fields are
	// reset first. Then the LongId's value is copied into id, so the instance already carries its
	// key before any other field loads.
	public PersistenceCapable pcNewInstance (StateManager sm, Object oid, boolean clear) { PushMessageStatus result = new PushMessageStatus (); if (clear) { result.pcClearFields (); } result.pcStateManager = sm; result.pcCopyKeyFieldsFromObjectId (oid); return result; }
	// Same as the previous method, but without an object id, so id stays at whatever the
	// constructor or clear left.
	public PersistenceCapable pcNewInstance (StateManager sm, boolean clear) { PushMessageStatus result = new PushMessageStatus (); if (clear) { result.pcClearFields (); } result.pcStateManager = sm; return result; }
	// Eight own fields are stacked on top of the superclass count. A further subclass would start
	// its own indices after these.
	protected static int pcGetManagedFieldCount () { return 8 + PushResource.pcGetManagedFieldCount (); }
	// Turns an absolute index into a local one by subtracting the inherited count. A negative
	// result goes to PushResource. Otherwise the state manager supplies the new value. For
	// example, with 3 inherited fields, index 9 becomes local 6 and replaces messageId.
	public void pcReplaceField (int index) { int i = index - pcInheritedFieldCount; if (i < 0) { super.pcReplaceField (index); return; } switch (i) { case 0: additionalInfo = (String) pcStateManager.replaceStringField (this, index); return; case 1: alert = (String) pcStateManager.replaceStringField (this, index); return; case 2: applicationId = (String) pcStateManager.replaceStringField (this, index); return; case 3: batchNumber = (int) pcStateManager.replaceIntField (this, index); return; case 4: id = (Long) pcStateManager.replaceObjectField (this, index); return; case 5: message = (String) pcStateManager.replaceStringField (this, index); return; case 6: messageId = (String) pcStateManager.replaceStringField (this, index); return; case 7: status = (MessageStatus) pcStateManager.replaceObjectField (this, index); return; default: throw new IllegalArgumentException (); } }
	public void pcReplaceFields (int[] indices) { for (int i = 0; i < indices.length; i++) { pcReplaceField (indices [i]); } }
	// Mirrors pcReplaceField, but in reverse: it hands the current value of the indexed field to
	// the state manager, using the same index mapping.
	public void pcProvideField (int index) { int i = index - pcInheritedFieldCount; if (i < 0) { super.pcProvideField (index); return; } switch (i) { case 0: pcStateManager.providedStringField (this, index, additionalInfo); return; case 1: pcStateManager.providedStringField (this, index, alert); return; case 2: pcStateManager.providedStringField (this, index, applicationId); return; case 3: pcStateManager.providedIntField (this, index, batchNumber); return; case 4: pcStateManager.providedObjectField (this, index, id); return; case 5: pcStateManager.providedStringField (this, index, message); return; case 6: pcStateManager.providedStringField (this, index, messageId); return; case 7: pcStateManager.providedObjectField (this, index, status); return; default: throw new IllegalArgumentException (); } }
	public void pcProvideFields (int[] indices) { for (int i = 0; i < indices.length; i++) { pcProvideField (indices [i]); } }
	// Copies one field directly from another instance, bypassing the state manager, with inherited
	// indices delegated upward. Any index beyond the eight own fields throws.
	protected void pcCopyField (PushMessageStatus fromObject, int index) { int i = index - pcInheritedFieldCount; if (i < 0) { super.pcCopyField (fromObject, index); return; } switch (i) { case 0: additionalInfo = fromObject.additionalInfo; return; case 1: alert = fromObject.alert; return; case 2: applicationId = fromObject.applicationId; return; case 3: batchNumber = fromObject.batchNumber; return; case 4: id = fromObject.id; return; case 5: message = fromObject.message; return; case 6: messageId = fromObject.messageId; return; case 7: status = fromObject.status; return; default: throw new IllegalArgumentException (); } }
	// Copying is allowed only between instances that share the same non-null state manager.
	// Otherwise it throws IllegalArgumentException or IllegalStateException before any field is
	// copied.
	public void pcCopyFields (Object fromObject, int[] indices) { PushMessageStatus sm = (PushMessageStatus) fromObject; if (sm.pcStateManager != pcStateManager) { throw new IllegalArgumentException (); } if (pcStateManager == null) { throw new IllegalStateException (); } for (int i = 0; i < indices.length; i ++) { pcCopyField (sm, indices [i]); } }
	public void pcCopyKeyFieldsToObjectId (FieldSupplier s, Object obj) { throw new InternalException (); }
	public void pcCopyKeyFieldsToObjectId (Object obj) { throw new InternalException (); }
	// Unwraps the LongId and stores its value at this type's id slot, local index 4, through the
	// field consumer after the superclass has stored its keys.
	public void pcCopyKeyFieldsFromObjectId (FieldConsumer s, Object obj) { super.pcCopyKeyFieldsFromObjectId (s, obj); LongId oid = (LongId) obj; s.storeObjectField (4 + pcInheritedFieldCount, new Long (oid.getId ())); }
	// Sets id straight from the LongId's value, with no state-manager call.
	public void pcCopyKeyFieldsFromObjectId (Object obj) { super.pcCopyKeyFieldsFromObjectId (obj); LongId oid = (LongId) obj; id = new Long (oid.getId ()); }
	// Builds a LongId for this class from a string form of the key. The cached Class object is
	// looked up on first use.
	public Object pcNewObjectIdInstance (Object obj) { return new LongId ((classPushMessageStatus != null)?classPushMessageStatus:(classPushMessageStatus = classForName("com.ibm.pushworks.server.entities.PushMessageStatus")), (String) obj); }
	// Builds a LongId from the current id field, read directly without state-manager notification.
	public Object pcNewObjectIdInstance () { return new LongId ((classPushMessageStatus != null)?classPushMessageStatus:(classPushMessageStatus = classForName("com.ibm.pushworks.server.entities.PushMessageStatus")), id); }
	 // Each getter helper notifies the state manager of its absolute index (inherited count plus a
	 // fixed local offset, here 0) before reading, so a lazily loaded field is fetched first.
	 private static final String pcGetadditionalInfo (PushMessageStatus instance) { if (instance.pcStateManager == null) { return instance.additionalInfo; } int idx = PushMessageStatus.pcInheritedFieldCount + 0; instance.pcStateManager.accessingField (idx); return instance.additionalInfo; }
	 // Each setter helper passes the old and new values to the state manager. The state manager
	 // then decides how to store the value and mark the field dirty, so the helper does not assign
	 // the field itself when attached.
	 private static final void pcSetadditionalInfo (PushMessageStatus instance, String val) { if (instance.pcStateManager == null) { instance.additionalInfo = val; return; } instance.pcStateManager.settingStringField (instance, PushMessageStatus.pcInheritedFieldCount + 0, instance.additionalInfo, val, 0); }
	 private static final String pcGetalert (PushMessageStatus instance) { if (instance.pcStateManager == null) { return instance.alert; } int idx = PushMessageStatus.pcInheritedFieldCount + 1; instance.pcStateManager.accessingField (idx); return instance.alert; }
	 private static final void pcSetalert (PushMessageStatus instance, String val) { if (instance.pcStateManager == null) { instance.alert = val; return; } instance.pcStateManager.settingStringField (instance, PushMessageStatus.pcInheritedFieldCount + 1, instance.alert, val, 0); }
	 private static final String pcGetapplicationId (PushMessageStatus instance) { if (instance.pcStateManager == null) { return instance.applicationId; } int idx = PushMessageStatus.pcInheritedFieldCount + 2; instance.pcStateManager.accessingField (idx); return instance.applicationId; }
	 private static final void pcSetapplicationId (PushMessageStatus instance, String val) { if (instance.pcStateManager == null) { instance.applicationId = val; return; } instance.pcStateManager.settingStringField (instance, PushMessageStatus.pcInheritedFieldCount + 2, instance.applicationId, val, 0); }
	 // The int field uses the int-specific state-manager calls, so its value is never boxed.
	 private static final int pcGetbatchNumber (PushMessageStatus instance) { if (instance.pcStateManager == null) { return instance.batchNumber; } int idx = PushMessageStatus.pcInheritedFieldCount + 3; instance.pcStateManager.accessingField (idx); return instance.batchNumber; }
	 private static final void pcSetbatchNumber (PushMessageStatus instance, int val) { if (instance.pcStateManager == null) { instance.batchNumber = val; return; } instance.pcStateManager.settingIntField (instance, PushMessageStatus.pcInheritedFieldCount + 3, instance.batchNumber, val, 0); }
	 private static final Long pcGetid (PushMessageStatus instance) { if (instance.pcStateManager == null) { return instance.id; } int idx = PushMessageStatus.pcInheritedFieldCount + 4; instance.pcStateManager.accessingField (idx); return instance.id; }
	 private static final void pcSetid (PushMessageStatus instance, Long val) { if (instance.pcStateManager == null) { instance.id = val; return; } instance.pcStateManager.settingObjectField (instance, PushMessageStatus.pcInheritedFieldCount + 4, instance.id, val, 0); }
	 private static final String pcGetmessage (PushMessageStatus instance) { if (instance.pcStateManager == null) { return instance.message; } int idx = PushMessageStatus.pcInheritedFieldCount + 5; instance.pcStateManager.accessingField (idx); return instance.message; }
	 private static final void pcSetmessage (PushMessageStatus instance, String val) { if (instance.pcStateManager == null) { instance.message = val; return; } instance.pcStateManager.settingStringField (instance, PushMessageStatus.pcInheritedFieldCount + 5, instance.message, val, 0); }
	 private static final String pcGetmessageId (PushMessageStatus instance) { if (instance.pcStateManager == null) { return instance.messageId; } int idx = PushMessageStatus.pcInheritedFieldCount + 6; instance.pcStateManager.accessingField (idx); return instance.messageId; }
	 private static final void pcSetmessageId (PushMessageStatus instance, String val) { if (instance.pcStateManager == null) { instance.messageId = val; return; } instance.pcStateManager.settingStringField (instance, PushMessageStatus.pcInheritedFieldCount + 6, instance.messageId, val, 0); }
	 private static final MessageStatus pcGetstatus (PushMessageStatus instance) { if (instance.pcStateManager == null) { return instance.status; } int idx = PushMessageStatus.pcInheritedFieldCount + 7; instance.pcStateManager.accessingField (idx); return instance.status; }
	 private static final void pcSetstatus (PushMessageStatus instance, MessageStatus val) { if (instance.pcStateManager == null) { instance.status = val; return; } instance.pcStateManager.settingObjectField (instance, PushMessageStatus.pcInheritedFieldCount + 7, instance.status, val, 0); }
	// pcSerializing is checked before the fields are written. If it reports true, the detached
	// state is cleared only after defaultWriteObject has finished.
	private void writeObject (java.io.ObjectOutputStream out) throws java.io.IOException { boolean serializing = pcSerializing(); out.defaultWriteObject (); if (serializing) pcSetDetachedState (null); }
	// The instance is marked as deserialized before its fields are read back, so the runtime can
	// tell it came from a stream.
	private void readObject (java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException { pcSetDetachedState (PersistenceCapable.DESERIALIZED); in.defaultReadObject (); }
	// Cached on first lookup. The static block that follows registers this class with PCRegistry,
	// together with its names, types, flags, superclass, alias and a prototype instance used for
	// creating new instances.
	static Class classPushMessageStatus;
	static { pcFieldNames = new String [] { "additionalInfo", "alert", "applicationId", "batchNumber", "id", "message", "messageId", "status" }; pcFieldTypes = new Class [] { (classString != null)?classString:(classString = classForName("java.lang.String")), (classString != null)?classString:(classString = classForName("java.lang.String")), (classString != null)?classString:(classString = classForName("java.lang.String")), Integer.TYPE, (classLong != null)?classLong:(classLong = classForName("java.lang.Long")), (classString != null)?classString:(classString = classForName("java.lang.String")), (classString != null)?classString:(classString = classForName("java.lang.String")), (classMessageStatus != null)?classMessageStatus:(classMessageStatus = classForName("com.ibm.pushworks.server.common.MessageStatus")) }; pcFieldFlags = new byte [] { 26, 26, 26, 26, 26, 26, 26, 26 }; PCRegistry.register ((classPushMessageStatus != null)?classPushMessageStatus:(classPushMessageStatus = classForName("com.ibm.pushworks.server.entities.PushMessageStatus")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PushMessageStatus", new PushMessageStatus ()); }
}
