/*
 * Supplies the hooks a generic JAXB-based parser needs to read SMS configuration: a JAXB context
 * over the binding package, the XSD used for schema validation, and an empty model check, so
 * schema validation is the only validation applied.
 */
package com.ibm.pushworks.server.schema.notification.sms;

import com.ibm.pushworks.server.common.Status;
import com.ibm.pushworks.server.notification.sms.AbstractParser;
import com.ibm.pushworks.server.notification.sms.jaxb.ConfigDescriptor;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

/**
 * A parser for SMS configuration information.
 *
 */
public class SMSConfigParser extends AbstractParser<ConfigDescriptor> {
    @Override
    protected JAXBContext createJAXBContext() throws JAXBException {
        // Passing this class's own loader makes JAXB look up the binding package through the
        // loader that loaded the parser, not through the thread context loader.
        return JAXBContext.newInstance("com.ibm.pushworks.server.notification.sms.jaxb", getClass().getClassLoader());
    }

    @Override
    protected StreamSource[] getSchemaSources() {
        // The XSD is read from the classpath, so the schema has to be packaged beside this class
        // under the same resource path.
        StreamSource schemaSource = new StreamSource(getClass().getResourceAsStream("/com/ibm/pushworks/server/schema/notification/sms/SMSConfig.xsd"));
        return new StreamSource[] { schemaSource };
    }

    @Override
    protected void validateModel(Status status) {
        // No-op
    }
}
