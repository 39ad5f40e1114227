package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlElement;

/**
 * A web security test: the default web test with its user realm.
 */
public class WebSecurityTestType extends SecurityTestType {

	@XmlElement(required = true)
	protected TestUserType testUser;

	public TestUserType getTestUser() {
		return testUser;
	}
}
