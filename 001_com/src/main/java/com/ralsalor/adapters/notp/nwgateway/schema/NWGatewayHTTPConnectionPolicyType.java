package com.ralsalor.adapters.notp.nwgateway.schema;

import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The backend of a NW Gateway adapter. This declares only its processor class; the members that
 * the processor reads belong to the NW Gateway adapter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NWGatewayHTTPConnectionPolicyType")
public class NWGatewayHTTPConnectionPolicyType extends BackendConnectionPolicy {

	@XmlAttribute(name = "processorClass")
	private String processorClass;

	public String getProcessorClass() {
		return processorClass == null ? "com.ralsalor.adapters.nwgateway.NWGatewayHTTPConnectionPolicyProcessor" : processorClass;
	}
}
