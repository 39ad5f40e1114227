package com.ralsalor.twopc.runtime;

import com.ralsalor.common.status.StatusMessage;

/**
 * One unit of work in a transaction. The handler polls it from its queue, so commit or rollback is
 * called on it at most once, in the order the actions were added.
 */
public interface ITransactionAction {

	/**
	 * commit the action. Note - if any data is set aside to support later
	 * rollback, this is the time to delete any unapplied data.
	 * 
	 * @return StatusMessage
	 */
	public abstract StatusMessage commit();

	/**
	 * A rollback message has been received. The node should roll back this
	 * previously prepared action.
	 * 
	 * @return - StatusMessage
	 */
	public abstract StatusMessage rollback();

}
