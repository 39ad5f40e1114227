/*
 * Stand-in for the data grid client (ObjectGrid): a client's connection to a catalog.
 */
package com.ibm.websphere.objectgrid;

public class ClientClusterContext {

	private final String catalogEndpoints;
	ClientClusterContext(String catalogEndpoints) {
		this.catalogEndpoints = catalogEndpoints;
	}

	public String getCatalogEndpoints() {
		return catalogEndpoints;
	}
}
