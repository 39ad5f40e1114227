/**
 * The connection policy of SQL adapters in the older (TP) descriptor.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/integration/sql", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.sql.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
