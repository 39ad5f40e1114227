/**
 * The connection policy of SAP adapters.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/adapters/sap", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.notp.sap.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
