package com.ralsalor.gadgets.resource;

import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

/**
 * A file of a skin under the application's "www" folder; a null path is the "www" folder itself.
 */
public class WebResource extends ApplicationResource {

	public WebResource(GadgetApplication gadgetApplication, String resourceRelativePath) {
		this(gadgetApplication, "default", resourceRelativePath);
	}

	private WebResource(GadgetApplication gadgetApplication, String skinName, String resourceRelativePath) {
		super(gadgetApplication, resourceRelativePath != null ? skinName + "/" + resourceRelativePath : "");
	}

	/**
	 * @return the main file of the given skin
	 */
	public static WebResource getMainFileResource(GadgetApplication gadgetApplication, String skinName) {
		return new WebResource(gadgetApplication, skinName, gadgetApplication.getGadget().getMainFile());
	}

	@Override
	protected String getLocalPath() {
		return "www";
	}

	/**
	 * @return the URL that serves this resource
	 */
	public URL getURL() throws MalformedURLException {
		String path = MessageFormat.format("www/{0}/{1}/{2}", getName(), getEnvironmentId(), getPathRelativeToRoot());
		return new URL(GadgetUtils.getProps().getGadgetServicesURL() + path);
	}
}
