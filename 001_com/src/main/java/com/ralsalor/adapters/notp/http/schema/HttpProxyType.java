/*
 * Gives the proxy's protocol, domain and port as text, plus an optional HttpAuthenticationType of
 * its own, so the proxy can use different schemes and a different identity from the backend.
 */
package com.ralsalor.adapters.notp.http.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The proxy that requests go through, and how to sign in to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HttpProxyType")
public class HttpProxyType {

	@XmlElement(name = "protocol")
	private String protocol;

	/**
	 * This is the only element marked required; the others are null when absent.
	 */
	@XmlElement(name = "domain", required = true)
	private String domain;

	@XmlElement(name = "port")
	private String port;

	@XmlElement(name = "authentication")
	private HttpAuthenticationType authentication;

	public String getProtocol() {
		return protocol;
	}

	public String getDomain() {
		return domain;
	}

	public String getPort() {
		return port;
	}

	public HttpAuthenticationType getAuthentication() {
		return authentication;
	}
}
