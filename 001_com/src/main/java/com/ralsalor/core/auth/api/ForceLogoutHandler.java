package com.ralsalor.core.auth.api;

/**
 * Marks a login module whose logout also works on a fresh instance, so a realm can be logged out
 * even when this session holds no login context for it.
 */
public interface ForceLogoutHandler {
}
