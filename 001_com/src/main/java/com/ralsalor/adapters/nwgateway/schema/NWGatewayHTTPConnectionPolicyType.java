package com.ralsalor.adapters.nwgateway.schema;

import com.ralsalor.integration.schema.BackendConnectionPolicy;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * The backend of a NW Gateway adapter in the older (TP) descriptor. Its content is kept as it was read,
 * to be read again as the current descriptor's policy of the same name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NWGatewayHTTPConnectionPolicyType")
public class NWGatewayHTTPConnectionPolicyType extends BackendConnectionPolicy {

	@XmlAttribute(name = "processorClass")
	private String processorClass;

	@XmlAnyElement
	private List<Element> content;

	@XmlAnyAttribute
	private Map<QName, String> otherAttributes;

	public String getProcessorClass() {
		return processorClass == null ? "com.ralsalor.adapters.nwgateway.NWGatewayHTTPConnectionPolicyProcessor" : processorClass;
	}
}
