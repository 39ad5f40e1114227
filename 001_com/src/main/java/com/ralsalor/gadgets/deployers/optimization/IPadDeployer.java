package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.deployers.base.IOSDeployer;

/**
 * Deployer of iPad applications; push and direct update come from IOSDeployer.
 */
public class IPadDeployer extends IOSDeployer {

	protected IPadDeployer() {
		super(Environment.IPAD);
	}
}
