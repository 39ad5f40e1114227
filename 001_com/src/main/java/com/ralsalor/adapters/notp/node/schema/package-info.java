/**
 * The connection policy of Node.js adapters.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/adapters/node", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.notp.node.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
