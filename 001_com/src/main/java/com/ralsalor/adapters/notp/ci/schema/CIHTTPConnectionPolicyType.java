package com.ralsalor.adapters.notp.ci.schema;

import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The backend of a Cast Iron adapter. This declares only its processor class; the members that
 * the processor reads belong to the Cast Iron adapter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CIHTTPConnectionPolicyType")
public class CIHTTPConnectionPolicyType extends BackendConnectionPolicy {

	@XmlAttribute(name = "processorClass")
	private String processorClass;

	public String getProcessorClass() {
		return processorClass;
	}
}
