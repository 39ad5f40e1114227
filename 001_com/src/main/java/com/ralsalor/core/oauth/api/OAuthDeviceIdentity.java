package com.ralsalor.core.oauth.api;

/**
 * The device of an OAuth security context.
 */
public interface OAuthDeviceIdentity {

	String getId();

	String getModel();

	String getOsVersion();

	String getPlatform();
}
