package com.ibm.pushworks.server.exceptions;

/**
 * PushWorks Resource Not Found Exception.
 */
public class PushWorksEntityNotFoundException extends PushWorksDataStoreException {

	private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param entityType
     * @param entityId
     */
    public PushWorksEntityNotFoundException(String entityType, String entityId) {
        // Same parameter order as the "exists" case: entity type first, then entity ID.
        super("logger.resourceNotExist", new Object[]{entityType, entityId});
    }
}
