/*
 * Stand-in for the data grid client (ObjectGrid): a loader's failure.
 */
package com.ibm.websphere.objectgrid.plugins;

public class LoaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoaderException(Throwable cause) {
		super(cause);
	}
}
