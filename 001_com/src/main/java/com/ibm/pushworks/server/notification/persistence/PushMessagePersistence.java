/*
 * Writes message status records to a PushServiceStore without changing an existing row in place.
 * Each update looks up the statuses for an application, message and batch, copies the first one
 * and stores the copy with create. When the lookup finds nothing, nothing is written. The two
 * increment methods also retry lookups that fail with a data store exception.
 */
package com.ibm.pushworks.server.notification.persistence;

import com.ibm.pushworks.server.common.MessageStatus;
import com.ibm.pushworks.server.core.PushServiceStore;
import com.ibm.pushworks.server.entities.PushMessage;
import com.ibm.pushworks.server.entities.PushMessageStatus;
import com.ibm.pushworks.server.exceptions.PushWorksDataStoreException;

import java.util.List;

/**
 * Class to handle persistence of message status.
 *
 */
public class PushMessagePersistence {
	private PushServiceStore store;
	
	public PushMessagePersistence(PushServiceStore store) {
		this.store = store;
	}
	
	public void persist(PushMessageStatus pushMessage) {		
		store.create(pushMessage);
	}
	
	public void updateMessageStatus(String applicationId, String messageId, int totalDevices, int batchNumber) {
		// Only the first entry of the list is used; an empty list leaves the store untouched.
		List<PushMessageStatus> pushMessageStatusList = store.getMessageStatus(applicationId, messageId, batchNumber);
		
		if (pushMessageStatusList.size() > 0) {
			PushMessageStatus pm = pushMessageStatusList.get(0);
			PushMessageStatus newMessage = pm.copy();
			
			// Only the copy is marked COMPLETE, so the newly created record carries the status and
			// pm is left as it was.
			newMessage.setStatus(MessageStatus.COMPLETE);
			
			store.create(newMessage);
		}
	}
	
	public void incrementNumTargetDispatched(String applicationId, String messageId, int delta, int batchNumber) {
		int numAttempts = 0;
		boolean failed = true;
		// A data store exception is retried, and the tenth consecutive failure is rethrown to the
		// caller. The loop ends once the lookup succeeds; no copy is stored when no status is found.
		while (failed) {
			try {
				List<PushMessageStatus> pmList = store.getMessageStatus(applicationId, messageId, batchNumber);
				
				if (pmList.size() > 0) {
					PushMessageStatus pm = pmList.get(0);
					PushMessageStatus newMessage = pm.copy();
					
					store.create(newMessage);
				}
				failed = false;
			} catch (PushWorksDataStoreException e) {
				if (++numAttempts >= 10) {
					throw e;
				}
			}
		}
	}
	
	
	public void incrementMessageDeliveryFailed(String applicationId, String messageId, int delta, int batchNumber) {
		int numAttempts = 0;
		boolean failed = true;
		// Same retry loop as incrementNumTargetDispatched: up to ten attempts, with the tenth
		// failure rethrown.
		while (failed) {
			try {
				List<PushMessageStatus> pmList = store.getMessageStatus(applicationId, messageId, batchNumber);
				
				if (pmList.size() > 0) {
					PushMessageStatus pm = pmList.get(0);
					PushMessageStatus newMessage = pm.copy();
					
					store.create(newMessage);
				}
				failed = false;
			} catch (PushWorksDataStoreException e) {
				if (++numAttempts >= 10) {
					throw e;
				}
			}
		}
	}
	
	public PushMessage getByMessageId(String applicationId, String messageId) {
		// Fetches the single PushMessage whose applicationId and messageId parameters both match,
		// built through the store's query builder.
		return store.getSingleResult(store.queryBuilder(PushMessage.class).param("applicationId", applicationId).param("messageId", messageId).build());
	}
}
