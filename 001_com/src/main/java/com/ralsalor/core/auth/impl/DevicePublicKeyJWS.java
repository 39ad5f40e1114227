package com.ralsalor.core.auth.impl;

import com.ralsalor.common.security.JWSParts;

import java.security.PublicKey;

/**
 * A device's certificate signing request: a JWS signed by the device's key, whose header carries
 * that public key and whose payload names the device and its application or group.
 */
public class DevicePublicKeyJWS {

	private final JWSParts jwsParts;

	public DevicePublicKeyJWS(String jws) throws Exception {
		this.jwsParts = new JWSParts(jws);
	}

	public JWSParts getJwsParts() {
		return jwsParts;
	}

	public PublicKey getPublicKey() {
		return jwsParts.getPublicKey();
	}
}
