/*
 * Binds one procedure element of the older descriptor, with every setting as an attribute; the
 * getters fill in defaults for unset ones without storing them.
 */
package com.ralsalor.integration.schema;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A procedure that the adapter offers, implemented by the function of the same name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JavaScriptProcedure")
public class JavaScriptProcedure {

	@XmlAttribute(name = "name", required = true)
	private String name;

	@XmlAttribute(name = "displayName")
	private String displayName;

	@XmlAttribute(name = "description")
	private String description;

	@XmlAttribute(name = "connectAs")
	private ConnectionType connectAs;

	@XmlAttribute(name = "audit")
	private Boolean audit;

	@XmlAttribute(name = "securityTest")
	private String securityTest;

	@XmlAttribute(name = "requestTimeoutInSeconds")
	private BigInteger requestTimeoutInSeconds;

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public ConnectionType getConnectAs() {
		// With no connectAs attribute, the procedure connects as the server.
		return connectAs == null ? ConnectionType.SERVER : connectAs;
	}

	public boolean isAudit() {
		// Unboxing null would throw, so an absent audit attribute reads as false.
		return audit == null ? false : audit;
	}

	public String getSecurityTest() {
		return securityTest;
	}

	public BigInteger getRequestTimeoutInSeconds() {
		// Has no default: null when the attribute is absent, and no range is checked here, so 0
		// passes through as given.
		return requestTimeoutInSeconds;
	}
}
