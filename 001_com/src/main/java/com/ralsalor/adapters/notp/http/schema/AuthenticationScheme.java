package com.ralsalor.adapters.notp.http.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * An HTTP authentication scheme.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuthenticationScheme")
@XmlSeeAlso({ BasicAuthentication.class, DigestAuthentication.class, NTLMAuthentication.class, SPNEGOAuthentication.class })
public abstract class AuthenticationScheme {
}
