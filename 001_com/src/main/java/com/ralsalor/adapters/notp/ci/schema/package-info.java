/**
 * The connection policy of Cast Iron adapters.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/adapters/ci", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.notp.ci.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
