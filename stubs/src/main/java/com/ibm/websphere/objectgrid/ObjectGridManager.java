/*
 * Stand-in for the data grid client (ObjectGrid): connects to a grid's catalog and hands out its grids.
 * The grids live in this JVM's memory, one per catalog endpoint and grid name, shared by every
 * client that connects to the same endpoint.
 */
package com.ibm.websphere.objectgrid;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;

public class ObjectGridManager {

	private final Map<String, ObjectGrid> grids = new HashMap<String, ObjectGrid>();

	ObjectGridManager() {
	}

	/** Connects to the catalog at endpoint (host:port, or several separated by commas). */
	public ClientClusterContext connect(String catalogEndpoints, ClientSecurityConfiguration securityProps, URL overrideObjectGridXml)
			throws ConnectException {
		if (catalogEndpoints == null || !catalogEndpoints.matches("[^:,\\s]+:\\d+(,[^:,\\s]+:\\d+)*")) {
			throw new ConnectException("Invalid catalog endpoint: " + catalogEndpoints);
		}
		return new ClientClusterContext(catalogEndpoints);
	}

	public synchronized ObjectGrid getObjectGrid(ClientClusterContext context, String objectGridName) {
		String key = context.getCatalogEndpoints() + "/" + objectGridName;
		ObjectGrid grid = grids.get(key);
		if (grid == null) {
			grid = new ObjectGrid(objectGridName);
			grids.put(key, grid);
		}
		return grid;
	}
}
