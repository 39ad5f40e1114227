/*
 * Stand-in for the data grid client (ObjectGrid): makes client security settings.
 */
package com.ibm.websphere.objectgrid.security.config;

public class ClientSecurityConfigurationFactory {

	public static ClientSecurityConfiguration getClientSecurityConfiguration() {
		return new ClientSecurityConfiguration();
	}
}
