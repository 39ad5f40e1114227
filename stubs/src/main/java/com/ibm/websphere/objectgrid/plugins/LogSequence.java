/*
 * Stand-in for the data grid client (ObjectGrid): the changes that a transaction made to a map.
 */
package com.ibm.websphere.objectgrid.plugins;

import java.util.Iterator;

public interface LogSequence {

	/** The LogElements of the changes, in order. */
	Iterator getPendingChanges();
}
