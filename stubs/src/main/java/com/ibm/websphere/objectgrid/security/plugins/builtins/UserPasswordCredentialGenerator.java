/*
 * Stand-in for the data grid client (ObjectGrid): presents a user name and password.
 */
package com.ibm.websphere.objectgrid.security.plugins.builtins;

import com.ibm.websphere.objectgrid.security.plugins.CredentialGenerator;

public class UserPasswordCredentialGenerator implements CredentialGenerator {

	private final String user;
	private final String password;

	public UserPasswordCredentialGenerator(String user, String password) {
		this.user = user;
		this.password = password;
	}
}
