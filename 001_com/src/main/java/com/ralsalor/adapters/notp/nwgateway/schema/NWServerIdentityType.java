/*
 * Carries the server's own sign-in for the gateway, which JAXB fills through the fields. client is
 * optional, while username and password are marked required, and each getter returns its value as
 * read or null.
 */
package com.ralsalor.adapters.notp.nwgateway.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The SAP client, user name and password that the server signs in with.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NWServerIdentityType")
public class NWServerIdentityType {

	@XmlElement(name = "client")
	private String client;

	@XmlElement(name = "username", required = true)
	private String username;

	@XmlElement(name = "password", required = true)
	private String password;

	public String getClient() {
		return client;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
