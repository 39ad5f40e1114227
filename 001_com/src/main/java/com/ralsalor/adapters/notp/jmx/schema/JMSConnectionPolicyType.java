package com.ralsalor.adapters.notp.jmx.schema;

import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The backend of a JMS adapter. This declares only its processor class; the members that
 * the processor reads belong to the JMS adapter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JMSConnectionPolicyType")
public class JMSConnectionPolicyType extends BackendConnectionPolicy {

	@XmlAttribute(name = "processorClass")
	private String processorClass;

	public String getProcessorClass() {
		return processorClass;
	}
}
