/*
 * Stand-in for the analytics SDK (client of an analytics server): the event of one request the server
 * handled: a network transaction, or the outcome of a security check.
 */
package com.ibm.mobile.analytics.sdk.model;

import com.ibm.mobile.analytics.sdk.internal.AnalyticArgumentException;

/**
 * Each setter stores its value under its field name through EventReport.set, so setValidationCode
 * keeps the constant's name as a string and setAuthSuccess keeps a Boolean.
 */
public class ServerNetworkTransactions extends EventReport {

	/** The outcome of a security check. */
	public enum SecurityValidationCode {
		AUTHORIZATION_SUCCESS, AUTHORIZATION_PENDING,
		AUTHORIZATION_FAILED, AUTHORIZATION_FAILED_CLIENT_INTERACTION_REQUIRED,
		AUTHORIZATION_FAILED_INTERNAL_SERVER_ERROR, AUTHORIZATION_FAILED_INVALID_ACCESS_TOKEN,
		AUTHORIZATION_FAILED_INVALID_CREDENTIALS, AUTHORIZATION_FAILED_INVALID_ID_TOKEN,
		AUTHORIZATION_FAILED_INVALID_REDIRECT_URI, AUTHORIZATION_FAILED_MISSING_AUTH_HEADER,
		AUTHORIZATION_FAILED_MISSING_PARAMETER, AUTHORIZATION_FAILED_MISSING_TOKEN,
		AUTHORIZATION_FAILED_UNKNOWN_CLIENT, AUTHORIZATION_FAILED_UNSUPPORTED_RESPONSE_TYPE,
		REGISTRATION_SUCCESS, REGISTRATION_FAILED,
		REGISTRATION_FAILED_CLIENT_ALREADY_EXISTS, TOKEN_ISSUED,
		TOKEN_FAILED_INTERNAL_SERVER_ERROR, TOKEN_FAILED_MISSING_PARAMETER,
		TOKEN_FAILED_UNABLE_TO_DETERMINE_SCOPE, TOKEN_FAILED_UNKNOWN_CLIENT,
		TOKEN_FAILED_UNKNOWN_SECURITY_TEST, TOKEN_FAILED_UNSUPPORTED_GRANT_TYPE
	}

	public void setAdapterName(String adapterName) throws AnalyticArgumentException {
		set("adapterName", adapterName);
	}

	public void setProcedureName(String procedureName) throws AnalyticArgumentException {
		set("procedureName", procedureName);
	}

	public void setAppID(String appID) throws AnalyticArgumentException {
		set("appID", appID);
	}

	public void setClientID(String clientID) throws AnalyticArgumentException {
		set("clientID", clientID);
	}

	public void setUserID(String userID) throws AnalyticArgumentException {
		set("userID", userID);
	}

	public void setSessionID(String sessionID) throws AnalyticArgumentException {
		set("sessionID", sessionID);
	}

	public void setUserAgent(String userAgent) throws AnalyticArgumentException {
		set("userAgent", userAgent);
	}

	public void setDeviceIpAddress(String deviceIpAddress) throws AnalyticArgumentException {
		set("deviceIpAddress", deviceIpAddress);
	}

	public void setInboundRequestURL(String inboundRequestURL) throws AnalyticArgumentException {
		set("inboundRequestURL", inboundRequestURL);
	}

	public void setRealmName(String realmName) throws AnalyticArgumentException {
		set("realmName", realmName);
	}

	public void setLoginModuleName(String loginModuleName) throws AnalyticArgumentException {
		set("loginModuleName", loginModuleName);
	}

	public void setLoginModule(String loginModule) throws AnalyticArgumentException {
		set("loginModule", loginModule);
	}

	public void setAuthenticator(String authenticator) throws AnalyticArgumentException {
		set("authenticator", authenticator);
	}

	public void setAuthSuccess(boolean authSuccess) throws AnalyticArgumentException {
		set("authSuccess", authSuccess);
	}

	public void setValidationCode(SecurityValidationCode validationCode) throws AnalyticArgumentException {
		set("validationCode", validationCode);
	}
}
