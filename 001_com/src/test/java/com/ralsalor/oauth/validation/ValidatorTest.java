/*
 * Checks that Validator refuses bearer tokens that are missing, malformed, signed by a foreign
 * key, expired or short of a required realm, and which status each gets. caKey, the public half of
 * the runtime's signature key pair, is read once in class setup inside TestProject. Tokens from
 * toJWSString are checked against it, while a pair from TestCertificates makes the foreign
 * signature.
 */
package com.ralsalor.oauth.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.json.java.JSONObject;
import com.ralsalor.authorization.server.AccessToken;
import com.ralsalor.common.security.JWSParts;
import com.ralsalor.common.security.TestCertificates;
import com.ralsalor.oauth.KeyPairAccessor;
import com.ralsalor.test.TestProject;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tokens that the started server signs with its CA key, as the validation library refuses them (AuthorizationFlowTest takes the valid pair over HTTP). */
public class ValidatorTest {

	private static PublicKey caKey;
	private final Validator validator = new Validator();

	@BeforeClass
	public static void enter() throws Exception {
		TestProject.enter();
		caKey = new KeyPairAccessor().getSignatureKeyPair().getPublic();
	}

	@AfterClass
	public static void leave() {
		TestProject.leave();
	}

	/**
	 * The token's expiration is in seconds. It carries realmA, valid for 600 more seconds, and
	 * realmOld, expired 10 seconds ago.
	 */
	private static AccessToken accessToken(long expiration) {
		AccessToken token = new AccessToken();
		token.setIssuer("http://localhost/");
		token.setClientId("client1");
		token.setExpiration(expiration);
		AccessToken.RealmInfo valid = new AccessToken.RealmInfo();
		valid.setExpiration(now() + 600);
		token.putRealm("realmA", valid);
		AccessToken.RealmInfo expired = new AccessToken.RealmInfo();
		expired.setExpiration(now() - 10);
		token.putRealm("realmOld", expired);
		return token;
	}

	/**
	 * Whole seconds, the unit of every expiration here.
	 */
	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	@Test
	public void missingMalformedForeignExpiredAndInsufficientTokensAreRefused() throws Exception {
		// No header gives missing_authorization; a scheme other than Bearer gives invalid_request.
		assertEquals("missing_authorization", validator.validate(null, caKey, null).getStatus());
		assertEquals("invalid_request", validator.validate("Basic abc", caKey, null).getStatus());

		KeyPair other = TestCertificates.keyPair();
		// Signed with the other private key, so it fails against caKey.
		String foreign = new JWSParts(accessToken(now() + 600).toJSON(), other.getPrivate(), (RSAPublicKey) other.getPublic()).asString();
		assertEquals("invalid_access_token", validator.validate("Bearer " + foreign, caKey, null).getStatus());
		// A token expired one second ago is refused like a foreign one.
		assertEquals("invalid_access_token", validator.validate("Bearer " + accessToken(now() - 1).toJWSString(), caKey, null).getStatus());

		String token = "Bearer " + accessToken(now() + 600).toJWSString();
		// A second part after a space is taken as the ID token; the foreign one gives
		// invalid_id_token.
		assertEquals("invalid_id_token", validator.validate(token + " " + foreign, caKey, null).getStatus());
		// realmB is not in the token, so the refusal names it under "scope". realmOld is present
		// but expired and is refused the same way.
		ValidationResult missingRealm = validator.validate(token, caKey, Arrays.asList("realmB"));
		assertEquals("insufficient_scope", missingRealm.getStatus());
		assertEquals("realmB", missingRealm.getErrorDetails().get("scope"));
		assertEquals("insufficient_scope", validator.validate(token, caKey, Arrays.asList("realmOld")).getStatus());
		// A refused result carries no credentials holder.
		assertNull(missingRealm.getCredentialsHolder());
	}
}
