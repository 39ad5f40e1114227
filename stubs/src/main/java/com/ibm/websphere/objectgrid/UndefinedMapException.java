/*
 * Stand-in for the data grid client (ObjectGrid): a map that the grid does not define.
 */
package com.ibm.websphere.objectgrid;

public class UndefinedMapException extends ObjectGridException {

	private static final long serialVersionUID = 1L;

	public UndefinedMapException(String message) {
		super(message);
	}
}
