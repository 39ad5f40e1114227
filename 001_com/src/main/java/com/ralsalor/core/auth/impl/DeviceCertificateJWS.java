package com.ralsalor.core.auth.impl;

import com.ralsalor.common.security.JWSParts;

import java.security.cert.X509Certificate;

/**
 * A device's proof of its certificate: a JWS signed by the device's key, whose header carries
 * the certificate that the CA issued for that key.
 */
public class DeviceCertificateJWS {

	private final JWSParts jwsParts;

	public DeviceCertificateJWS(String jws) throws Exception {
		this.jwsParts = new JWSParts(jws);
	}

	public JWSParts getJwsParts() {
		return jwsParts;
	}

	public X509Certificate getX509Certificate() {
		return jwsParts.getCertificate();
	}
}
