/**
 * The connection policy of NW Gateway adapters.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/adapters/nwgateway", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.notp.nwgateway.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
