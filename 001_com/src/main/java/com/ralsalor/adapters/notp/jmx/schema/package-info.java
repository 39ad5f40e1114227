/**
 * The connection policy of JMS adapters.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/adapters/jms", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.notp.jmx.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
