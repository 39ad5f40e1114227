package com.ralsalor.gadgets.serving.handler;

import com.ralsalor.gadgets.serving.ErrorCode;

/**
 * A failure of an API method that the client is told about with its own error code.
 */
public class APIMethodHandlerException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public APIMethodHandlerException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
