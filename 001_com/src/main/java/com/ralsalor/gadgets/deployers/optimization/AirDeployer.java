/*
 * Binds the AIR environment to the base EnvironmentDeployer and adds no behavior of its own.
 */
package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.deployers.base.EnvironmentDeployer;

/**
 * Deployer of AIR desktop applications.
 */
public class AirDeployer extends EnvironmentDeployer {

	protected AirDeployer() {
		super(Environment.AIR);
	}
}
