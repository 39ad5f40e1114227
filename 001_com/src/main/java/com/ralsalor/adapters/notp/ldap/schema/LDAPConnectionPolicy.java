/*
 * Maps the LDAP adapter's connection-policy element onto fields that JAXB sets through field
 * access. There are no setters, so callers can only read the object. Element values come back as
 * read or null, and each class-name attribute falls back to a fixed class name only when it is
 * missing.
 */
package com.ralsalor.adapters.notp.ldap.schema;

import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The backend of an LDAP adapter: the server, and how to sign in to it (authentication none, simple or
 * strong). Text values may name configuration properties as ${name}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LDAPConnectionPolicy")
public class LDAPConnectionPolicy extends BackendConnectionPolicy {

	@XmlElement(name = "host", required = true)
	private String host;

	/**
	 * Held as text rather than a number, so the value may be a ${name} reference; nothing here
	 * parses it or checks its range.
	 */
	@XmlElement(name = "port", required = true)
	private String port;

	@XmlElement(name = "protocol")
	private String protocol;

	/**
	 * Free text: this class does not limit it to none, simple or strong, so any value read is
	 * returned unchanged.
	 */
	@XmlElement(name = "authentication")
	private String authentication;

	@XmlElement(name = "userDN")
	private String userDN;

	@XmlElement(name = "password")
	private String password;

	@XmlElement(name = "factoryName")
	private String factoryName;

	@XmlAttribute(name = "processorClass")
	private String processorClass;

	@XmlAttribute(name = "procedureInvokerClass")
	private String procedureInvokerClass;

	@XmlAttribute(name = "eventHandlerInvokerClass")
	private String eventHandlerInvokerClass;

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getAuthentication() {
		return authentication;
	}

	public String getUserDN() {
		return userDN;
	}

	public String getPassword() {
		return password;
	}

	public String getFactoryName() {
		return factoryName;
	}

	public String getProcessorClass() {
		// A missing attribute gives the LDAP processor, while an empty one is returned as the
		// empty string.
		return processorClass == null ? "com.ralsalor.adapters.ldap.LDAPConnectionPolicyProcessor" : processorClass;
	}

	public String getProcedureInvokerClass() {
		return procedureInvokerClass == null ? "com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker" : procedureInvokerClass;
	}

	public String getEventHandlerInvokerClass() {
		return eventHandlerInvokerClass == null ? "com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker" : eventHandlerInvokerClass;
	}
}
