/*
 * Maps the gateway adapter's connection-policy element: the connection address, the TLS
 * certificate, nested authentication and proxy objects, limits and class names. JAXB fills the
 * fields directly through field access, and callers read them only through the getters. The nested
 * types come from the HTTP schema package and from NWHttpAuthenticationType, so one read builds
 * the whole tree. The numeric limits are kept as text, while maxRedirects and cookiePolicy are
 * typed attributes that JAXB converts while reading.
 */
package com.ralsalor.adapters.notp.nwgateway.schema;

import com.ralsalor.adapters.notp.http.schema.CookiePolicyType;
import com.ralsalor.adapters.notp.http.schema.HttpProxyType;
import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The backend of an SAP NetWeaver Gateway adapter: the OData service at serviceRootUrl on the host, how to
 * sign in to it (with the SAP client), through which proxy, and with which limits. Text values may name
 * configuration properties as ${name}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NWGatewayHTTPConnectionPolicyType")
public class NWGatewayHTTPConnectionPolicyType extends BackendConnectionPolicy {

	@XmlElement(name = "protocol", required = true)
	private String protocol;

	@XmlElement(name = "domain", required = true)
	private String domain;

	@XmlElement(name = "port", required = true)
	private String port;

	/**
	 * Together, protocol, domain, port and serviceRootUrl give the service's location. This class
	 * only stores them and does not join or check them.
	 */
	@XmlElement(name = "serviceRootUrl", required = true)
	private String serviceRootUrl;

	@XmlElement(name = "sslCertificateAlias")
	private String sslCertificateAlias;

	@XmlElement(name = "sslCertificatePassword")
	private String sslCertificatePassword;

	/**
	 * Null when the element is absent; when present, the nested object supplies the scheme list
	 * and the server identity.
	 */
	@XmlElement(name = "authentication")
	private NWHttpAuthenticationType authentication;

	@XmlElement(name = "proxy")
	private HttpProxyType proxy;

	/**
	 * The three limits below are strings, so a ${name} reference can stand in them; converting
	 * them to numbers is left to whoever reads them.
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

	@XmlAttribute(name = "processorClass")
	private String processorClass;

	@XmlAttribute(name = "procedureInvokerClass")
	private String procedureInvokerClass;

	@XmlAttribute(name = "eventHandlerInvokerClass")
	private String eventHandlerInvokerClass;

	@XmlAttribute(name = "extractorClass")
	private String extractorClass;

	public String getProtocol() {
		return protocol;
	}

	public String getDomain() {
		return domain;
	}

	public String getPort() {
		return port;
	}

	public String getServiceRootUrl() {
		return serviceRootUrl;
	}

	public String getSslCertificateAlias() {
		return sslCertificateAlias;
	}

	public String getSslCertificatePassword() {
		return sslCertificatePassword;
	}

	public NWHttpAuthenticationType getAuthentication() {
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

	public CookiePolicyType getCookiePolicy() {
		return cookiePolicy;
	}

	public Integer getMaxRedirects() {
		// The ternary unboxes to int and boxes the result again, so the null test must come first.
		// A missing attribute gives 10, while an explicit 0 is kept as 0.
		return maxRedirects == null ? 10 : maxRedirects;
	}

	public String getProcessorClass() {
		return processorClass == null ? "com.ralsalor.adapters.nwgateway.NWGatewayHTTPConnectionPolicyProcessor" : processorClass;
	}

	public String getProcedureInvokerClass() {
		return procedureInvokerClass == null ? "com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker" : procedureInvokerClass;
	}

	public String getEventHandlerInvokerClass() {
		return eventHandlerInvokerClass == null ? "com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker" : eventHandlerInvokerClass;
	}

	public String getExtractorClass() {
		// A missing attribute gives the gateway's message extractor; like the other class names,
		// an empty string is returned as given.
		return extractorClass == null ? "com.ralsalor.adapters.nwgateway.NWGatewayMessageExtractor" : extractorClass;
	}
}
