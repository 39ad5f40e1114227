package com.ralsalor.adapters.notp.http.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * HTTP digest authentication.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DigestAuthentication")
public class DigestAuthentication extends AuthenticationScheme {
}
