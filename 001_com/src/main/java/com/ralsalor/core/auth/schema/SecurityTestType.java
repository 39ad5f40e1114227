package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * A named security test, with the expiration of the access tokens issued for it.
 */
@XmlSeeAlso({ MobileSecurityTestType.class, WebSecurityTestType.class, CustomSecurityTestType.class })
public abstract class SecurityTestType {

	@XmlAttribute(required = true)
	protected String name;
	@XmlAttribute
	protected String accessTokenExpirationSec;

	public String getName() {
		return name;
	}

	/**
	 * 3600 when the attribute is absent.
	 */
	public String getAccessTokenExpirationSec() {
		return accessTokenExpirationSec == null ? "3600" : accessTokenExpirationSec;
	}
}
