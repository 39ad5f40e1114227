/**
 * The connection policy of caching layer adapters.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/adapters/cachinglayer", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ralsalor.adapters.notp.cachinglayer.schema;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
