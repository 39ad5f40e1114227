/*
 * Carries the workstation attribute for NTLM. Unlike the other schemes it also has a setter, so
 * the workstation can be changed after reading.
 */
package com.ralsalor.adapters.notp.http.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * NTLM authentication from the named workstation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NTLMAuthentication")
public class NTLMAuthentication extends AuthenticationScheme {

	/**
	 * Null when the attribute is absent.
	 */
	@XmlAttribute(name = "workstation")
	private String workstation;

	public String getWorkstation() {
		return workstation;
	}

	public void setWorkstation(String workstation) {
		this.workstation = workstation;
	}
}
