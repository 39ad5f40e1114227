package com.ralsalor.twopc.runtime;

import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.TransactionDetails;
import com.ralsalor.twopc.exceptions.OutOfSyncException;
import com.ralsalor.twopc.exceptions.ProtocolFlowException;

/**
 * Node side of a two-phase commit. The expected flow is startTransaction, any number of
 * addTransactionAction calls, endPrepare, then one commit or rollback. Ordering is checked by
 * chaining: each transaction names its previous ID, which must match the last one this node
 * processed. A mismatch raises OutOfSyncException, after which the node has to be resynchronized
 * and reset with the agreed last transaction ID.
 */
public interface IRuntimeTransactionHandler {

	/**
	 * The method starts a new transaction and prepares the handler to accept
	 * new actions.
	 * 
	 * @param transactionDetails
	 * @throws ProtocolFlowException
	 *             - if the protocol flow is not followed; for example, if the
	 *             same transaction ID is received twice
	 * @throws OutOfSyncException
	 *             - if the transaction received is out of the expected
	 *             sequence.
	 */
	public void startTransaction(TransactionDetails transactionDetails)
			throws ProtocolFlowException, OutOfSyncException;

	/**
	 * Adds a transaction action to the queue.
	 * 
	 * @param action
	 *            - The action to execute.
	 */
	public void addTransactionAction(ITransactionAction action);

	/**
	 * The method will wrap up the prepare phase of the transaction and wait for
	 * a commit or rollback request.
	 * 
	 * @param transactionDetails
	 *            - The details of the transactions so that we can check for
	 *            ordering later
	 * @param success
	 *            - Whether the prepare phase succeeded.
	 */
	public void endPrepare(TransactionDetails transactionDetails, boolean success);

	/**
	 * The method will commit the transaction. If there is no open transaction
	 * then a duplicate commit is accepted, otherwise an exception is thrown.
	 * 
	 * @param transactionDetails
	 * @return StatusMessage
	 * @throws OutOfSyncException
	 *             - if the transaction is missing/has different ID/etc.
	 */
	public StatusMessage commit(TransactionDetails transactionDetails)
			throws OutOfSyncException;

	/**
	 * The method will rollback a transaction. If no transaction is open then
	 * a duplicate rollback is accepted, otherwise an exception is thrown.
	 * 
	 * @param transactionDetails
	 * @return StatusMessage
	 * @throws OutOfSyncException
	 *             - if the transaction is missing/has different ID/etc.
	 */
	public StatusMessage rollback(TransactionDetails transactionDetails)
			throws OutOfSyncException;

	/**
	 * Abandons any open transaction and prepares for a new transaction.
	 * 
	 * @return StatusMessage
	 */
	public StatusMessage reset();

	/**
	 * Abandons any open transaction and prepares for a new transaction.
	 * @param transactionId 
	 * 
	 * @return StatusMessage
	 */
	public StatusMessage reset(Long transactionId);

	/**
	 * Tests whether the handler is in sync with this transactionDetail or not
	 * based on the ID.
	 * 
	 * @param transactionDetails
	 *            - The transactionDetails to query for.
	 * @return boolean - true if the node is in sync.
	 */
	public boolean isInSync(TransactionDetails transactionDetails);

	/**
	 * @return boolean - The method returns true if a sync operation is in
	 *         progress.
	 */
	boolean isSyncInProgress();
	
	/**
	 * @return Long - The method returns the last ended transaction ID
	 */
	Long getLastEndedTransaction();

	/**
	 * Set if a sync operation is in progress or not.
	 * 
	 * @param inProgress
	 */
	void setSyncInProgress(boolean inProgress);

	/**
	 * Set if a previous synchronization operation has failed. 
	 * 
	 * @param failed
	 */
	void setSynchronizationFailed(boolean failed);

	/**
	 * @return boolean - true if a previous synchronization operation has failed
	 */
	boolean isSynchronizationFailed();
	
}
