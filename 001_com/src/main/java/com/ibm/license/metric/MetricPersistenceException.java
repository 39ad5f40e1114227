package com.ibm.license.metric;

/**
 * A metric could not be logged, or a logger could not be set up.
 */
public class MetricPersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public MetricPersistenceException(Throwable cause) {
		super(cause);
	}
}
