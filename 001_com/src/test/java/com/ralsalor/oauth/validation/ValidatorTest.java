package com.ralsalor.oauth.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.json.java.JSONObject;
import com.ralsalor.authorization.server.AccessToken;
import com.ralsalor.authorization.server.JWTToken;
import com.ralsalor.common.security.JWSParts;
import com.ralsalor.common.security.TestCertificates;
import com.ralsalor.oauth.KeyPairAccessor;
import com.ralsalor.oauth.tai.CredentialsHolder;
import com.ralsalor.test.TestProject;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tokens that the started server signs with its CA key, as the validation library judges them. */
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

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	@Test
	public void tokenPairOfTheServerGivesCredentialsAndSecurityContext() {
		JWTToken idToken = new JWTToken() {
			@Override
			public JSONObject toJSON() {
				JSONObject json = new JSONObject();
				json.put("exp", now() + 600);
				json.put("sub", "alice:realmA:client1");
				JSONObject user = new JSONObject();
				user.put("id", "alice");
				json.put("imf.user", user);
				return json;
			}
		};
		ValidationResult result = validator.validate("Bearer " + accessToken(now() + 600).toJWSString() + " " + idToken.toJWSString(), caKey,
				Arrays.asList("realmA"));
		assertEquals("ok", result.getStatus());
		assertEquals("client1", result.getAccessTokenJson().getString("prn"));
		CredentialsHolder credentials = result.getCredentialsHolder();
		assertEquals("alice", credentials.getWsCredential().get(CredentialsHolder.UNIQUE_ID));
		assertEquals(new HashSet<String>(Arrays.asList("realmA", "realmOld")), new HashSet<String>(Arrays.asList(credentials.getWlScopesString().split(" "))));
		JSONObject context = credentials.getWlCredential().getSecurityContext();
		assertEquals("alice:realmA:client1", context.get("imf.sub"));
		assertEquals("alice", ((JSONObject) context.get("imf.user")).get("id"));
	}

	@Test
	public void missingMalformedForeignExpiredAndInsufficientTokensAreRefused() throws Exception {
		assertEquals("missing_authorization", validator.validate(null, caKey, null).getStatus());
		assertEquals("invalid_request", validator.validate("Basic abc", caKey, null).getStatus());

		KeyPair other = TestCertificates.keyPair();
		String foreign = new JWSParts(accessToken(now() + 600).toJSON(), other.getPrivate(), (RSAPublicKey) other.getPublic()).asString();
		assertEquals("invalid_access_token", validator.validate("Bearer " + foreign, caKey, null).getStatus());
		assertEquals("invalid_access_token", validator.validate("Bearer " + accessToken(now() - 1).toJWSString(), caKey, null).getStatus());

		String token = "Bearer " + accessToken(now() + 600).toJWSString();
		assertEquals("invalid_id_token", validator.validate(token + " " + foreign, caKey, null).getStatus());
		ValidationResult missingRealm = validator.validate(token, caKey, Arrays.asList("realmB"));
		assertEquals("insufficient_scope", missingRealm.getStatus());
		assertEquals("realmB", missingRealm.getErrorDetails().get("scope"));
		assertEquals("insufficient_scope", validator.validate(token, caKey, Arrays.asList("realmOld")).getStatus());
		assertNull(missingRealm.getCredentialsHolder());
	}
}
