/*
 * Stand-in for the data grid client (ObjectGrid): a grid: its maps, made on first use by name, as a grid
 * whose map templates match every name.
 */
package com.ibm.websphere.objectgrid;

import java.util.HashMap;
import java.util.Map;

public class ObjectGrid {

	private final String name;
	private final Map<String, ObjectMap> maps = new HashMap<String, ObjectMap>();

	ObjectGrid(String name) {
		this.name = name;
	}

	public Session getSession() {
		return new Session(this);
	}

	synchronized ObjectMap map(String mapName) throws UndefinedMapException {
		if (mapName == null || mapName.length() == 0) {
			throw new UndefinedMapException("No map name");
		}
		ObjectMap map = maps.get(mapName);
		if (map == null) {
			map = new ObjectMap(mapName);
			maps.put(mapName, map);
		}
		return map;
	}
}
