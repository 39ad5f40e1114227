/*
 * Binds the MOBILEWEBAPP environment to the base EnvironmentDeployer and adds no behavior beyond
 * it.
 */
package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.deployers.base.EnvironmentDeployer;

/**
 * Deployer of mobile web applications.
 */
public class MobileWebAppDeployer extends EnvironmentDeployer {

	protected MobileWebAppDeployer() {
		super(Environment.MOBILEWEBAPP);
	}
}
