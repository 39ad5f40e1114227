package com.ralsalor.integration.schema;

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

	public String getProcessorClass() {
		return processorClass == null ? "com.ralsalor.integration.processors.NullConnectionPolicyProcessor" : processorClass;
	}
}
