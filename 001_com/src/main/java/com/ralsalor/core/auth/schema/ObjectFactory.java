/*
 * Registers the loginConfiguration root element, so unmarshalling yields a JAXBElement wrapping
 * LoginConfig.
 */
package com.ralsalor.core.auth.schema;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declares the root element, loginConfiguration.
 */
@XmlRegistry
public class ObjectFactory {

	@XmlElementDecl(name = "loginConfiguration")
	public JAXBElement<LoginConfig> createLoginConfiguration(LoginConfig value) {
		// The QName has no namespace, so the root element must be unqualified to match.
		return new JAXBElement<LoginConfig>(new QName("loginConfiguration"), LoginConfig.class, value);
	}
}
