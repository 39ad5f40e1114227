package com.ralsalor.adapters.notp.http.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * HTTP basic authentication.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BasicAuthentication")
public class BasicAuthentication extends AuthenticationScheme {
}
