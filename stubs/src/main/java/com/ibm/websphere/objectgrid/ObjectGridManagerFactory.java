/*
 * Stand-in for the data grid client (ObjectGrid): hands out the one grid manager of this JVM.
 */
package com.ibm.websphere.objectgrid;

public class ObjectGridManagerFactory {

	private static final ObjectGridManager manager = new ObjectGridManager();

	public static ObjectGridManager getObjectGridManager() {
		return manager;
	}
}
