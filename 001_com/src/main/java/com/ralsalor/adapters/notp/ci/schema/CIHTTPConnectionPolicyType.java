package com.ralsalor.adapters.notp.ci.schema;

import com.ralsalor.adapters.notp.http.schema.HTTPConnectionPolicyType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The backend of a Cast Iron adapter: an HTTP connection to the Cast Iron server, which the procedures call
 * through the CastIron invoker (WL.Server.invokeCastIron).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CIHTTPConnectionPolicyType")
public class CIHTTPConnectionPolicyType extends HTTPConnectionPolicyType {
}
