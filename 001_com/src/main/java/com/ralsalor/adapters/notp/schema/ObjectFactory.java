/*
 * Registers the descriptor's root element with JAXB. AdapterType has no root-element annotation,
 * so it is read or written wrapped in a JAXBElement named adapter.
 */
package com.ralsalor.adapters.notp.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declares the root element of the adapter descriptor.
 */
@XmlRegistry
public class ObjectFactory {

	@XmlElementDecl(namespace = "http://www.ralsalor.com/adapters", name = "adapter")
	public JAXBElement<AdapterType> createAdapter(AdapterType value) {
		// The null scope makes this a global element declaration.
		return new JAXBElement<AdapterType>(new QName("http://www.ralsalor.com/adapters", "adapter"), AdapterType.class, null, value);
	}
}
