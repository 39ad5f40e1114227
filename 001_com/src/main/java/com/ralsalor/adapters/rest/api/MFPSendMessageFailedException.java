/*
 * Unchecked exception declared by PushAPI.sendMessage, built either from a message or from a
 * wrapped cause.
 */
package com.ralsalor.adapters.rest.api;

public class MFPSendMessageFailedException extends MFPServerOperationException {

    private static final long serialVersionUID = 1L;

    public MFPSendMessageFailedException(String msg) {
        super(msg);
    }

    public MFPSendMessageFailedException(Throwable e) {
        super(e);
    }
}
