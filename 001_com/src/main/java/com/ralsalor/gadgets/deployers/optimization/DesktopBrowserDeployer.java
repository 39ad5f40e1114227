package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.deployers.base.EnvironmentDeployer;

/**
 * Deployer of desktop browser (embedded) web applications.
 */
public class DesktopBrowserDeployer extends EnvironmentDeployer {

	protected DesktopBrowserDeployer() {
		super(Environment.EMBEDDED);
	}
}
