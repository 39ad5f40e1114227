/*
 * Binds the BLACKBERRY environment to the shared mobile deployer and adds no behavior of its own.
 */
package com.ralsalor.applications.deployers.optimization;

import com.ralsalor.applications.deployers.base.MobileApplicationDeployer;
import com.ralsalor.common.type.Environment;

public class BlackberryDeployer extends MobileApplicationDeployer {

	protected BlackberryDeployer() {
		super(Environment.BLACKBERRY);
	}
}
