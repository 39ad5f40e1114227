/*
 * Binds the JAVAMENATIVE environment to MobileApplicationDeployer, which supplies the signed
 * direct update archives.
 */
package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.deployers.base.MobileApplicationDeployer;

/**
 * Deployer of Java ME native applications.
 */
public class J2MEDeployer extends MobileApplicationDeployer {

	protected J2MEDeployer() {
		super(Environment.JAVAMENATIVE);
	}
}
