package com.ralsalor.report;

/**
 * Thrown when writing or processing report data fails; the cause is kept.
 */
public class ReportsRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ReportsRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
