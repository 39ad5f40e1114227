/*
 * Stand-in for the data grid client (ObjectGrid): a catalog could not be reached.
 */
package com.ibm.websphere.objectgrid;

public class ConnectException extends ObjectGridException {

	private static final long serialVersionUID = 1L;

	public ConnectException(String message) {
		super(message);
	}
}
