/*
 * Deploys through the web application base class, constructed with the EMBEDDED environment and
 * adding nothing.
 */
package com.ralsalor.applications.deployers.optimization;

import com.ralsalor.applications.deployers.base.WebApplicationDeployer;
import com.ralsalor.common.type.Environment;

public class DesktopBrowserDeployer extends WebApplicationDeployer {

	protected DesktopBrowserDeployer() {
		super(Environment.EMBEDDED);
	}
}
