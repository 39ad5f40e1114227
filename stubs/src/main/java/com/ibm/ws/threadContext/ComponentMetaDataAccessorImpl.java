/*
 * Stand-in for the WebSphere application server's own API, which exists only inside that server: the accessor of the current component's metadata. Outside that server no component metadata is
 * kept, and getComponentMetaData answers null.
 */
package com.ibm.ws.threadContext;

import com.ibm.ws.runtime.metadata.ComponentMetaData;

public class ComponentMetaDataAccessorImpl {

	private static final ComponentMetaDataAccessorImpl accessor = new ComponentMetaDataAccessorImpl();

	public static ComponentMetaDataAccessorImpl getComponentMetaDataAccessor() {
		return accessor;
	}

	public ComponentMetaData getComponentMetaData() {
		return null;
	}
}
