/*
 * Describes an HTTP backend as read from the descriptor and gives defaults where attributes are
 * absent: best-match cookies, ten redirects, and the HTTP policy processor with the JavaScript
 * invoker. Most values stay strings, so they can still hold ${name} references until something
 * resolves them. Authentication and proxy are nested objects of their own types, and
 * CIHTTPConnectionPolicyType inherits all of this unchanged.
 */
package com.ralsalor.adapters.notp.http.schema;

import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The backend of an HTTP adapter: where it is, how to sign in to it, through which proxy, and
 * with which limits. Text values may name configuration properties as ${name}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HTTPConnectionPolicyType")
public class HTTPConnectionPolicyType extends BackendConnectionPolicy {

	@XmlElement(name = "protocol")
	private String protocol;

	@XmlElement(name = "domain", required = true)
	private String domain;

	/**
	 * Kept as text rather than a number so it may name a configuration property; null when absent.
	 */
	@XmlElement(name = "port")
	private String port;

	@XmlElement(name = "sslCertificateAlias")
	private String sslCertificateAlias;

	@XmlElement(name = "sslCertificatePassword")
	private String sslCertificatePassword;

	@XmlElement(name = "authentication")
	private HttpAuthenticationType authentication;

	@XmlElement(name = "proxy")
	private HttpProxyType proxy;

	/**
	 * The connection limit and the two timeouts are text for the same reason and are not checked
	 * here.
	 */
	@XmlElement(name = "maxConcurrentConnectionsPerNode")
	private String maxConcurrentConnectionsPerNode;

	@XmlElement(name = "connectionTimeoutInMilliseconds")
	private String connectionTimeoutInMilliseconds;

	@XmlElement(name = "socketTimeoutInMilliseconds")
	private String socketTimeoutInMilliseconds;

	@XmlAttribute(name = "cookiePolicy")
	private CookiePolicyType cookiePolicy;

	@XmlAttribute(name = "maxRedirects")
	private Integer maxRedirects;

	/**
	 * Protected, unlike the other fields, so subclasses can read and set the three class names.
	 */
	@XmlAttribute(name = "processorClass")
	protected String processorClass;

	@XmlAttribute(name = "procedureInvokerClass")
	protected String procedureInvokerClass;

	@XmlAttribute(name = "eventHandlerInvokerClass")
	protected String eventHandlerInvokerClass;

	public String getProtocol() {
		return protocol;
	}

	public String getDomain() {
		return domain;
	}

	public String getPort() {
		return port;
	}

	public String getSslCertificateAlias() {
		return sslCertificateAlias;
	}

	public String getSslCertificatePassword() {
		return sslCertificatePassword;
	}

	public HttpAuthenticationType getAuthentication() {
		return authentication;
	}

	public HttpProxyType getProxy() {
		return proxy;
	}

	public String getMaxConcurrentConnectionsPerNode() {
		return maxConcurrentConnectionsPerNode;
	}

	public String getConnectionTimeoutInMilliseconds() {
		return connectionTimeoutInMilliseconds;
	}

	public String getSocketTimeoutInMilliseconds() {
		return socketTimeoutInMilliseconds;
	}

	/**
	 * An absent cookiePolicy attribute gives BEST_MATCH, so IGNORE_COOKIES must be set explicitly.
	 */
	public CookiePolicyType getCookiePolicy() {
		return cookiePolicy == null ? CookiePolicyType.BEST_MATCH : cookiePolicy;
	}

	/**
	 * An absent attribute gives 10; an explicit 0 is kept as 0.
	 */
	public int getMaxRedirects() {
		return maxRedirects == null ? 10 : maxRedirects;
	}

	public String getProcessorClass() {
		return processorClass == null ? "com.ralsalor.adapters.http.HTTPConnectionPolicyProcessor" : processorClass;
	}

	/**
	 * Procedures and event handlers both default to the JavaScript invoker.
	 */
	public String getProcedureInvokerClass() {
		return procedureInvokerClass == null ? "com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker" : procedureInvokerClass;
	}

	public String getEventHandlerInvokerClass() {
		return eventHandlerInvokerClass == null ? "com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker" : eventHandlerInvokerClass;
	}
}
