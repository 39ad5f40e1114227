package com.ralsalor.core.auth.schema;

/**
 * The application authenticity test of a mobile security test; it has no settings.
 */
public class TestAppAuthenticityType {
}
