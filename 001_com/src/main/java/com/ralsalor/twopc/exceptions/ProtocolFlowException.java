package com.ralsalor.twopc.exceptions;

import com.ralsalor.common.type.TransactionDetails;

/**
 * A step of the two-phase-commit protocol came in a sequence the protocol does not allow, such as
 * the same transaction started twice.
 */
public class ProtocolFlowException extends Exception {

    private static final long serialVersionUID = 1L;

    private final TransactionDetails transactionDetails;

    public ProtocolFlowException(String message, TransactionDetails transactionDetails) {
        super(message);
        this.transactionDetails = transactionDetails;
    }

    public TransactionDetails getTransactionDetails() {
        return transactionDetails;
    }
}
