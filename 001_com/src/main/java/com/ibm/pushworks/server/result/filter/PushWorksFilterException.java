/*
 * Error for malformed filters; it is thrown without being declared, so it must be unchecked.
 */
package com.ibm.pushworks.server.result.filter;

import com.ibm.pushworks.server.exceptions.PushWorksException;

public class PushWorksFilterException extends PushWorksException {

	private static final long serialVersionUID = 1L;

	public PushWorksFilterException(String errMess) {
		super(errMess);
	}

	/**
	 * Passes the detail as the single message argument.
	 */
	public PushWorksFilterException(String messageId, String invalidParamName) {
		super(messageId, new Object[] { invalidParamName });
	}
}
