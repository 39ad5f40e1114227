/*
 * Builds a signed JWS with JWSParts and checks that the authorization header parser accepts it
 * behind its certificate scheme prefix, exposing the payload and the embedded public key, and
 * rejects it once its payload is swapped.
 */
package com.ralsalor.common.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.json.java.JSONObject;
import com.ralsalor.authorization.endpoint.authorization.AuthorizationHeader;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

/** Signed client ids and MFPCert authorization headers. */
public class JWSPartsTest {

	@Test
	public void signedJWSParsesAsMFPCertHeaderAndTamperingIsRefused() throws Exception {
		KeyPair client = TestCertificates.keyPair();
		JSONObject payload = new JSONObject();
		payload.put("clientId", "c1");
		// asString gives the compact form header.payload.signature.
		String jws = new JWSParts(payload, client.getPrivate(), (RSAPublicKey) client.getPublic()).asString();

		AuthorizationHeader.WLCertAuthorization header = (AuthorizationHeader.WLCertAuthorization) AuthorizationHeader.parse("MFPCert " + jws);
		assertEquals("c1", header.getJws().payload.get("clientId"));
		assertArrayEquals(client.getPublic().getEncoded(), header.getJws().getPublicKey().getEncoded());

		// Keeps this header and signature but takes the payload of another JWS signed by the same
		// key; the signature no longer covers it, so parse returns null instead of throwing.
		String[] parts = jws.split("\\.");
		String otherPayload = new JWSParts(new JSONObject(), client.getPrivate(), (RSAPublicKey) client.getPublic()).asString().split("\\.")[1];
		assertNull(AuthorizationHeader.parse("MFPCert " + parts[0] + "." + otherPayload + "." + parts[2]));
	}
}
