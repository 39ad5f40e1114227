/*
 * Stand-in for the data grid client (ObjectGrid): the grid's failures.
 */
package com.ibm.websphere.objectgrid;

public class ObjectGridException extends Exception {

	private static final long serialVersionUID = 1L;

	public ObjectGridException(String message) {
		super(message);
	}

	public ObjectGridException(Throwable cause) {
		super(cause);
	}
}
