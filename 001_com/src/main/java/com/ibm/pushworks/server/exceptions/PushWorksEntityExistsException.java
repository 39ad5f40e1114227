/*
 * Reports an existing entity through the fixed message ID logger.resourceExist, filled with type
 * and ID.
 */
package com.ibm.pushworks.server.exceptions;

public class PushWorksEntityExistsException extends PushWorksDataStoreException {
	private static final long serialVersionUID = 1L;

	public PushWorksEntityExistsException(String entityType, String entityId) {
		super("logger.resourceExist", new Object[] {entityType, entityId});
	}
}
