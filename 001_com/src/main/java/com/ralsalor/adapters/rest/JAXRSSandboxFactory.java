/*
 * Builds and initializes one JAXRSSandbox per adapter. Each sandbox gets a new request interceptor
 * plus the login, analytics, OAuth and parent class loader services this factory holds.
 */
package com.ralsalor.adapters.rest;

import com.ralsalor.core.auth.impl.AuthenticationServiceBean;
import com.ralsalor.core.auth.impl.OAuthValidatorFilter;
import com.ralsalor.integration.services.api.AnalyticsService;
import com.ralsalor.integration.services.api.WinkFrameworkSharedClassloader;

import org.springframework.beans.factory.annotation.Autowired;

public class JAXRSSandboxFactory {

	private AuthenticationServiceBean authService;
	private AnalyticsService analytics;
	private ClassLoader parentClassLoaderForJAXRSSandbox;
	private OAuthValidatorFilter oauthValidator;
	
	@Autowired
	public JAXRSSandboxFactory(AuthenticationServiceBean authService, AnalyticsService analyticsService, WinkFrameworkSharedClassloader winkCL, OAuthValidatorFilter oauthValidator) {
		this.authService = authService;
		this.analytics = analyticsService;
		// The parent loader is fetched once here and reused for every sandbox.
		this.parentClassLoaderForJAXRSSandbox = winkCL.getClassLoader();
		this.oauthValidator = oauthValidator;
	}

	/**
	 * Returns a sandbox only after its init succeeded. An init failure propagates to the caller
	 * and the sandbox is not returned.
	 */
	public JAXRSSandbox createJAXRSSandbox(String jaxrsApplicationClass, String adapterName, String adapterFolderPath) throws Exception{
		JAXRSAdapterRequestInterceptor requestHandler = new JAXRSAdapterRequestInterceptor(adapterName, this.analytics, this.oauthValidator);
		
		JAXRSSandbox sandbox = new JAXRSSandbox(adapterFolderPath, jaxrsApplicationClass, requestHandler, parentClassLoaderForJAXRSSandbox, 
				authService.getLoginConfigurationService(), adapterName);
		
		sandbox.init();
		
		return sandbox;

	}
}
