/*
 * JAXB wrapper for the static resource elements, in file order, starting empty.
 */
package com.ralsalor.core.auth.schema;

import java.util.ArrayList;
import java.util.List;

public class ResourceList {

	protected List<ResourceType> resource = new ArrayList<ResourceType>();

	public List<ResourceType> getResource() {
		return resource;
	}
}
