package com.ralsalor.gadgets.resource;

import com.ralsalor.applications.resources.ApplicationGenericResource;

/**
 * The deployment data file in the folder of a gadget that holds what all its applications share.
 */
public class GadgetDeploymentDataResource extends ApplicationGenericResource {

	public GadgetDeploymentDataResource(String gadgetUniqueName) {
		super(gadgetUniqueName, "deployment.data");
	}
}
