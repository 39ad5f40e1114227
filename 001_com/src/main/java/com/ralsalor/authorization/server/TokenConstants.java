/*
 * Key names for the token's top-level claims and for the fields inside each nested identity object
 * that IdToken writes.
 */
package com.ralsalor.authorization.server;

public interface TokenConstants {

	public static final String ISSUER_ATTRIBUTE = "iss";
	public static final String EXPIRATION_ATTRIBUTE = "exp";
	public static final String AUDIENCE_ATTRIBUTE = "aud";
	public static final String SCOPE_ATTRIBUTE = "imf.scope";
	public static final String PRINCIPAL_ATTRIBUTE = "prn";
	public static final String SUBJECT_ATTRIBUTE = "sub";
	/**
	 * The issue time under iat is in seconds, as IdToken sets it.
	 */
	public static final String ISSUE_TIME_ATTRIBUTE = "iat";

	public static final String USER_IDENTITY_ATTRIBUTE = "imf.user";
	/**
	 * Keys under each identity attribute name fields inside that claim's nested object, so the
	 * repeated id values do not clash.
	 */
	public static final String USER_IDENTITY_PROPERTY_ID = "id";
	/**
	 * The user's realm is written under authBy, not under a realm key.
	 */
	public static final String USER_IDENTITY_PROPERTY_REALM = "authBy";
	public static final String USER_IDENTITY_PROPERTY_DISPLAY_NAME = "displayName";
	public static final String USER_IDENTITY_PROPERTY_ATTRIBUTES = "attributes";
	
	public static final String DEVICE_IDENTITY_ATTRIBUTE = "imf.device";
	public static final String DEVICE_IDENTITY_PROPERTY_ID = "id";
	public static final String DEVICE_IDENTITY_PROPERTY_PLATFORM = "platform";
	public static final String DEVICE_IDENTITY_PROPERTY_OS_VERSION = "osVersion";
	public static final String DEVICE_IDENTITY_PROPERTY_MODEL = "model";

	public static final String APPLICATION_IDENTITY_ATTRIBUTE = "imf.application";
	public static final String APPLICATION_IDENTITY_PROPERTY_ID = "id";
	public static final String APPLICATION_IDENTITY_PROPERTY_VERSION = "version";
	public static final String APPLICATION_IDENTITY_PROPERTY_ENVIRONMENT = "environment";
	
	/**
	 * The analytics object uses the same three field names as the application object.
	 */
	public static final String ANALYTICS_IDENTITY_ATTRIBUTE = "imf.analytics";
	public static final String ANALYTICS_IDENTITY_PROPERTY_ID = "id";
	public static final String ANALYTICS_IDENTITY_PROPERTY_VERSION = "version";
	public static final String ANALYTICS_IDENTITY_PROPERTY_ENVIRONMENT = "environment";

}
