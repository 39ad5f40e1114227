/*
 * Models a policy with no backend settings at all. It carries only the three class-name
 * attributes, each of which defaults to a fixed class when missing, so a bare element is enough
 * for JAXB to build it.
 */
package com.ralsalor.adapters.notp.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The policy of an adapter that has no backend and runs only its JavaScript.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NullConnectionPolicyType")
public class NullConnectionPolicyType extends BackendConnectionPolicy {

	@XmlAttribute(name = "processorClass")
	private String processorClass;

	@XmlAttribute(name = "procedureInvokerClass")
	private String procedureInvokerClass;

	@XmlAttribute(name = "eventHandlerInvokerClass")
	private String eventHandlerInvokerClass;

	public String getProcessorClass() {
		// The default is the null-connection processor; an attribute given as an empty string is
		// returned unchanged rather than replaced.
		return processorClass == null ? "com.ralsalor.integration.processors.NullConnectionPolicyProcessor" : processorClass;
	}

	public String getProcedureInvokerClass() {
		return procedureInvokerClass == null ? "com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker" : procedureInvokerClass;
	}

	public String getEventHandlerInvokerClass() {
		return eventHandlerInvokerClass == null ? "com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker" : eventHandlerInvokerClass;
	}
}
