/*
 * Gives adapters one access point to the server APIs: Spring injects the security, adapters,
 * configuration, push and analytics implementations through setters, and the getters return them
 * as stored. It also owns one JavaScript integration library, created with the object, which
 * AnalyticsImpl and PushImpl reach through getJsIntegrationLib. getServerConfiguration reads a
 * configuration property directly.
 */
package com.ralsalor.adapters.rest.api.impl;

import com.ralsalor.adapters.rest.api.AdaptersAPI;
import com.ralsalor.adapters.rest.api.AnalyticsAPI;
import com.ralsalor.adapters.rest.api.ConfigurationAPI;
import com.ralsalor.adapters.rest.api.PushAPI;
import com.ralsalor.adapters.rest.api.SecurityAPI;
import com.ralsalor.adapters.rest.api.WLServerAPI;
import com.ralsalor.integration.js.JavaScriptIntegrationLibraryImplementation;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import org.springframework.beans.factory.annotation.Autowired;

public class WLServerImpl implements WLServerAPI {
	 /**
	  * Created eagerly, one per WLServerImpl, so every caller of getJsIntegrationLib shares this
	  * instance.
	  */
	 private JavaScriptIntegrationLibraryImplementation jsIntegrationLib = new JavaScriptIntegrationLibraryImplementation();
	 /**
	  * These fields stay null until Spring calls the matching setter, and the getters return them
	  * without checking.
	  */
	 private SecurityAPI authentication;
	 private AdaptersAPI adapters;
	 private ConfigurationAPI configuration;
	 private PushAPI push;
	 private AnalyticsAPI analytics;
	 
	@Autowired
	 public void setAnalytics(AnalyticsAPI analytics) {
		this.analytics = analytics;
	}

	@Autowired
	public void setAuthentication(SecurityAPI authentication) {
		this.authentication = authentication;
	}

	@Autowired
	public void setAdapters(AdaptersAPI adapters) {
		this.adapters = adapters;
	}

	@Autowired
	public void setConfiguration(ConfigurationAPI configuration) {
		this.configuration = configuration;
	}

	@Autowired
	public void setPush(PushAPI push) {
		this.push = push;
	}

	/* (non-Javadoc)
	 * @see com.ralsalor.adapters.rest.api.WLServerAPI#getSecurityAPI()
	 */
	@Override
	public SecurityAPI getSecurityAPI() {
		return authentication;
	}

	/* (non-Javadoc)
	 * @see com.ralsalor.adapters.rest.api.WLServerAPI#getAdaptersAPI()
	 */
	@Override
	public AdaptersAPI getAdaptersAPI() {
		return adapters;
	}

	/**
	 * Performs the same lookup as ConfigurationImpl.getMFPConfigurationProperty, without going
	 * through the injected configuration API.
	 */
	public String getServerConfiguration(String name) {
		return RalsalorConfiguration.getInstance().getStringProperty(name);
	}

	/* (non-Javadoc)
	 * @see com.ralsalor.adapters.rest.api.WLServerAPI#getConfigurationAPI()
	 */
	@Override
	public ConfigurationAPI getConfigurationAPI() {
		return configuration;
	}

	/**
	 * AnalyticsImpl and PushImpl use this to reach logging, device context and notification
	 * submission.
	 */
	public JavaScriptIntegrationLibraryImplementation getJsIntegrationLib() {
		return jsIntegrationLib;
	}

	/* (non-Javadoc)
	 * @see com.ralsalor.adapters.rest.api.WLServerAPI#getPushAPI()
	 */
	@Override
	public PushAPI getPushAPI() {
		return push;
	}

	/* (non-Javadoc)
	 * @see com.ralsalor.adapters.rest.api.WLServerAPI#getAnalyticsAPI()
	 */
	@Override
	public AnalyticsAPI getAnalyticsAPI() {
		return analytics;
	}

}
