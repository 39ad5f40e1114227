/**
 * The connection policy of NW Gateway adapters in the older (TP) descriptor.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/integration/nwgateway", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.nwgateway.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
