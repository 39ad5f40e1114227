/**
 * The connection policy of HTTP adapters in the older (TP) descriptor.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/integration/http", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.http.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
