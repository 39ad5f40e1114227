package com.ralsalor.integration.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Whom a procedure connects to its backend as: the server's own identity, or the user who calls.
 */
@XmlType(name = "ConnectionType")
@XmlEnum
public enum ConnectionType {
	@XmlEnumValue("server")
	SERVER,
	@XmlEnumValue("endUser")
	END_USER
}
