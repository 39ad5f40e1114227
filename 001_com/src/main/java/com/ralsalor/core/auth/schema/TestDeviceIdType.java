package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The device test of a mobile security test; the realm is named only for custom provisioning.
 */
public class TestDeviceIdType {

	@XmlAttribute(required = true)
	protected ProvisioningType provisioningType;
	@XmlAttribute
	protected String realm;

	public ProvisioningType getProvisioningType() {
		return provisioningType;
	}

	public String getRealm() {
		return realm;
	}
}
