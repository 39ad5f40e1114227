/**
 * The connection policy of Cast Iron adapters in the older (TP) descriptor.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/integration/ci", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.ci.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
