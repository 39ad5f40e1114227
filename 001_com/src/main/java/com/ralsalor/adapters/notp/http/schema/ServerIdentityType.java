/*
 * Holds the user name and password, as read text, that the server signs in with for a backend or a
 * proxy.
 */
package com.ralsalor.adapters.notp.http.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The user name and password that the server signs in with.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServerIdentityType")
public class ServerIdentityType {

	@XmlElement(name = "username", required = true)
	private String username;

	/**
	 * Both are marked required in the schema, but no default is given, so a missing element reads
	 * as null.
	 */
	@XmlElement(name = "password", required = true)
	private String password;

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
