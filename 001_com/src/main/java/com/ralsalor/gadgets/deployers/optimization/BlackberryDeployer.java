/*
 * Binds the BLACKBERRY environment to MobileApplicationDeployer, which supplies the signed direct
 * update archives.
 */
package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.deployers.base.MobileApplicationDeployer;

/**
 * Deployer of BlackBerry applications.
 */
public class BlackberryDeployer extends MobileApplicationDeployer {

	protected BlackberryDeployer() {
		super(Environment.BLACKBERRY);
	}
}
