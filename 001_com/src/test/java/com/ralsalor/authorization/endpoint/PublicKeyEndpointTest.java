/*
 * Checks that a GET of the public key endpoint, sent without credentials, answers 200 with a JSON
 * body naming the RSA key type.
 */
package com.ralsalor.authorization.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.Test;

import com.ralsalor.test.WebAppServer;

/** GET /v1/publickey answers the CA key as a JWK. */
public class PublicKeyEndpointTest {

	@Test
	public void answersTheCaKey() throws Exception {
		HttpURLConnection connection = WebAppServer.open("/authorization/v1/publickey");
		// The body is read first so that a failed assertion shows it.
		String body = WebAppServer.body(connection);
		assertEquals(body, 200, connection.getResponseCode());
		assertTrue(body, body.contains("\"kty\"") && body.contains("RSA"));
	}
}
