package com.ralsalor.gadgets;

import com.ralsalor.common.constants.Constants;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.File;

/**
 * The settings of application serving: where deployed applications are kept, and how clients
 * reach the server. Each comes from the server's configuration, with a default for this machine:
 * publicRalsaLorProtocol (http), publicRalsaLorHostname (localhost), publicRalsaLorPort (8080),
 * publicRalsaLorContext (the web application's context path), and ralsalor.home (the working
 * directory), whose resources folder holds the applications.
 */
public class GFWProps {

	public String getPublicRalsaLorProtocol() {
		return get("publicRalsaLorProtocol", "http");
	}

	public String getPublicRalsaLorHostname() {
		return get("publicRalsaLorHostname", "localhost");
	}

	public int getExactPublicRalsaLorPort() {
		return Integer.parseInt(get("publicRalsaLorPort", "8080"));
	}

	/**
	 * The context path, without its leading "/".
	 */
	public String getPublicRalsaLorContext() {
		return get("publicRalsaLorContext", RalsalorConfiguration.getInstance().getContextPath()).replaceAll("^/+", "");
	}

	/**
	 * The public URL of the application services, ending with "/", such as
	 * http://localhost:8080/security/apps/services/.
	 */
	public String getGadgetServicesURL() {
		String context = getPublicRalsaLorContext();
		return getPublicRalsaLorProtocol() + "://" + getPublicRalsaLorHostname() + ":" + getExactPublicRalsaLorPort() + "/"
				+ (context.length() > 0 ? context + "/" : "") + Constants.GADGET_SERVING_WEBAPP_CONTEXT;
	}

	public File getGadgetResourcesRootFolder() {
		return new File(get(Constants.RALSALOR_HOME_PROPERTY, System.getProperty("user.dir")), "resources");
	}

	public File getGadgetResourcesRoot() {
		return getGadgetResourcesRootFolder();
	}

	private static String get(String name, String defaultValue) {
		String value = RalsalorConfiguration.getInstance().getStringProperty(name);
		return value == null || value.trim().length() == 0 ? defaultValue : value.trim();
	}
}
