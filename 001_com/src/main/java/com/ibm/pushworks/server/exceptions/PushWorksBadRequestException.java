/*
 * Signals a bad request; one constructor resolves a message ID with the invalid parameter name,
 * the other passes text unchanged.
 */
package com.ibm.pushworks.server.exceptions;

public class PushWorksBadRequestException extends PushWorksException {
    private static final long serialVersionUID = 1L;

    public PushWorksBadRequestException(String messageId, String invalidParamName) {
        super(messageId, new Object[]{invalidParamName});
    }

    public PushWorksBadRequestException(String message) {
        super(message);
    }

}
