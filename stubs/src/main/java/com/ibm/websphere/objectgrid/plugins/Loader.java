/*
 * Stand-in for the data grid client (ObjectGrid): the plug-in that a grid map reads missing entries from
 * and writes its changes to.
 */
package com.ibm.websphere.objectgrid.plugins;

import java.util.List;

import com.ibm.websphere.objectgrid.BackingMap;
import com.ibm.websphere.objectgrid.Session;
import com.ibm.websphere.objectgrid.TxID;

public interface Loader {

	/** Stands in the result of get for a key that the loader does not hold. */
	Object KEY_NOT_FOUND = new Object() {
		@Override
		public String toString() {
			return "KEY_NOT_FOUND";
		}
	};

	/** The values of the keys, in their order; KEY_NOT_FOUND for those it does not hold. */
	List get(TxID txid, List keyList, boolean forUpdate) throws LoaderException;

	/** Applies the changes of a transaction. */
	void batchUpdate(TxID txid, LogSequence sequence) throws LoaderException, OptimisticCollisionException;

	void preloadMap(Session session, BackingMap backingMap) throws LoaderException;
}
