package com.ralsalor.gadgets.resource;

import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.gadgets.EnvironmentNotSupportedException;
import com.ralsalor.gadgets.bean.GadgetApplication;

/**
 * The binary of the application that installs on a device (apk, ipa and so on), in its "bin"
 * folder.
 */
public class ApplicationBinaryResource extends ApplicationResource {

	public ApplicationBinaryResource(GadgetApplication gadgetApplication) throws EnvironmentNotSupportedException {
		super(gadgetApplication, GeneralUtil.getBinaryFilename(gadgetApplication.getGadget().getUniqueName(),
				gadgetApplication.getEnvironment()));
	}

	@Override
	protected String getLocalPath() {
		return "bin";
	}
}
