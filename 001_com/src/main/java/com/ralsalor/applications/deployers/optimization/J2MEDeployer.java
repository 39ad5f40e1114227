/*
 * Deploys Java ME native environments with the shared mobile base class and adds a validation step
 * that refuses protected resources using authenticity or device realms.
 */
package com.ralsalor.applications.deployers.optimization;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.deployers.base.MobileApplicationDeployer;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.api.ProtectedResource;

public class J2MEDeployer extends MobileApplicationDeployer {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(J2MEDeployer.class, RalsalorLogger.MessagesBundles.CORE);

	protected J2MEDeployer() {
		super(Environment.JAVAMENATIVE);
	}

	@Override
	protected void validate(RalsalorApplicationEnvironmentRuntime applicationEnvironment) {
		ProtectedResource resource = applicationEnvironment.getProtectedResource();

		// Any one of the three realms on the protected resource makes deployment fail: the error
		// is logged, a RuntimeException is thrown, and the inherited validation never runs. A null
		// protected resource skips the check.
		if (resource != null && (resource.getRealm("wl_authenticityRealm") != null ||
				resource.getRealm("wl_deviceNoProvisioningRealm") != null ||
				resource.getRealm("wl_deviceAutoProvisioningRealm") != null)) {
			logger.error("validate", Messages.logger.notSupported);
			throw new RuntimeException(logger.getFormatter().format(Messages.logger.notSupported));
		}
		super.validate(applicationEnvironment);
	}

}
