/*
 * Builds and checks access tokens, which are JWSParts carrying exp, scope and identity claims.
 * builder starts a payload with the expiration, the fluent setters add claims, and build signs the
 * payload. validator parses a presented token, verifying it against the key in its own header. It
 * returns a Validator whose checks each throw AccessTokenException with the HTTP status and OAuth
 * error to report. Parsing alone does not prove who signed the token, so checkSignature,
 * checkExpiration and checkScope are separate calls.
 */
package com.ralsalor.common.security.oauth;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.security.JWSParts;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

/**
 * The access token of the client-credentials token endpoint: a JWS whose payload holds the
 * expiration (epoch milliseconds), the security test that the token was issued for ("scope") and
 * the identities that its realms established.
 */
public class RalsalorAccessToken {

	public static final String EXPIRATION = "exp";
	public static final String SCOPE = "scope";
	public static final String USER_IDENTITY = "user";
	public static final String DEVICE_IDENTITY = "device";
	public static final String APPLICATION_IDENTITY = "application";

	private RalsalorAccessToken() {
	}

	/**
	 * @param expiration epoch milliseconds
	 */
	public static Builder builder(long expiration) {
		return new Builder(expiration);
	}

	/**
	 * @throws AccessTokenException (400, invalid_request) when the token is missing or is no JWS
	 */
	public static Validator validator(String token) throws AccessTokenException {
		if (token == null || token.trim().isEmpty()) {
			throw new AccessTokenException(HttpServletResponse.SC_BAD_REQUEST, "invalid_request", "The token is missing");
		}
		try {
			// The token is trimmed first. Any failure in JWSParts, including a signature that does
			// not verify, becomes 401 invalid_token.
			return new Validator(new JWSParts(token.trim()));
		} catch (Exception e) {
			throw new AccessTokenException(HttpServletResponse.SC_UNAUTHORIZED, "invalid_token", "The token is malformed");
		}
	}

	public static class Builder {
		private final JSONObject payload = new JSONObject();

		private Builder(long expiration) {
			payload.put(EXPIRATION, expiration);
		}

		public Builder scope(String scope) {
			payload.put(SCOPE, scope);
			return this;
		}

		public Builder userIdentity(String userIdentity) {
			payload.put(USER_IDENTITY, userIdentity);
			return this;
		}

		public Builder deviceIdentity(String deviceIdentity) {
			payload.put(DEVICE_IDENTITY, deviceIdentity);
			return this;
		}

		public Builder applicationIdentity(String applicationIdentity) {
			payload.put(APPLICATION_IDENTITY, applicationIdentity);
			return this;
		}

		public JWSParts build(PrivateKey privateKey, RSAPublicKey publicKey) {
			return new JWSParts(payload, privateKey, publicKey);
		}
	}

	public static class Validator {
		private final JWSParts jws;

		private Validator(JWSParts jws) {
			this.jws = jws;
		}

		/**
		 * The token must be signed with the private key of this public key.
		 */
		public void checkSignature(PublicKey publicKey) throws AccessTokenException {
			// Compares encoded key bytes instead of verifying again. JWSParts already checked the
			// signature against the header's key, so a match with this server's key shows who
			// signed.
			if (!Arrays.equals(publicKey.getEncoded(), jws.getPublicKey().getEncoded())) {
				throw new AccessTokenException(HttpServletResponse.SC_UNAUTHORIZED, "invalid_token", "The token is not signed by this server");
			}
		}

		public void checkExpiration() throws AccessTokenException {
			Object expiration = jws.payload.get(EXPIRATION);
			// A missing or non-numeric exp counts as expired. The claim is compared with the clock
			// in milliseconds, matching what builder stores.
			if (!(expiration instanceof Number) || ((Number) expiration).longValue() < System.currentTimeMillis()) {
				throw new AccessTokenException(HttpServletResponse.SC_UNAUTHORIZED, "invalid_token", "The access token expired");
			}
		}

		public void checkScope(String scope) throws AccessTokenException {
			// A token with no scope claim fails here with 403, because getScope then returns null.
			if (!scope.equals(getScope())) {
				throw new AccessTokenException(HttpServletResponse.SC_FORBIDDEN, "insufficient_scope", "The token was issued for another scope");
			}
		}

		public String getScope() {
			return (String) jws.payload.get(SCOPE);
		}

		public JSONObject getPayload() {
			return jws.payload;
		}
	}
}
