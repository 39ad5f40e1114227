/*
 * Binds the BLACKBERRY10 environment to the shared mobile deployer base class and adds no behavior
 * of its own.
 */
package com.ralsalor.applications.deployers.optimization;

import com.ralsalor.applications.deployers.base.MobileApplicationDeployer;
import com.ralsalor.common.type.Environment;

public class Blackberry10Deployer extends MobileApplicationDeployer {

	protected Blackberry10Deployer() {
		super(Environment.BLACKBERRY10);
	}
}
