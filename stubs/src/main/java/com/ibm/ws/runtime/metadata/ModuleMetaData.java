/*
 * Stand-in for the WebSphere application server's own API, which exists only inside that server: the metadata of a deployed module.
 */
package com.ibm.ws.runtime.metadata;

public interface ModuleMetaData {

	ApplicationMetaData getApplicationMetaData();
}
