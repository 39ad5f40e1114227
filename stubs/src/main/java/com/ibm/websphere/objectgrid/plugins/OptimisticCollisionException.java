/*
 * Stand-in for the data grid client (ObjectGrid): a change that collided with another one.
 */
package com.ibm.websphere.objectgrid.plugins;

public class OptimisticCollisionException extends LoaderException {

	private static final long serialVersionUID = 1L;

	public OptimisticCollisionException(Throwable cause) {
		super(cause);
	}
}
