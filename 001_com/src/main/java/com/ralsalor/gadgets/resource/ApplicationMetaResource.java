package com.ralsalor.gadgets.resource;

import com.ralsalor.gadgets.bean.GadgetApplication;

/**
 * A file under the application's "meta" folder, such as deployment.data; a null file name is the
 * folder itself.
 */
public class ApplicationMetaResource extends ApplicationResource {

	public ApplicationMetaResource(GadgetApplication gadgetApplication, String filename) {
		super(gadgetApplication, filename);
	}

	@Override
	protected String getLocalPath() {
		return "meta";
	}
}
