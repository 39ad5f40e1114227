/*
 * Groups the security, adapters, configuration, push and analytics APIs; BEAN_ID names its bean
 * for lookup.
 */
package com.ralsalor.adapters.rest.api;

public interface WLServerAPI{

	public final static String BEAN_ID = "wlServerAPI";

	SecurityAPI getSecurityAPI();

	AdaptersAPI getAdaptersAPI();
	
	ConfigurationAPI getConfigurationAPI();

	PushAPI getPushAPI();

	AnalyticsAPI getAnalyticsAPI();

}
