package com.ralsalor.core.auth.api;

/**
 * The work that runs once every realm of a protected resource has succeeded.
 */
public interface ProtectedAction {

	Object execute() throws Exception;
}
