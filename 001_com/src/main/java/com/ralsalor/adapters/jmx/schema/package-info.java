/**
 * The connection policy of JMS adapters in the older (TP) descriptor.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/integration/jms", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.jmx.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
