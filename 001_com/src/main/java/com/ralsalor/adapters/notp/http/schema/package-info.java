/**
 * The connection policy of HTTP adapters.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/adapters/http", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.notp.http.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
