/**
 * The older (TP) adapter descriptor: the adapter, its connectivity and its procedures.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/integration", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.integration.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
