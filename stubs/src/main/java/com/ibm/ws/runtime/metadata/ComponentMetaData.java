/*
 * Stand-in for the WebSphere application server's own API, which exists only inside that server: the metadata of the component that handles the current call.
 */
package com.ibm.ws.runtime.metadata;

public interface ComponentMetaData {

	ModuleMetaData getModuleMetaData();
}
