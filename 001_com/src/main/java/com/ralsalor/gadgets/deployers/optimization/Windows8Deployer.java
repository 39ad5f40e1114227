/*
 * Binds the WINDOWS8 environment to MobileApplicationDeployer, which supplies the signed direct
 * update archives.
 */
package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.deployers.base.MobileApplicationDeployer;

/**
 * Deployer of Windows 8 applications.
 */
public class Windows8Deployer extends MobileApplicationDeployer {

	protected Windows8Deployer() {
		super(Environment.WINDOWS8);
	}
}
