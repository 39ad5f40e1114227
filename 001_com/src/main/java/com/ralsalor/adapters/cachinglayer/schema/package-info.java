/**
 * The connection policy of caching layer adapters in the older (TP) descriptor.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/integration/cachinglayer", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.cachinglayer.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
