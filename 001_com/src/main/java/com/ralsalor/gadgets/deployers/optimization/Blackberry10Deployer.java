/*
 * Binds the BLACKBERRY10 environment to MobileApplicationDeployer and inherits its signed direct
 * update archive handling.
 */
package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.deployers.base.MobileApplicationDeployer;

/**
 * Deployer of BlackBerry 10 applications.
 */
public class Blackberry10Deployer extends MobileApplicationDeployer {

	protected Blackberry10Deployer() {
		super(Environment.BLACKBERRY10);
	}
}
