/*
 * Parses and verifies, or builds and signs, a compact JWS signed with RSA over SHA-256. The
 * parsing constructor splits the token and decodes the header and payload as UTF-8 JSON. It takes
 * the public key from the header's first x5c certificate, or else from the jwk modulus and
 * exponent, and verifies the signature over the first two parts as received. The signing
 * constructor puts the public key into a jwk header, so the token carries its own verification
 * key. Verification only proves that the header's key signed the token, so callers such as
 * RalsalorAccessToken compare getPublicKey with the key they trust.
 */
package com.ralsalor.common.security;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * A JSON Web Signature in its compact form, header.payload.signature (RS256): the header carries
 * the signer's public key, as a JSON Web Key ("jwk") or as a certificate ("x5c"), and the
 * signature must verify with it.
 */
public class JWSParts {

	private static final String ALGORITHM = "SHA256withRSA";

	public final JSONObject payload;
	private final PublicKey publicKey;
	private final X509Certificate certificate;
	private final String jws;

	/**
	 * Parses a JWS and verifies its signature with the key of its header.
	 */
	public JWSParts(String jws) throws UnsupportedEncodingException, IOException, JWSAuthenticationValidationException {
		// split drops trailing empty strings, so a token ending in a dot, such as "a.b.", gives
		// two parts and is rejected here.
		String[] parts = jws.split("\\.");
		if (parts.length != 3) {
			throw new IOException("A JWS has three parts, separated by '.'");
		}
		JSONObject header = JSONObject.parse(new String(Base64.decodeBase64(parts[0]), "UTF-8"));
		this.payload = JSONObject.parse(new String(Base64.decodeBase64(parts[1]), "UTF-8"));
		this.jws = jws;
		try {
			// When both are present, x5c wins over jwk, and only the first certificate of the x5c
			// array is read.
			JSONArray x5c = (JSONArray) header.get("x5c");
			JSONObject jwk = (JSONObject) header.get("jwk");
			if (x5c != null && !x5c.isEmpty()) {
				certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
						new ByteArrayInputStream(Base64.decodeBase64((String) x5c.get(0))));
				publicKey = certificate.getPublicKey();
			} else if (jwk != null) {
				certificate = null;
				// Signum 1 reads the decoded bytes as a positive magnitude even when the top bit
				// is set, as in a modulus whose first byte is 0xC5.
				publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
						new BigInteger(1, Base64.decodeBase64((String) jwk.get("n"))), new BigInteger(1, Base64.decodeBase64((String) jwk.get("e")))));
			} else {
				throw new JWSAuthenticationValidationException("The JWS header carries no key");
			}
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initVerify(publicKey);
			// The signed input is the two encoded parts exactly as received, not re-serialized
			// JSON, so the whitespace and key order of the original token are what gets verified.
			signature.update((parts[0] + "." + parts[1]).getBytes("UTF-8"));
			if (!signature.verify(Base64.decodeBase64(parts[2]))) {
				throw new JWSAuthenticationValidationException("The JWS signature does not verify with the key of its header");
			}
		} catch (GeneralSecurityException e) {
			// Bad certificates, keys and signature bytes all surface as this one exception type.
			throw new JWSAuthenticationValidationException("The JWS key or signature is invalid: " + e.getMessage());
		}
	}

	/**
	 * Signs a payload with a private key; the header carries the matching public key.
	 */
	public JWSParts(JSONObject payload, PrivateKey privateKey, RSAPublicKey publicKey) {
		this.payload = payload;
		this.publicKey = publicKey;
		this.certificate = null;
		JSONObject jwk = new JSONObject();
		jwk.put("kty", "RSA");
		// toUnsignedBytes drops the sign byte that BigInteger adds: a 2048-bit modulus with its
		// top bit set gives 257 bytes from toByteArray and 256 after stripping.
		jwk.put("n", Base64.encodeBase64URLSafeString(toUnsignedBytes(publicKey.getModulus())));
		jwk.put("e", Base64.encodeBase64URLSafeString(toUnsignedBytes(publicKey.getPublicExponent())));
		JSONObject header = new JSONObject();
		header.put("alg", "RS256");
		header.put("jwk", jwk);
		try {
			// The signature covers the URL-safe, unpadded encodings joined by a dot, which is the
			// same input the parsing constructor verifies.
			String signed = encode(header) + "." + encode(payload);
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initSign(privateKey);
			signature.update(signed.getBytes("UTF-8"));
			this.jws = signed + "." + Base64.encodeBase64URLSafeString(signature.sign());
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot sign with the key: " + e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	/**
	 * The certificate of the header, or null when it carries a JSON Web Key.
	 */
	public X509Certificate getCertificate() {
		return certificate;
	}

	public String asString() {
		return jws;
	}

	private static String encode(JSONObject json) throws UnsupportedEncodingException {
		return Base64.encodeBase64URLSafeString(json.toString().getBytes("UTF-8"));
	}

	private static byte[] toUnsignedBytes(BigInteger value) {
		byte[] bytes = value.toByteArray();
		// Only a leading zero byte added for the sign is removed. The exponent 65537 gives 01 00
		// 01 and is returned unchanged, and the value zero keeps its single byte.
		if (bytes[0] == 0 && bytes.length > 1) {
			byte[] unsigned = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, unsigned, 0, unsigned.length);
			return unsigned;
		}
		return bytes;
	}
}
