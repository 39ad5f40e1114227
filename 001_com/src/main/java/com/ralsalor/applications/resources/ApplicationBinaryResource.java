package com.ralsalor.applications.resources;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.gadgets.EnvironmentNotSupportedException;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

/**
 * Represents the binary file of the given application, i.e. the file that can be deployed directly
 * do device (apk, ipa etc.)
 */
public class ApplicationBinaryResource extends ApplicationResource{

	/**
	 * Builds the resource from the application's name and environment; the file name comes from
	 * GeneralUtil.getBinaryFilename and sits in the "bin" folder.
	 */
	public ApplicationBinaryResource(
			RalsalorApplicationEnvironmentRuntime appEnv)
			throws EnvironmentNotSupportedException {
		super(appEnv, GeneralUtil.getBinaryFilename(appEnv.getName(), appEnv.getEnvironment()));
	}

	@Override
	protected String getLocalPath() {
		return "bin";
	}
	
	/**
	 * @return the URL of this binary file (NB: There's no real Resource object behind this URL)
	 */
	public URL getURL() throws MalformedURLException {
		String path = MessageFormat.format("download/{0}/{1}", getName() , getEnvironmentId());
		return new URL(GadgetUtils.getProps().getGadgetServicesURL() + path);
	}
	
	
}
