package com.ralsalor.adapters.notp.sap.schema;

import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The backend of a SAP adapter. This declares only its processor class; the members that
 * the processor reads belong to the SAP adapter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JCOConnectionPolicy")
public class JCOConnectionPolicy extends BackendConnectionPolicy {

	@XmlAttribute(name = "processorClass")
	private String processorClass;

	public String getProcessorClass() {
		return processorClass == null ? "com.ralsalor.adapters.sap.SapConnectionPolicyProcessor" : processorClass;
	}
}
