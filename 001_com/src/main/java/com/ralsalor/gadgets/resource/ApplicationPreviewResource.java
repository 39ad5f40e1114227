/*
 * Resolves a path inside the application's preview folder, which getLocalPath names for the
 * inherited resource lookup.
 */
package com.ralsalor.gadgets.resource;

import com.ralsalor.gadgets.bean.GadgetApplication;

/**
 * A file under the application's "preview" folder.
 */
public class ApplicationPreviewResource extends ApplicationResource {

	public ApplicationPreviewResource(GadgetApplication gadgetApplication, String resourceRelativePath) {
		super(gadgetApplication, resourceRelativePath);
	}

	@Override
	protected String getLocalPath() {
		return "preview";
	}
}
