/**
 * The connection policy of SAP adapters in the older (TP) descriptor.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/integration/sap", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.sap.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
