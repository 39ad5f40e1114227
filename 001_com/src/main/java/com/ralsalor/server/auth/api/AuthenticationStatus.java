package com.ralsalor.server.auth.api;

/**
 * The outcome of one authentication step of a realm.
 */
public enum AuthenticationStatus {
	SUCCESS, FAILURE, CLIENT_INTERACTION_REQUIRED, REQUEST_NOT_RECOGNIZED, SEND_RESPONSE_TO_CLIENT_ONE_WAY
}
