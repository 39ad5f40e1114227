/*
 * Transaction action whose commit and rollback both do nothing and return null.
 */
package com.ralsalor.twopc.runtime;

import com.ralsalor.common.status.StatusMessage;

public class FileAction implements ITransactionAction {

	
	@Override
	public StatusMessage commit() {
		return null;
	}

	@Override
	public StatusMessage rollback() {
		return null;
	}

}
