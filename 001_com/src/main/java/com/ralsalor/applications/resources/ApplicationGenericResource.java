/*
 * Locates files in a gadget's folder under the gadget resources root, keyed by the gadget's unique
 * name rather than by environment and sha. getDirPath resolves that folder, and ResourceBase
 * appends the relative path to it.
 */
package com.ralsalor.applications.resources;

import com.ralsalor.common.util.FileUtilities;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.File;
import java.io.IOException;

/**
 * Represents a resource file under the application folder that doesn't belong to any of the ralsalor
 * artifact types (e.g. thumbnail.png).
 */
public class ApplicationGenericResource extends ResourceBase{
	
	private final String gadgetUniqueName;

	public ApplicationGenericResource(String gadgetUniqueName, String resourceRelativePath) {
		super(resourceRelativePath);
		this.gadgetUniqueName = gadgetUniqueName;
	}

	@Override
	public String getDirPath() {
		try {
			// Names that resolve outside the resources root, such as ../x, are rejected. The
			// canonical path is returned, so ResourceBase's later containment check compares
			// canonical forms.
			File resourceRoot = GadgetUtils.getProps().getGadgetResourcesRootFolder();
			File temp = new File(resourceRoot, gadgetUniqueName);
			if (FileUtilities.isFileInsideDirectory(temp, resourceRoot)) {
				return temp.getCanonicalPath();
			}
			throw new GadgetRuntimeException("Permission denied: It is forbidden to access a resource outside " + resourceRoot);
		} catch (IOException e){
			throw new GadgetRuntimeException("failed to get directory path for '" + gadgetUniqueName + "'");
		}
	}
	
	public String getGadgetUniqueName() {
		return gadgetUniqueName;
	}
}
