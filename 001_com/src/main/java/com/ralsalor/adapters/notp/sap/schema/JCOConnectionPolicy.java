/*
 * Maps the JCo connection-policy element: the client settings and the pool size, all of them
 * required elements held as text, plus four optional class-name attributes. JAXB sets the fields
 * directly and the getters read them. There are no setters, so one read fixes the values.
 */
package com.ralsalor.adapters.notp.sap.schema;

import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The backend of an SAP adapter: the JCo client settings of the application server, and the size of the
 * adapter's connection pool. Its procedures call the SAP functions through SAPProcedure (WL.Server.invokeSAP).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JCOConnectionPolicy")
public class JCOConnectionPolicy extends BackendConnectionPolicy {

	@XmlElement(name = "jcoClientAsHost", required = true)
	private String jcoClientAsHost;

	@XmlElement(name = "jcoClientClient", required = true)
	private String jcoClientClient;

	@XmlElement(name = "jcoClientUser", required = true)
	private String jcoClientUser;

	/**
	 * Returned exactly as read; this class does not transform it.
	 */
	@XmlElement(name = "jcoClientPasswd", required = true)
	private String jcoClientPasswd;

	@XmlElement(name = "jcoClientSysnr", required = true)
	private String jcoClientSysnr;

	/**
	 * Kept as a string like the other settings, so it may be a ${name} reference; nothing here
	 * converts it or checks that it is positive.
	 */
	@XmlElement(name = "maxConnections", required = true)
	private String maxConnections;

	@XmlAttribute(name = "processorClass")
	private String processorClass;

	@XmlAttribute(name = "procedureInvokerClass")
	private String procedureInvokerClass;

	@XmlAttribute(name = "eventHandlerInvokerClass")
	private String eventHandlerInvokerClass;

	@XmlAttribute(name = "extractorClass")
	private String extractorClass;

	public String getJcoClientAsHost() {
		return jcoClientAsHost;
	}

	public String getJcoClientClient() {
		return jcoClientClient;
	}

	public String getJcoClientUser() {
		return jcoClientUser;
	}

	public String getJcoClientPasswd() {
		return jcoClientPasswd;
	}

	public String getJcoClientSysnr() {
		return jcoClientSysnr;
	}

	public String getMaxConnections() {
		return maxConnections;
	}

	/**
	 * Falls back only when the attribute is missing; an empty attribute comes back as an empty
	 * string.
	 */
	public String getProcessorClass() {
		return processorClass == null ? "com.ralsalor.adapters.sap.SapConnectionPolicyProcessor" : processorClass;
	}

	public String getProcedureInvokerClass() {
		return procedureInvokerClass == null ? "com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker" : procedureInvokerClass;
	}

	public String getEventHandlerInvokerClass() {
		return eventHandlerInvokerClass == null ? "com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker" : eventHandlerInvokerClass;
	}

	/**
	 * This policy also names an extractor class, which has its own default when the attribute is
	 * missing.
	 */
	public String getExtractorClass() {
		return extractorClass == null ? "com.ralsalor.adapters.sap.SapExtractor" : extractorClass;
	}
}
