package com.ralsalor.gadgets;

/**
 * Unchecked failure of a gadget API request or of an application resource; the servlets answer it
 * with an error.
 */
public class GadgetRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GadgetRuntimeException(String message) {
		super(message);
	}

	public GadgetRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
