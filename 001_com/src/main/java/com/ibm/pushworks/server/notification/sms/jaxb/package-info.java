/**
 * Puts all SMS config elements and types in one XML namespace.
 */
@XmlSchema(namespace = "http://www.ralsalor.com/sms/config")
package com.ibm.pushworks.server.notification.sms.jaxb;

import javax.xml.bind.annotation.XmlSchema;
