package com.ralsalor.authorization.server;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.security.JWSParts;
import com.ralsalor.oauth.KeyPairAccessor;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

/**
 * A JSON Web Token that the authorization server issues: the claims of a subclass's toJSON, signed
 * with the CA key of the server (the key pair that KeyPairAccessor reads from the CA key store).
 */
public abstract class JWTToken implements TokenConstants {

	private static final KeyPairAccessor keyPairAccessor = new KeyPairAccessor();

	private String issuer;
	private long expiration;
	private String clientId;

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	/**
	 * Epoch seconds.
	 */
	public long getExpiration() {
		return expiration;
	}

	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public abstract JSONObject toJSON();

	/**
	 * The token in JWS compact form, signed with the CA private key; its header carries the CA
	 * public key.
	 */
	public String toJWSString() {
		KeyPair keyPair = keyPairAccessor.getSignatureKeyPair();
		return new JWSParts(toJSON(), keyPair.getPrivate(), (RSAPublicKey) keyPair.getPublic()).asString();
	}
}
