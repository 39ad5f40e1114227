package com.ralsalor.twopc.exceptions;

import com.ralsalor.common.type.TransactionDetails;

/**
 * The runtime is not in step with the transaction sequence of the other nodes: the transaction it
 * received does not follow the last one it processed, so it needs a sync.
 */
public class OutOfSyncException extends Exception {

    private static final long serialVersionUID = 1L;

    private final TransactionDetails transactionDetails;
    private final Long lastProcessedTransactionId;

    /**
     * @param lastProcessedTransactionId the id of the last transaction this runtime processed
     */
    public OutOfSyncException(String message, TransactionDetails transactionDetails, Long lastProcessedTransactionId) {
        super(message);
        this.transactionDetails = transactionDetails;
        this.lastProcessedTransactionId = lastProcessedTransactionId;
    }

    public TransactionDetails getTransactionDetails() {
        return transactionDetails;
    }

    public Long getLastProcessedTransactionId() {
        return lastProcessedTransactionId;
    }
}
