/*
 * Stand-in for the data grid client (ObjectGrid): a client's security settings: whether security is on
 * and the generator of its credentials.
 */
package com.ibm.websphere.objectgrid.security.config;

import com.ibm.websphere.objectgrid.security.plugins.CredentialGenerator;

public class ClientSecurityConfiguration {

	private CredentialGenerator credentialGenerator;
	private boolean securityEnabled;

	public void setCredentialGenerator(CredentialGenerator credentialGenerator) {
		this.credentialGenerator = credentialGenerator;
	}

	public void setSecurityEnabled(boolean securityEnabled) {
		this.securityEnabled = securityEnabled;
	}
}
