package com.ralsalor.integration.model;

import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.server.integration.api.InvocationResult;

/**
 * Runs on every result of an adapter's procedures before it is returned. This one returns the
 * result unchanged; a connection type that needs more names a subclass in its descriptor.
 */
public class InvocationPostProcessor {

	public InvocationResult process(InvocationResult result) {
		return result;
	}

	/**
	 * The form for an invocation that ran on a thread of its own, under the caller's
	 * authentication context; it processes the result as the plain form does.
	 */
	public InvocationResult process(InvocationResult result, AuthenticationContext authenticationContext) {
		return process(result);
	}
}
