package com.ralsalor.core.auth.schema;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A static resource: the URL patterns, separated by ';', that one security test protects.
 */
public class ResourceType {

	@XmlAttribute(required = true)
	protected String id;
	@XmlAttribute(required = true)
	protected String securityTest;
	protected String urlPatterns;

	public String getId() {
		return id;
	}

	public String getSecurityTest() {
		return securityTest;
	}

	public String getUrlPatterns() {
		return urlPatterns;
	}
}
