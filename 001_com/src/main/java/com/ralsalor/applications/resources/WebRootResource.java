/*
 * Represents an environment's www folder or a file below it, and builds a public URL for it from
 * the gadget services URL. Construction fails for the COMMON environment.
 */
package com.ralsalor.applications.resources;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

public class WebRootResource extends ApplicationResource {
	
	
	public WebRootResource(RalsalorApplicationEnvironmentRuntime applicationEnvironment, String resourceRelativePath) {
		super(applicationEnvironment, resourceRelativePath);
		if (applicationEnvironment.getEnvironment() == Environment.COMMON) {
			throw new GadgetRuntimeException("Application with COMMON environment doesn't have web resources"); //$NON-NLS-1$
		}
	}
	
	@Override
	protected String getLocalPath(){
		return "www";
	}
	
	/**
	 * @return the URL of this web resource (there's no real Resource object behind this URL, as it might be zipped)
	 */
	public URL getURL() throws MalformedURLException {
		// getPathRelativeToRoot yields an empty string for a null path, so the URL then ends right
		// after the environment id segment.
		String path = MessageFormat.format("www/{0}/{1}/{2}", getName() , getEnvironmentId(), getPathRelativeToRoot());
		return new URL(GadgetUtils.getProps().getGadgetServicesURL() + path);
	}
	
	
}
