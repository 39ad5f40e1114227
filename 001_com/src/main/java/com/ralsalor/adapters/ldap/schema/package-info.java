/**
 * The connection policy of LDAP adapters in the older (TP) descriptor.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/integration/ldap", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.ldap.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
