/*
 * Contract for reading server configuration and JNDI properties by key.
 */
package com.ralsalor.adapters.rest.api;

public interface ConfigurationAPI {

	String getMFPConfigurationProperty(String key);
	String getServerJNDIProperty(String key);
	
}
