/*
 * Resolves the calling application's identity from an HTTP request. It decodes the gadget request
 * information and returns that gadget's unique name and version as ApplicationMetadata.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.api.ApplicationMetadata;
import com.ralsalor.core.auth.api.ApplicationMetadataService;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;

import javax.servlet.http.HttpServletRequest;

public class ApplicationMetadataServiceBean implements ApplicationMetadataService {
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(ApplicationMetadataServiceBean.class, RalsalorLogger.MessagesBundles.CORE);

	@Override
	public ApplicationMetadata getApplicationMetadata(HttpServletRequest request) {
		
		try {
			GadgetAPIRequestCoder.GadgetRequestInfo requestInfo = GadgetAPIRequestCoder.decodeGadgetRequestInfo(request);
			String name = requestInfo.getGadgetUniqueName();
			String version = requestInfo.getVersion();
			return new ApplicationMetadata(name, version);
			
		} catch (Exception e) {
			// Any decoding failure is logged only at debug level and turned into a null result, so
			// callers must check for null rather than catch an exception.
			logger.debug(e, "getApplicationMetadata", e.getMessage());
			return null;
		}
	}
}
