package com.ralsalor.gadgets;

import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.File;

/**
 * Looks after the folder on disk that holds the resources of the deployed applications.
 */
public class GadgetEnvironmentMgr {

	/**
	 * Creates the resources folder when it is missing.
	 * 
	 * @throws GadgetRuntimeException when it can't be created
	 */
	public void validateWidgetResourcesExist() {
		File root = GadgetUtils.getProps().getGadgetResourcesRoot();
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new GadgetRuntimeException("Failed creating the application resources folder " + root);
		}
	}
}
