/*
 * Applies the shared iOS deployment, push and validation logic to the IPAD environment.
 */
package com.ralsalor.applications.deployers.optimization;

import com.ralsalor.common.type.Environment;

public class IPadDeployer extends IOSDeployer {

	protected IPadDeployer() {
		super(Environment.IPAD);
	}

}
