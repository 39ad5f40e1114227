/*
 * Stores one push notification message as a JPA entity in the PUSH_MESSAGE table, with named
 * queries that find messages by message id, by message id and application id, or by application
 * id, and that count messages per application. The public getters and setters call static
 * pcGet/pcSet helpers, which touch the field directly when no StateManager is attached and
 * otherwise report the access or write to the OpenJPA StateManager inherited from PushResource.
 * The static initializer registers field names and types with PCRegistry. Each field's number is
 * its position in pcFieldNames plus the superclass's managed field count, and pcReplaceField,
 * pcProvideField, pcCopyField, the accessors and the key methods all rely on that numbering. A
 * lifecycle callback rejects a missing messageId before every insert or update, and the
 * serialization hooks adjust detached state.
 */
package com.ibm.pushworks.server.entities;

import com.ibm.pushworks.server.exceptions.PushWorksException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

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

/**
 * Callers must bind :messageId and :applicationId by these exact names; the count query counts the
 * id values of one application's messages.
 */
@Entity
@Table(name = "PUSH_MESSAGE")
@NamedQueries(value = {
        @NamedQuery(name = PushMessage.QUERY_GET_BY_MESSAGEID, query = "SELECT a FROM PushMessage a WHERE a.messageId = :messageId"),
        @NamedQuery(name = PushMessage.QUERY_GET_BY_MESSAGEID_AND_APPID, query = "SELECT a FROM PushMessage a WHERE a.messageId = :messageId AND a.applicationId = :applicationId"),
        @NamedQuery(name = PushMessage.QUERY_GET_BY_APPID, query = "SELECT a FROM PushMessage a WHERE a.applicationId = :applicationId"),
        @NamedQuery(name = PushMessage.QUERY_GET_MESSAGE_COUNT_BY_APPID, query = "SELECT COUNT(d.id) FROM PushMessage d WHERE d.applicationId = :applicationId")
})
public class PushMessage extends PushResource implements PersistenceCapable {

	private final String mfpEntityType = "PushMessage";

	private static final long serialVersionUID = 1L;

	// These constants feed both the annotations above and callers' named-query lookups, so a query
	// name changes in one place.
	public static final String QUERY_GET_BY_MESSAGEID = "PushMessage.getById";
	public static final String QUERY_GET_BY_MESSAGEID_AND_APPID = "PushMessage.getByIdAndAppId";
	public static final String QUERY_GET_BY_APPID = "PushMessage.getByAppId";
	public static final String QUERY_GET_MESSAGE_COUNT_BY_APPID = "PushMessage.getCountOfMessageByAppId";

	// The database column forbids null, and checkMessageIdNotNull rejects a null messageId in Java
	// before the row is written.
	@Column(name="MESSAGEID", nullable=false)
	private String messageId;
	
	@Column(name="APPLICATIONID")
	private String applicationId;
	
	@Column(name="MESSAGE_ALERT",length=256)
	private String alert;
	
	@Column(name="MESSAGE",length=6000)
	private String message;
	
	// The provider generates the key on persist; copy() leaves it null, so a copy that is
	// persisted gets a new key.
	@Id
	@GeneratedValue
	@Column(name="ID", nullable=false)
	private Long id;

	/**
	 * @return the id
	 */
	@Override
	public Long getId() {
		// Going through pcGetid lets an attached StateManager see the access before the value is
		// returned.
		return pcGetid(this);
	}

	/**
	 * @param id the id to set
	 */
	@Override
	public void setId(Long id) {
		pcSetid(this, id);
	}

	/**
	 * @return the messageId
	 */
	public String getMessageId() {
		return pcGetmessageId(this);
	}

	/**
	 * @param messageId the messageId to set
	 */
	public void setMessageId(String messageId) {
		pcSetmessageId(this,messageId);
	}
	
	/**
	 * @return the alert
	 */
	public String getAlert() {
		return pcGetalert(this);
	}

	/**
	 * @param alert the alert to set
	 */
	public void setAlert(String alert) {
		pcSetalert(this, alert);
	}
	
