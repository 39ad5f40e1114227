package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The user test of a mobile or web security test.
 */
public class TestUserType {

	@XmlAttribute(required = true)
	protected String realm;
	@XmlAttribute
	protected Boolean sso;

	public String getRealm() {
		return realm;
	}

	public Boolean isSso() {
		return sso;
	}
}
