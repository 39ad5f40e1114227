/*
 * Stand-in for the data grid client (ObjectGrid): a client's session on a grid; each map operation
 * commits at once.
 */
package com.ibm.websphere.objectgrid;

public class Session {

	private final ObjectGrid grid;

	Session(ObjectGrid grid) {
		this.grid = grid;
	}

	public ObjectMap getMap(String mapName) throws UndefinedMapException {
		return grid.map(mapName);
	}
}