	/**
	 * @return the message
	 */	
	public String getMessage() {
		return pcGetmessage(this);
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		pcSetmessage(this, message);
	}

	// Runs before both insert and update; it throws PushWorksException with a message key and no
	// arguments, and that exception propagates out of the persist or flush.
	@PreUpdate
	@PrePersist
	public void checkMessageIdNotNull(){
		if(this.getMessageId() == null){
			throw new PushWorksException("logger.messageIdNotSet", new Object[0]);
		}
	}
	
	/**
	 * @return the applicationId
	 */
	public String getApplicationId() {
		return pcGetapplicationId(this);
	}

	/**
	 * @param applicationId the applicationId to set
	 */
	public void setApplicationId(String applicationId) {
		pcSetapplicationId(this, applicationId);
	}

	/**
	 * Creates a new entity holding this entity's properties.
	 * Does not copy the ID value
	 */
	public PushMessage copy() {
		// The new instance has no StateManager, so each pcSet call below writes its field
		// directly. Reads from this instance still notify its StateManager. Only these four fields
		// are copied, not id and not any field of PushResource.
		PushMessage tmp = new PushMessage();
		pcSetalert(tmp,pcGetalert(this));
		pcSetapplicationId(tmp,pcGetapplicationId(this));
		pcSetmessage(tmp,pcGetmessage(this));
		pcSetmessageId(tmp,pcGetmessageId(this));
		return tmp;
	}


	// OpenJPA reads this number to identify the enhancement contract this class follows.
	public int pcGetEnhancementContractVersion() {
		return 2;
	}


	// OpenJPA enhancement metadata
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;
	// Offset added to every local field number. It is read from PushResource when the class
	// initializes, so the superclass's fields come first in the numbering.
	private static int pcInheritedFieldCount = com.ibm.pushworks.server.entities.PushResource.pcGetManagedFieldCount();
	// Class objects are cached here the first time classForName resolves them, which is why every
	// use checks for null first.
	static Class pushResourceClass;
	static Class stringClass;
	static Class longClass;
	static Class pushMessageClass;

