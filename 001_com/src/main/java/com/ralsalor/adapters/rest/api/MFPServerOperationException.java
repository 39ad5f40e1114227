/*
 * Unchecked base exception for server operations, so callers are not forced to catch it.
 */
package com.ralsalor.adapters.rest.api;

public class MFPServerOperationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MFPServerOperationException(Throwable e) {
		super(e);
	}
	
	public MFPServerOperationException(String msg){
	    super(msg);
	}

	
}
