package com.ralsalor.core.oauth.api;

/**
 * The application of an OAuth security context.
 */
public interface OAuthAppIdentity {

	String getId();

	String getVersion();

	String getEnvironment();
}