	// Turns the checked ClassNotFoundException into an Error so the lookup can be used inside
	// field initializers and static expressions.
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static {
		// The array order fixes the local numbers: alert 0, applicationId 1, id 2, message 3,
		// messageId 4. The switch cases, the pcFieldTypes entries and the accessor offsets must
		// follow the same order.
		pcFieldNames = (new String[] { "alert", "applicationId", "id",
				"message", "messageId" });
		pcFieldTypes = (new Class[] {
				stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
				stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
				longClass != null ? longClass : (longClass = classForName("java.lang.Long")),
				stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
				stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) });
		pcFieldFlags = (new byte[] { 26, 26, 26, 26, 26 });
		pcPCSuperclass = pushResourceClass != null ? pushResourceClass
				: (pushResourceClass = classForName("com.ibm.pushworks.server.entities.PushResource"));
		// Registers the metadata with a prototype PushMessage, on which pcNewInstance can be
		// called to create further instances.
		PCRegistry
				.register(
						pushMessageClass != null ? pushMessageClass
								: (pushMessageClass = classForName("com.ibm.pushworks.server.entities.PushMessage")),
						pcFieldNames, pcFieldTypes,
						pcFieldFlags, pcPCSuperclass, "PushMessage",
						new PushMessage());
	}

	// Clears the superclass's fields first, then the five declared here, without notifying any
	// StateManager.
	protected void pcClearFields() {
		super.pcClearFields();
		alert = null;
		applicationId = null;
		id = null;
		message = null;
		messageId = null;
	}

	// Creates a fresh instance bound to the given StateManager and fills id from the LongId passed
	// as oid.
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid,
			boolean clearFields) {
		PushMessage pcObj = new PushMessage();
		if (clearFields)
			pcObj.pcClearFields();
		pcObj.pcStateManager = stateManager;
		pcObj.pcCopyKeyFieldsFromObjectId(oid);
		return pcObj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager,
			boolean clearFields) {
		PushMessage pcobj = new PushMessage();
		if (clearFields)
			pcobj.pcClearFields();
		pcobj.pcStateManager = stateManager;
		return pcobj;
	}

	protected static int pcGetManagedFieldCount() {
		// Five declared fields plus however many PushResource manages.
		return 5 + PushResource.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int i) {
		// For example, if PushResource managed 3 fields, absolute index 5 gives j = 2 and selects
		// id, while index 1 gives j = -2 and goes to the superclass.
		int j = i - pcInheritedFieldCount;
		if (j < 0) {
			super.pcReplaceField(i);
			return;
		}
		switch (j) {
		case 0:
			// Asks the StateManager for the value of this field and stores what it returns.
			alert = (String) pcStateManager.replaceStringField(this, i);
			return;
		case 1:
			applicationId = (String) pcStateManager.replaceStringField(this, i);
			return;
		case 2:
			id = (Long) pcStateManager.replaceObjectField(this, i);
			return;
		case 3:
			message = (String) pcStateManager.replaceStringField(this, i);
			return;
		case 4:
			messageId = (String) pcStateManager.replaceStringField(this, i);
			return;
		}
		// Reached only when j is 5 or more, an index past this class's fields.
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int fieldIndices[]) {
		int i = 0;
		// Handles each index in turn; an empty array changes nothing.
		do {
			if (i >= fieldIndices.length)
				break;
			pcReplaceField(fieldIndices[i]);
			i++;
		} while (true);
	}

	public void pcProvideField(int i) {
		// Hands the current raw value to the StateManager without calling accessingField.
		int j = i - pcInheritedFieldCount;
		if (j < 0) {
			super.pcProvideField(i);
			return;
		}
		switch (j) {
		case 0:
			pcStateManager.providedStringField(this, i, alert);
			return;
		case 1:
			pcStateManager.providedStringField(this, i, applicationId);
			return;
		case 2:
			pcStateManager.providedObjectField(this, i, id);
			return;
		case 3:
			pcStateManager.providedStringField(this, i, message);
			return;
		case 4:
			pcStateManager.providedStringField(this, i, messageId);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int fieldIndices[]) {
		int i = 0;
		do {
			if (i >= fieldIndices.length)
				break;
			pcProvideField(fieldIndices[i]);
			i++;
		} while (true);
	}

	protected void pcCopyField(PushMessage pcobj, int i) {
		// Copies raw field values from another instance, with no StateManager notification.
		int j = i - pcInheritedFieldCount;
		if (j < 0) {
			super.pcCopyField(pcobj, i);
			return;
		}
		switch (j) {
		case 0:
			alert = pcobj.alert;
			return;
		case 1:
			applicationId = pcobj.applicationId;
			return;
		case 2:
			id = pcobj.id;
			return;
		case 3:
			message = pcobj.message;
			return;
		case 4:
			messageId = pcobj.messageId;
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object other, int[] fieldIndices) {
		PushMessage source = (PushMessage)other;
		// Both objects must share the same StateManager, and it must not be null; otherwise
		// nothing is copied.
		if (source.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fieldIndices.length; i++) {
			pcCopyField(source, fieldIndices[i]);
		}
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldsupplier,
			Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fieldconsumer,
			Object oid) {
		// Lets the superclass store its key fields first, then stores id at absolute number 2 +
		// pcInheritedFieldCount through the consumer.
		super.pcCopyKeyFieldsFromObjectId(fieldconsumer, oid);
		LongId longId = (LongId) oid;
		fieldconsumer.storeObjectField(2 + pcInheritedFieldCount, new Long(longId
				.getId()));
	}


	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		super.pcCopyKeyFieldsFromObjectId(oid);
		LongId longId = (LongId) oid;
		// Assigns the field directly, unlike the FieldConsumer overload above.
		id = new Long(longId.getId());
	}

	public Object pcNewObjectIdInstance(Object obj) {
		return new LongId(
				pushMessageClass != null ? pushMessageClass : (pushMessageClass = classForName("com.ibm.pushworks.server.entities.PushMessage")),
				(String) obj);
	}

	public Object pcNewObjectIdInstance() {
		// Builds the object id from the raw id field, without calling accessingField.
		return new LongId(
				pushMessageClass != null ? pushMessageClass : (pushMessageClass = classForName("com.ibm.pushworks.server.entities.PushMessage")),
				id);
	}

	private static final String pcGetalert(PushMessage pcobj) {
		// With no StateManager the object is not managed and the field is read as is; otherwise
		// accessingField is called first so the manager can act before the value is returned.
		if (((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager == null) {
			return pcobj.alert;
		} else {
			int i = pcInheritedFieldCount + 0;
			((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager
					.accessingField(i);
			return pcobj.alert;
		}
	}

	private static final void pcSetalert(PushMessage pcobj, String value) {
		// With a StateManager attached, this method does not assign the field; it passes the field
		// number and the old and new values to settingStringField and leaves the write to the
		// manager.
		if (((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager == null) {
			pcobj.alert = value;
		} else {
			((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager
					.settingStringField(pcobj, pcInheritedFieldCount + 0,
							pcobj.alert, value, 0);
		}
	}

	private static final String pcGetapplicationId(PushMessage pcobj) {
		if (((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager == null) {
			return pcobj.applicationId;
		} else {
			int i = pcInheritedFieldCount + 1;
			((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager
					.accessingField(i);
			return pcobj.applicationId;
		}
	}

	private static final void pcSetapplicationId(PushMessage pcobj, String value) {
		if (((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager == null) {
			pcobj.applicationId = value;
		} else {
			((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager
					.settingStringField(pcobj, pcInheritedFieldCount + 1,
							pcobj.applicationId, value, 0);
		}
	}

	// Same pattern as pcGetalert, with local number 2.
	private static final Long pcGetid(PushMessage pcobj) {
		if (((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager == null) {
			return pcobj.id;
		} else {
			int i = pcInheritedFieldCount + 2;
			((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager
					.accessingField(i);
			return pcobj.id;
		}
	}

	// Uses settingObjectField because id is a Long, not a String.
	private static final void pcSetid(PushMessage pcobj, Long value) {
		if (((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager == null) {
			pcobj.id = value;
		} else {
			((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager
					.settingObjectField(pcobj, pcInheritedFieldCount + 2,
							pcobj.id, value, 0);
		}
	}

	// Same pattern as pcGetalert, with local number 3.
	private static final String pcGetmessage(PushMessage pcobj) {
		if (((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager == null) {
			return pcobj.message;
		} else {
			int i = pcInheritedFieldCount + 3;
			((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager
					.accessingField(i);
			return pcobj.message;
		}
	}

	private static final void pcSetmessage(PushMessage pcobj, String value) {
		if (((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager == null) {
			pcobj.message = value;
		} else {
			((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager
					.settingStringField(pcobj, pcInheritedFieldCount + 3,
							pcobj.message, value, 0);
		}
	}

	// Same pattern as pcGetalert, with local number 4.
	private static final String pcGetmessageId(PushMessage pcobj) {
		if (((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager == null) {
			return pcobj.messageId;
		} else {
			int i = pcInheritedFieldCount + 4;
			((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager
					.accessingField(i);
			return pcobj.messageId;
		}
	}

	// Same pattern as pcSetalert, with local number 4.
	private static final void pcSetmessageId(PushMessage pcobj, String value) {
		if (((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager == null) {
			pcobj.messageId = value;
		} else {
			((com.ibm.pushworks.server.entities.PushMessage) (pcobj)).pcStateManager
					.settingStringField(pcobj, pcInheritedFieldCount + 4,
							pcobj.messageId, value, 0);
		}
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		// Reads pcSerializing before writing the fields; when it returns true, detached state is
		// cleared only after defaultWriteObject has finished.
		boolean serializing = pcSerializing();
		stream.defaultWriteObject();
		if (serializing)
			pcSetDetachedState(null);
	}

	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		// Marks the instance as deserialized before any field values are read from the stream.
		pcSetDetachedState(PersistenceCapable.DESERIALIZED);
		stream.defaultReadObject();
	}
	
	
}
