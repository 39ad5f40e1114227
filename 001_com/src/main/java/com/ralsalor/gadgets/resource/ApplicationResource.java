package com.ralsalor.gadgets.resource;

import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.gadgets.bean.GadgetApplication;

/**
 * A file or folder of a gadget application, in its folder "<deployable key>-<deployable hash>"
 * under the resources root.
 */
public class ApplicationResource extends com.ralsalor.applications.resources.ApplicationResource {

	/**
	 * The application's folder itself.
	 */
	public ApplicationResource(GadgetApplication gadgetApplication) {
		this(gadgetApplication, null);
	}

	protected ApplicationResource(GadgetApplication gadgetApplication, String resourceRelativePath) {
		super(new ApplicationEnvironmentId(gadgetApplication.getGadget().getUniqueName(), gadgetApplication.getEnvironment(),
				gadgetApplication.getVersion()), resourceRelativePath, gadgetApplication.getDeployableHash());
	}
}
