package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.deployers.base.EnvironmentDeployer;

/**
 * Deployer of the common resources of an application.
 */
public class CommonDeployer extends EnvironmentDeployer {

	protected CommonDeployer() {
		super(Environment.COMMON);
	}
}
