package com.ralsalor.common.security.oauth;

/**
 * Why an access token was refused: the HTTP status to answer, and the OAuth error code and
 * description for the WWW-Authenticate header.
 */
public class AccessTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public final int responseCode;
	public final String errorCode;
	public final String errorDescription;

	public AccessTokenException(int responseCode, String errorCode, String errorDescription) {
		super(errorCode + ": " + errorDescription);
		this.responseCode = responseCode;
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
	}
}
