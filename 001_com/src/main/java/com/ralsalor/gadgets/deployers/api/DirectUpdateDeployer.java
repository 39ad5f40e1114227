package com.ralsalor.gadgets.deployers.api;

import com.ralsalor.gadgets.bean.GadgetApplication;

import java.io.File;
import java.io.IOException;

/**
 * A deployer that prepares the direct update archives of the applications it deploys;
 * EnvironmentDeployer calls it for applications that are not native.
 */
public interface DirectUpdateDeployer {

	/**
	 * @param deployDir the folder the application was deployed to
	 */
	void deployDirectUpdate(GadgetApplication gadgetApplication, File deployDir) throws IOException;
}
