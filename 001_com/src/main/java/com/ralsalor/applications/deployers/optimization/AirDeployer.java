/*
 * Supplies the AIR environment to the shared desktop deployer, which provides all deployment
 * behavior.
 */
package com.ralsalor.applications.deployers.optimization;

import com.ralsalor.applications.deployers.base.DesktopApplicationDeployer;
import com.ralsalor.common.type.Environment;

public class AirDeployer extends DesktopApplicationDeployer {

	protected AirDeployer() {
		super(Environment.AIR);
	}


}
