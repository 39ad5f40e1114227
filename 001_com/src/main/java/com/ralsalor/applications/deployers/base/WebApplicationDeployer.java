/*
 * Gives web environments the base deployment steps, with no overrides.
 */
package com.ralsalor.applications.deployers.base;

import com.ralsalor.common.type.Environment;

public class WebApplicationDeployer extends EnvironmentDeployer{

	protected WebApplicationDeployer(Environment environment) {
		super(environment);
	}

}
