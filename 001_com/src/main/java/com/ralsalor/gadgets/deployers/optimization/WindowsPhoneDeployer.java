/*
 * Binds the WINDOWSPHONE environment to MobileApplicationDeployer, which supplies the signed
 * direct update archives.
 */
package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.deployers.base.MobileApplicationDeployer;

/**
 * Deployer of Windows Phone applications.
 */
public class WindowsPhoneDeployer extends MobileApplicationDeployer {

	protected WindowsPhoneDeployer() {
		super(Environment.WINDOWSPHONE);
	}
}
