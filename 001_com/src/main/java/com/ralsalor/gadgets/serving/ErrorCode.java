package com.ralsalor.gadgets.serving;

/**
 * The error codes that the gadget API sends to a client in the errorCode field of a failed Ajax
 * request.
 */
public enum ErrorCode {
	USER_INSTANCE_ACCESS_VIOLATION,
	UNEXPECTED_ERROR
}
