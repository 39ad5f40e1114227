package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.Environment;

import java.util.LinkedHashMap;

/**
 * The applications of one gadget, one for each environment and version. An environment that does
 * not support multiple versions holds one application, whatever its version.
 */
public class GadgetApplicationMap extends LinkedHashMap<String, GadgetApplication> {

	private static final long serialVersionUID = 1L;

	public GadgetApplication get(Environment environment, String version) {
		return get(key(environment, version));
	}

	public void put(GadgetApplication app) {
		put(key(app.getEnvironment(), app.getVersion()), app);
	}

	public GadgetApplication remove(Environment environment, String version) {
		return remove(key(environment, version));
	}

	private static String key(Environment environment, String version) {
		return environment.isSupportMultipleVersion() ? environment.getId() + "@" + version : environment.getId();
	}
}
