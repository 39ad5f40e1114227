package com.ralsalor.common.type;

import java.io.Serializable;

/**
 * Identifies one two-phase-commit transaction: its id, the id of the transaction before it, whether
 * this node writes the shared database for it, and how long the prepared step may wait for its
 * commit (0 or less: the runtime's own timeout).
 */
public class TransactionDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private long currentTransactionId;
    private long previousTransactionId;
    private boolean dbMaster;
    private long commitTimeout;

    public TransactionDetails() {
    }

    public TransactionDetails(long currentTransactionId, long previousTransactionId) {
        this.currentTransactionId = currentTransactionId;
        this.previousTransactionId = previousTransactionId;
    }

    public long getCurrentTransactionId() {
        return currentTransactionId;
    }

    public void setCurrentTransactionId(long currentTransactionId) {
        this.currentTransactionId = currentTransactionId;
    }

    public long getPreviousTransactionId() {
        return previousTransactionId;
    }

    public void setPreviousTransactionId(long previousTransactionId) {
        this.previousTransactionId = previousTransactionId;
    }

    public boolean isDbMaster() {
        return dbMaster;
    }

    public void setDbMaster(boolean dbMaster) {
        this.dbMaster = dbMaster;
    }

    public long getCommitTimeout() {
        return commitTimeout;
    }

    public void setCommitTimeout(long commitTimeout) {
        this.commitTimeout = commitTimeout;
    }

    @Override
    public String toString() {
        return "current=" + currentTransactionId + ", previous=" + previousTransactionId;
    }
}
