/*
 * Root of the JAXB-bound authentication configuration. propOrder fixes the sections as static
 * resources, security tests, realms, then login modules, and a section stays null when its element
 * is absent.
 */
package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlType;

/**
 * The whole authentication configuration.
 */
@XmlType(propOrder = { "staticResources", "securityTests", "realms", "loginModules" })
public class LoginConfig {

	protected ResourceList staticResources;
	protected SecurityTestsList securityTests;
	protected RealmList realms;
	protected LoginModuleList loginModules;

	public ResourceList getStaticResources() {
		return staticResources;
	}

	public SecurityTestsList getSecurityTests() {
		return securityTests;
	}

	public RealmList getRealms() {
		return realms;
	}

	public LoginModuleList getLoginModules() {
		return loginModules;
	}
}
