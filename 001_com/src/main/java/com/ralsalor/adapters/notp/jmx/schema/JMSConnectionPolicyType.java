/*
 * Maps the JMS adapter's connection-policy element onto fields that JAXB fills directly, since
 * field access is chosen and there are no setters, so callers can only read it through the
 * getters. Elements carry the naming and login settings and come back as read, or null when
 * absent. The three class-name attributes fall back to fixed class names when they are missing.
 */
package com.ralsalor.adapters.notp.jmx.schema;

import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The backend of a JMS adapter: the JNDI naming provider where its connection factory and destinations are
 * bound, and the users of JNDI and JMS. Text values may name configuration properties as ${name}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JMSConnectionPolicyType")
public class JMSConnectionPolicyType extends BackendConnectionPolicy {

	@XmlElement(name = "namingProviderURL")
	private String namingProviderURL;

	@XmlElement(name = "namingInitialContextFactory")
	private String namingInitialContextFactory;

	@XmlElement(name = "jndiUser")
	private String jndiUser;

	@XmlElement(name = "jndiPassword")
	private String jndiPassword;

	@XmlElement(name = "jmsUser")
	private String jmsUser;

	@XmlElement(name = "jmsPassword")
	private String jmsPassword;

	/**
	 * If the element is absent and the document is still read, this getter returns null, because
	 * it has no fallback.
	 */
	@XmlElement(name = "connectionFactory", required = true)
	private String connectionFactory;

	@XmlAttribute(name = "processorClass")
	private String processorClass;

	@XmlAttribute(name = "procedureInvokerClass")
	private String procedureInvokerClass;

	@XmlAttribute(name = "eventHandlerInvokerClass")
	private String eventHandlerInvokerClass;

	public String getNamingProviderURL() {
		return namingProviderURL;
	}

	public String getNamingInitialContextFactory() {
		return namingInitialContextFactory;
	}

	public String getJndiUser() {
		return jndiUser;
	}

	public String getJndiPassword() {
		return jndiPassword;
	}

	public String getJmsUser() {
		return jmsUser;
	}

	public String getJmsPassword() {
		return jmsPassword;
	}

	public String getConnectionFactory() {
		return connectionFactory;
	}

	public String getProcessorClass() {
		// Only a missing attribute selects the default, so an attribute given as an empty string
		// is returned as that empty string.
		return processorClass == null ? "com.ralsalor.adapters.jms.JMSConnectionPolicyProcessor" : processorClass;
	}

	public String getProcedureInvokerClass() {
		// Procedures and event handlers default to the same invoker class, so setting one of the
		// two attributes leaves the other on the default.
		return procedureInvokerClass == null ? "com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker" : procedureInvokerClass;
	}

	public String getEventHandlerInvokerClass() {
		return eventHandlerInvokerClass == null ? "com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker" : eventHandlerInvokerClass;
	}
}
