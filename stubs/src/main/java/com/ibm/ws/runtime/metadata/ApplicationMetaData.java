/*
 * Stand-in for the WebSphere application server's own API, which exists only inside that server: the metadata of a deployed application.
 */
package com.ibm.ws.runtime.metadata;

public interface ApplicationMetaData {

	String getName();
}
