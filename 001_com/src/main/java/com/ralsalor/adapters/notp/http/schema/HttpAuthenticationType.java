/*
 * Collects, in document order, the authentication schemes read from basic, digest, ntlm and spnego
 * elements, together with the identity the server signs in with.
 */
package com.ralsalor.adapters.notp.http.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * The authentication schemes to offer, in order of preference, and the identity to use.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HttpAuthenticationType")
public class HttpAuthenticationType {

	/**
	 * Each element name maps to its own subclass of AuthenticationScheme. The list therefore holds
	 * mixed types, and callers tell them apart by class.
	 */
	@XmlElements({ @XmlElement(name = "basic", type = BasicAuthentication.class), @XmlElement(name = "digest", type = DigestAuthentication.class), @XmlElement(name = "ntlm", type = NTLMAuthentication.class), @XmlElement(name = "spnego", type = SPNEGOAuthentication.class) })
	private List<AuthenticationScheme> basicOrDigestOrNtlm;

	@XmlElement(name = "serverIdentity")
	private ServerIdentityType serverIdentity;

	/**
	 * Created on the first call, so it is never null.
	 */
	public List<AuthenticationScheme> getBasicOrDigestOrNtlm() {
		if (basicOrDigestOrNtlm == null) {
			basicOrDigestOrNtlm = new ArrayList<AuthenticationScheme>();
		}
		return basicOrDigestOrNtlm;
	}

	public ServerIdentityType getServerIdentity() {
		return serverIdentity;
	}
}
