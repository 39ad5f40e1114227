package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.deployers.base.IOSDeployer;

/**
 * Deployer of iPhone applications, also used for IOSNATIVE; push and direct update come from IOSDeployer.
 */
public class IPhoneDeployer extends IOSDeployer {

	protected IPhoneDeployer() {
		super(Environment.IPHONE);
	}
}
