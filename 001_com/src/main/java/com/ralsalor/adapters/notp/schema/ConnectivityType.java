/*
 * Wraps the adapter's connection policy and the name of its post-processor class, both filled by
 * JAXB through field access.
 */
package com.ralsalor.adapters.notp.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * How the adapter reaches its backend, and the class that post-processes each result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectivityType")
public class ConnectivityType {

	/**
	 * Declared as the base policy type; which subclass JAXB builds is chosen by the type the
	 * element carries, such as through xsi:type.
	 */
	@XmlElement(name = "connectionPolicy", required = true)
	private BackendConnectionPolicy connectionPolicy;

	@XmlAttribute(name = "invocationPostProcessorClass")
	private String invocationPostProcessorClass;

	public BackendConnectionPolicy getConnectionPolicy() {
		return connectionPolicy;
	}

	public String getInvocationPostProcessorClass() {
		// A missing attribute gives the generic post-processor, while an empty one is returned as
		// is.
		return invocationPostProcessorClass == null ? "com.ralsalor.integration.model.InvocationPostProcessor" : invocationPostProcessorClass;
	}
}
