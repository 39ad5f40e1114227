package com.ibm.pushworks.server.common;

/**
 * Classes that implement this interface can be converted into JSON data.
 */
public interface Jsonable {
	/**
	 * Returns this object's JSON text; each implementation defines the layout.
	 */
	public String asJson();
}
