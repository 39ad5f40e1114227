/*
 * Creates empty SMS config binding objects for JAXB and wraps a ConfigDescriptor as the root
 * "config" element in the schema namespace.
 */
package com.ibm.pushworks.server.notification.sms.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _Config_QNAME = new QName("http://www.ralsalor.com/sms/config", "config");

    public ConfigDescriptor createConfigDescriptor() {
        return new ConfigDescriptor();
    }

    public Parameter createParameter() {
        return new Parameter();
    }

    public Gateway createGateway() {
        return new Gateway();
    }

    /**
     * The null scope makes "config" a global element, usable as the document root.
     */
    @XmlElementDecl(namespace = "http://www.ralsalor.com/sms/config", name = "config")
    public JAXBElement<ConfigDescriptor> createConfig(ConfigDescriptor value) {
        return new JAXBElement<ConfigDescriptor>(_Config_QNAME, ConfigDescriptor.class, null, value);
    }

}
