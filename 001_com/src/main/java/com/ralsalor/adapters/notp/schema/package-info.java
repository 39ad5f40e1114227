/**
 * The adapter descriptor: the adapter, its connectivity and its procedures.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/adapters", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.notp.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
