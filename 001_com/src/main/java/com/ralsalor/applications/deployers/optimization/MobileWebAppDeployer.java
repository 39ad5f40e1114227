/*
 * Binds the MOBILEWEBAPP environment to the shared web application deployer and adds no behavior
 * of its own.
 */
package com.ralsalor.applications.deployers.optimization;

import com.ralsalor.applications.deployers.base.WebApplicationDeployer;
import com.ralsalor.common.type.Environment;

public class MobileWebAppDeployer extends WebApplicationDeployer {

	protected MobileWebAppDeployer() {
		super(Environment.MOBILEWEBAPP);
	}

}
