/*
 * Carries one optional flag for SPNEGO, read as a boxed Boolean so that an absent attribute can be
 * told apart.
 */
package com.ralsalor.adapters.notp.http.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * SPNEGO (Kerberos) authentication.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SPNEGOAuthentication")
public class SPNEGOAuthentication extends AuthenticationScheme {

	@XmlAttribute(name = "stripPortOffServiceName")
	private Boolean stripPortOffServiceName;

	/**
	 * An absent attribute gives false; only an explicit true returns true.
	 */
	public boolean isStripPortOffServiceName() {
		return stripPortOffServiceName == null ? false : stripPortOffServiceName;
	}
}
