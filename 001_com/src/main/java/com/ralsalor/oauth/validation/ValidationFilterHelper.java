package com.ralsalor.oauth.validation;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Map;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Guards a protected resource: validates the request's Authorization header for a scope, and runs
 * the resource's action as a Subject whose public credentials hold the ValidationResult, or answers
 * the OAuth error (RFC 6750) in the status and the WWW-Authenticate header.
 */
public class ValidationFilterHelper {

	private static final String AUTHORIZATION_HEADER = "Authorization";
	private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";

	/**
	 * Told the outcome of each validation.
	 */
	public interface ValidationResultReporter {
		void reportValidationResult(ValidationResult result);
	}

	private ValidationFilterHelper() {
	}

	/**
	 * @param scope the required scopes, separated by spaces
	 * @throws PrivilegedActionException wrapping what the action throws
	 */
	public static void filterRequest(Validator validator, HttpServletRequest request, HttpServletResponse response, PublicKey publicKey,
			String scope, ValidationResultReporter reporter, PrivilegedExceptionAction<Void> action) throws IOException, PrivilegedActionException {
		ValidationResult result = validator.validate(request.getHeader(AUTHORIZATION_HEADER), publicKey, Arrays.asList(scope.trim().split("\\s+")));
		if (reporter != null) {
			reporter.reportValidationResult(result);
		}
		if (!"ok".equals(result.getStatus())) {
			processErrorCode(result.getStatus(), result.getErrorDetails(), result.getRealm(), response);
			return;
		}
		Subject subject = new Subject();
		subject.getPublicCredentials().add(result);
		Subject.doAs(subject, action);
	}

	/**
	 * Sets the status of the error (400 invalid_request; 401 missing_authorization,
	 * invalid_access_token, invalid_id_token; 403 insufficient_scope; otherwise 500) and, for
	 * 400, 401 and 403, the header: Bearer realm="...", error="...", error_description="...",
	 * scope="...".
	 * 
	 * @param realm the realm to name, or null for the default one
	 */
	public static void processErrorCode(String errorCode, Map<String, String> details, String realm, HttpServletResponse response) throws IOException {
		int status;
		if ("invalid_request".equals(errorCode)) {
			status = HttpServletResponse.SC_BAD_REQUEST;
		} else if ("missing_authorization".equals(errorCode) || "invalid_access_token".equals(errorCode) || "invalid_id_token".equals(errorCode)) {
			status = HttpServletResponse.SC_UNAUTHORIZED;
		} else if ("insufficient_scope".equals(errorCode)) {
			status = HttpServletResponse.SC_FORBIDDEN;
		} else {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		StringBuilder header = new StringBuilder("Bearer realm=\"").append(realm == null ? ValidationResult.DEFAULT_REALM : realm).append("\"");
		header.append(", error=\"").append(errorCode).append("\"");
		if (details != null) {
			for (String name : new String[] { "error_description", "scope" }) {
				if (details.get(name) != null) {
					header.append(", ").append(name).append("=\"").append(details.get(name)).append("\"");
				}
			}
		}
		response.setStatus(status);
		response.setHeader(WWW_AUTHENTICATE_HEADER, header.toString());
	}
}
