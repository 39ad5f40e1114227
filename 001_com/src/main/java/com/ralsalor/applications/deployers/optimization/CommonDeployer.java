/*
 * Binds the COMMON environment to the shared web application deployer without adding behavior.
 */
package com.ralsalor.applications.deployers.optimization;

import com.ralsalor.applications.deployers.base.WebApplicationDeployer;
import com.ralsalor.common.type.Environment;

public class CommonDeployer extends WebApplicationDeployer {
	
	protected CommonDeployer() {
		super(Environment.COMMON);
	}
}
