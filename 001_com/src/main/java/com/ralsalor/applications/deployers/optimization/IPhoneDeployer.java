/*
 * Applies the shared iOS deployment, push and validation logic to the IPHONE environment.
 */
package com.ralsalor.applications.deployers.optimization;

import com.ralsalor.common.type.Environment;

public class IPhoneDeployer extends IOSDeployer {

	protected IPhoneDeployer() {
		super(Environment.IPHONE);
	}
}
