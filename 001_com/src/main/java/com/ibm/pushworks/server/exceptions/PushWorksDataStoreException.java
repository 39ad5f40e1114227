package com.ibm.pushworks.server.exceptions;

/**
 * PushWorks Data Store Exception.
 */
public class PushWorksDataStoreException extends PushWorksException {

    /**
     * The serial version ID.
     */
    private static final long serialVersionUID = 2170922137668987416L;

    /**
     * Creates a new PushWorksDataStoreException with the specified message
     * ID and message parameters.
     *
     * @param messageId     The message ID of the exception.
     * @param messageParams The message parameters.
     */
    public PushWorksDataStoreException(String messageId, Object[] messageParams) {
        // The message text is resolved from the core bundle when the exception is built.
        super(messageId, messageParams);
    }

    public PushWorksDataStoreException(String message) {

        // The raw text is the message. No message ID or parameters are kept.
        super(message);
    }

}
