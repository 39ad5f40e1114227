/*
 * Reads configuration values for adapters: MFP properties come from RalsalorConfiguration, and
 * JNDI properties are looked up first in the scope of the current web application, then globally.
 */
package com.ralsalor.adapters.rest.api.impl;

import com.ralsalor.adapters.rest.api.ConfigurationAPI;
import com.ralsalor.common.util.JNDIUtils;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.util.ProjectLocal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * Configuration API Implementation.
 * 
 */
public class ConfigurationImpl implements ConfigurationAPI {
	
	@Autowired
	private WLServerImpl serverAPI;

	
	@Override
	public String getMFPConfigurationProperty(String name) {
		return RalsalorConfiguration.getInstance().getStringProperty(name);
	}

	@Override
	public String getServerJNDIProperty(String name) {
		// The servlet context path identifies the application scope; the result is null when
		// neither scope has the name.
		String contextPath = ProjectLocal.getServletContextS().getContextPath();
		String value = JNDIUtils.applicationScopeLookup(name, contextPath);
		if (value == null) {
			// Not found in the application scope, fall back to the global scope
			value = JNDIUtils.globalScopeLookup(name);
		}
		return value;
	}
}
