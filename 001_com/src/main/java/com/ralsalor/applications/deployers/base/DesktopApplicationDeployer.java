/*
 * Adds desktop-specific entries to the base gadget properties: the application environment's
 * version and an external URL for downloading its binary. Subclasses pick the concrete environment
 * through the protected constructor.
 */
package com.ralsalor.applications.deployers.base;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.resources.ApplicationBinaryResource;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.Messages;
import com.ralsalor.gadgets.EnvironmentNotSupportedException;
import com.ralsalor.gadgets.GadgetProps;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.net.MalformedURLException;

public abstract class DesktopApplicationDeployer extends EnvironmentDeployer {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(DesktopApplicationDeployer.class,
			RalsalorLogger.MessagesBundles.CORE);

	protected DesktopApplicationDeployer(Environment environment) {
		super(environment);
	}

	@Override
	public GadgetProps getGadgetProps(GadgetAPIRequestCoder.GadgetRequestInfo info) {
		// Starting from the base properties keeps the ENVIRONMENT entry in the result.
		GadgetProps gadgetProps = super.getGadgetProps(info);
		
		RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(info);
		
		gadgetProps.put("LATEST_VERSION", appEnv.getVersion());
		
		// If the URL is malformed or the environment has no binary resource, the error is logged
		// and DOWNLOAD_APP_LINK is still put with null, so the key is present either way.
		try {
			gadgetProps.put("DOWNLOAD_APP_LINK", new ApplicationBinaryResource(appEnv).getURL().toExternalForm());
		} catch (MalformedURLException e) {
			logger.error(e, "getGadgetProps", Messages.logger.constructGadget, "DOWNLOAD_APP_LINK");
			gadgetProps.put("DOWNLOAD_APP_LINK", null);
		} catch (EnvironmentNotSupportedException e) {
			logger.errorNoExternalization(e, "getGadgetProps", e.getLocalizedMessage());
			gadgetProps.put("DOWNLOAD_APP_LINK", null);
		}
		
		return gadgetProps;
	}
}
