/*
 * Lets JAXB map the adapter element of the older namespace to AdapterType, and wraps an
 * AdapterType in that element so it can be marshalled as a document root.
 */
package com.ralsalor.integration.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declares the root element of the older (TP) adapter descriptor.
 */
@XmlRegistry
public class ObjectFactory {

	@XmlElementDecl(namespace = "http://www.ralsalor.com/integration", name = "adapter")
	public JAXBElement<AdapterType> createAdapter(AdapterType value) {
		return new JAXBElement<AdapterType>(new QName("http://www.ralsalor.com/integration", "adapter"), AdapterType.class, null, value);
	}
}
