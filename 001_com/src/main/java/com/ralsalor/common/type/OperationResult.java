/*
 * Immutable result record; the three-argument constructor delegates to the four-argument one, and
 * toString combines the node, the transaction and the status into one line.
 */
package com.ralsalor.common.type;

import com.ralsalor.common.status.StatusMessage;

import java.beans.ConstructorProperties;

/**
 * What one management operation did on one node: its status, the statuses of its steps, the
 * transaction it ran in and the node.
 */
public class OperationResult {

    private final StatusMessage statusMessage;
    private final StatusMessage[] children;
    private final TransactionDetails transactionDetails;
    private final NodeInformation nodeInformation;

    public OperationResult(StatusMessage statusMessage, TransactionDetails transactionDetails, NodeInformation nodeInformation) {
        // Supplies an empty children array rather than null, so callers of getChildren can loop
        // over it without a null check when there are no step statuses.
        this(statusMessage, new StatusMessage[0], transactionDetails, nodeInformation);
    }

    @ConstructorProperties({"statusMessage", "children", "transactionDetails", "nodeInformation"})
    public OperationResult(StatusMessage statusMessage, StatusMessage[] children, TransactionDetails transactionDetails,
            NodeInformation nodeInformation) {
        this.statusMessage = statusMessage;
        // Keeps the caller's array itself, not a copy, so changes to its elements show through
        // getChildren.
        this.children = children;
        this.transactionDetails = transactionDetails;
        this.nodeInformation = nodeInformation;
    }

    public StatusMessage getStatusMessage() {
        return statusMessage;
    }

    public StatusMessage[] getChildren() {
        return children;
    }

    public TransactionDetails getTransactionDetails() {
        return transactionDetails;
    }

    public NodeInformation getNodeInformation() {
        return nodeInformation;
    }

    @Override
    public String toString() {
        // Leaves out the children; nodeInformation prints in its cell/node/server form, and any
        // null part prints as "null".
        return nodeInformation + " " + transactionDetails + ": " + statusMessage;
    }
}
