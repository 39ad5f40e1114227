/*
 * JAXB type of a mobileSecurityTest element. propOrder fixes its children as the app authenticity,
 * device, user and direct update tests, and each getter returns null when that child is absent.
 */
package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlType;

/**
 * A mobile security test: the default mobile test, changed by the tests it names.
 */
@XmlType(propOrder = { "testAppAuthenticity", "testDeviceId", "testUser", "testDirectUpdate" })
public class MobileSecurityTestType extends SecurityTestType {

	// Only its presence matters, since TestAppAuthenticityType carries no settings.
	protected TestAppAuthenticityType testAppAuthenticity;
	protected TestDeviceIdType testDeviceId;
	protected TestUserType testUser;
	protected TestDirectUpdateType testDirectUpdate;

	public TestAppAuthenticityType getTestAppAuthenticity() {
		return testAppAuthenticity;
	}

	public TestDeviceIdType getTestDeviceId() {
		return testDeviceId;
	}

	public TestUserType getTestUser() {
		return testUser;
	}

	public TestDirectUpdateType getTestDirectUpdate() {
		return testDirectUpdate;
	}
}
