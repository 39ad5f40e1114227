/**
 * The connection policy of SQL adapters.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/adapters/sql", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.notp.sql.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
