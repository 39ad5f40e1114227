/*
 * Checks a "Bearer accessToken [idToken]" authorization value and turns it into a
 * ValidationResult. Each token is accepted only when its key matches the expected public key and
 * its "exp" time has not passed. Every required scope must be a realm of the access token's
 * "imf.scope" map whose own expiration, if it has one, has not passed. On success, the credentials
 * combine the access token's "prn" and "exp" with the id token's "imf.*" claims.
 */
package com.ralsalor.oauth.validation;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.security.JWSParts;
import com.ralsalor.oauth.tai.CredentialsHolder;
import com.ralsalor.oauth.tai.WLCredential;
import com.ralsalor.oauth.util.JSONWrapper;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates the value of an Authorization header, "Bearer accessToken [idToken]", against the
 * authorization server's public key: each token must be a JWS signed with that key and not be
 * expired (its "exp" is in epoch seconds), and every required scope must be a realm of the access
 * token's "imf.scope" whose own expiration, if it has one, has not passed.
 */
public class Validator {

	private static final String BEARER = "Bearer";
	private static final String SCOPE_CLAIM = "imf.scope";
	private static final String SUBJECT_CLAIM = "sub";
	private static final String SECURITY_CONTEXT_PREFIX = "imf.";
	private static final String SECURITY_CONTEXT_SUBJECT = "imf.sub";

	public ValidationResult validate(String authorization, PublicKey publicKey, List<String> requiredScopes) {
		// Blank scopes are dropped and the others trimmed. For example, [" a ", "", "b"] becomes
		// "a b", which is the scope reported in error details.
		List<String> scopes = new ArrayList<String>();
		if (requiredScopes != null) {
			for (String scope : requiredScopes) {
				if (StringUtils.isNotBlank(scope)) {
					scopes.add(scope.trim());
				}
			}
		}
		String scope = StringUtils.join(scopes, " ");
		if (StringUtils.isBlank(authorization)) {
			return error("missing_authorization", "The request carries no access token", scope);
		}
		String[] parts = authorization.trim().split("\\s+");
		// parts[0] always exists because the value is non-blank. "bearer X" passes the
		// case-insensitive test, while "Bearer X Y Z" has four parts and fails.
		if (!BEARER.equalsIgnoreCase(parts[0]) || parts.length < 2 || parts.length > 3) {
			return error("invalid_request", "The authorization is not of the form: Bearer accessToken [idToken]", scope);
		}
		JSONObject accessToken = readToken(parts[1], publicKey);
		if (accessToken == null) {
			return error("invalid_access_token", "The access token is invalid or expired", scope);
		}
		JSONObject idToken = parts.length == 3 ? readToken(parts[2], publicKey) : null;
		// An invalid id token still returns the access token's claims, because the access token
		// has already been read successfully.
		if (parts.length == 3 && idToken == null) {
			return new ValidationResult("invalid_id_token", details("The id token is invalid or expired", scope), new JSONWrapper(accessToken), null);
		}
		Object tokenScope = accessToken.get(SCOPE_CLAIM);
		// When "imf.scope" is missing or is not a map, it is treated as empty, so any required
		// scope fails. With no required scopes the token still passes.
		Map<?, ?> realms = tokenScope instanceof Map ? (Map<?, ?>) tokenScope : new HashMap<Object, Object>();
		for (String required : scopes) {
			if (!isGranted(realms.get(required))) {
				return new ValidationResult("insufficient_scope", details("The access token does not grant the scope " + required, scope),
						new JSONWrapper(accessToken), null);
			}
		}
		JSONObject securityContext = new JSONObject();
		// The unique id starts as the access token's "prn" and is replaced by the id token's
		// imf.user.id when that value is present.
		String uniqueId = (String) accessToken.get("prn");
		if (idToken != null) {
			for (Object key : idToken.keySet()) {
				if (key.toString().startsWith(SECURITY_CONTEXT_PREFIX)) {
					securityContext.put(key, idToken.get(key));
				}
			}
			// This runs after the loop, so the id token's "sub" overwrites any imf.sub claim that
			// the loop copied.
			securityContext.put(SECURITY_CONTEXT_SUBJECT, idToken.get(SUBJECT_CLAIM));
			JSONObject user = new JSONWrapper(idToken).getJSONObject("imf.user");
			if (user != null && user.get("id") != null) {
				uniqueId = user.get("id").toString();
			}
		}
		Hashtable<String, Object> wsCredential = new Hashtable<String, Object>();
		// Hashtable rejects null values, so a missing unique id is left out of the credential.
		if (uniqueId != null) {
			wsCredential.put(CredentialsHolder.UNIQUE_ID, uniqueId);
		}
		// readToken only returns a token whose "exp" is a Number, so this value is never null.
		wsCredential.put(CredentialsHolder.EXPIRATION, accessToken.get("exp"));
		// The scope string lists every realm the token grants, not only the required ones.
		CredentialsHolder credentials = new CredentialsHolder(wsCredential, StringUtils.join(realms.keySet(), " "), new WLCredential(securityContext));
		return new ValidationResult("ok", null, new JSONWrapper(accessToken), credentials);
	}

	/**
	 * The claims of a token signed with the key and not expired, or null.
	 */
	private static JSONObject readToken(String token, PublicKey publicKey) {
		try {
			JWSParts jws = new JWSParts(token);
			// The encoded bytes of the given key must equal those of the key that JWSParts reports
			// for the token.
			if (!Arrays.equals(publicKey.getEncoded(), jws.getPublicKey().getEncoded())) {
				return null;
			}
			Object expiration = jws.payload.get("exp");
			// "exp" is in epoch seconds and is multiplied by 1000 to compare with milliseconds. An
			// exp of 1700000000 becomes 1700000000000 ms. A missing or non-numeric exp rejects the
			// token.
			if (!(expiration instanceof Number) || ((Number) expiration).longValue() * 1000 < System.currentTimeMillis()) {
				return null;
			}
			return jws.payload;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A realm of the scope is granted unless its own expiration (epoch seconds) has passed.
	 */
	private static boolean isGranted(Object realm) {
		// A realm missing from the map, or one that is not itself a map, is not granted.
		if (!(realm instanceof Map)) {
			return false;
		}
		Object expiration = ((Map<?, ?>) realm).get("exp");
		// A realm without a numeric "exp" never expires, and one whose exp second equals the
		// current second is still granted.
		return !(expiration instanceof Number) || ((Number) expiration).longValue() * 1000 >= System.currentTimeMillis();
	}

	/**
	 * Error results from this helper carry no token claims and no credentials.
	 */
	private static ValidationResult error(String status, String description, String scope) {
		return new ValidationResult(status, details(description, scope), null, null);
	}

	private static HashMap<String, String> details(String description, String scope) {
		HashMap<String, String> details = new HashMap<String, String>();
		details.put("error_description", description);
		// When no scopes are required the "scope" detail is omitted, so the WWW-Authenticate
		// header gets no scope attribute.
		if (!scope.isEmpty()) {
			details.put("scope", scope);
		}
		return details;
	}
}
