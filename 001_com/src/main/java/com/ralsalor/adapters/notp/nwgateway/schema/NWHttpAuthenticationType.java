/*
 * Holds the gateway login: an ordered list of authentication schemes and an optional server
 * identity. JAXB builds both through field access, and the list getter creates the list on first
 * use so callers never see null.
 */
package com.ralsalor.adapters.notp.nwgateway.schema;

import com.ralsalor.adapters.notp.http.schema.AuthenticationScheme;
import com.ralsalor.adapters.notp.http.schema.BasicAuthentication;
import com.ralsalor.adapters.notp.http.schema.DigestAuthentication;
import com.ralsalor.adapters.notp.http.schema.NTLMAuthentication;
import com.ralsalor.adapters.notp.http.schema.SPNEGOAuthentication;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * The authentication schemes to offer to the gateway, in order of preference, and the identity to use.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NWHttpAuthenticationType")
public class NWHttpAuthenticationType {

	/**
	 * Each child element name selects the subclass to build. All four kinds share one list in
	 * document order, so mixed and repeated schemes are kept as written.
	 */
	@XmlElements({ @XmlElement(name = "basic", type = BasicAuthentication.class), @XmlElement(name = "digest", type = DigestAuthentication.class), @XmlElement(name = "ntlm", type = NTLMAuthentication.class), @XmlElement(name = "spnego", type = SPNEGOAuthentication.class) })
	private List<AuthenticationScheme> basicOrDigestOrNtlm;

	@XmlElement(name = "serverIdentity")
	private NWServerIdentityType serverIdentity;

	public List<AuthenticationScheme> getBasicOrDigestOrNtlm() {
		if (basicOrDigestOrNtlm == null) {
			// Stored in the field, so later calls return the same list, and any additions a caller
			// makes stay on this object.
			basicOrDigestOrNtlm = new ArrayList<AuthenticationScheme>();
		}
		return basicOrDigestOrNtlm;
	}

	public NWServerIdentityType getServerIdentity() {
		return serverIdentity;
	}
}
