/*
 * Checked exception carrying the name of the realm Scope could not resolve; no message is set.
 */
package com.ralsalor.authorization.endpoint.authorization;

public class UnknownRealmException extends Exception {

	private static final long serialVersionUID = -1972518761158752899L;
	private String realmName;

	public UnknownRealmException(String realmName) {
		this.realmName = realmName;
	}

	public String GetRealmName() {
		return realmName;
	}

}
