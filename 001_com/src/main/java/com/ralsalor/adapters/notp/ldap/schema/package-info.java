/**
 * The connection policy of LDAP adapters.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/adapters/ldap", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.notp.ldap.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
