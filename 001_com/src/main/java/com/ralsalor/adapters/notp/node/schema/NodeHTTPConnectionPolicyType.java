package com.ralsalor.adapters.notp.node.schema;

import com.ralsalor.adapters.notp.http.schema.HTTPConnectionPolicyType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The backend of a Node.js adapter: an HTTP connection to the adapter's Node.js process, and the port on
 * which that process listens for a debugger (none when not set).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NodeHTTPConnectionPolicyType")
public class NodeHTTPConnectionPolicyType extends HTTPConnectionPolicyType {

	@XmlAttribute(name = "debugPort")
	private Integer debugPort;

	public Integer getDebugPort() {
		return debugPort;
	}

	@Override
	public String getProcessorClass() {
		return processorClass == null ? "com.ralsalor.adapters.node.NodeHTTPConnectionPolicyProcessor" : processorClass;
	}

	@Override
	public String getProcedureInvokerClass() {
		return procedureInvokerClass == null ? "com.ralsalor.adapters.node.NodeJsProcedureInvoker" : procedureInvokerClass;
	}

	@Override
	public String getEventHandlerInvokerClass() {
		return eventHandlerInvokerClass == null ? "com.ralsalor.adapters.node.NodeJsEventSourceHandlerInvoker" : eventHandlerInvokerClass;
	}

	/** The Node.js process tells by its answer's headers whether the call succeeded. */
	public String getInvocationPostProcessorClass() {
		return "com.ralsalor.adapters.node.NodePostProcessor";
	}
}
